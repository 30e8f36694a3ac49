/*
 * Shows a plain list of items and reports the tapped one as an Option to the Callbacks given to
 * newInstance. The request code is stored but never passed to the callback.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.pro.R

/**
 * The three ways to add a chat: import a phone contact, create a contact, create a group.
 */
class ContactOptionsDialog : BaseDialog() {

    enum class Option {
        OPTION_GET_CONTACT, OPTION_CREATE_CONTACT, OPTION_CREATE_GROUP
    }

    interface Callbacks {
        fun onOptionSelected(selectedOption: Option)
    }

    private var callbacks: Callbacks? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Listed in Option order, so the tapped position is the option's ordinal.
        val items = arrayOf<CharSequence>(
            getString(R.string.get_contact_from_phone),
            getString(R.string.create_new_contact),
            getString(R.string.create_group)
        )
        return AlertDialog.Builder(requireContext())
            .setItems(items) { _, which ->
                callbacks?.onOptionSelected(Option.values()[which])
            }
            .create()
    }

    companion object {

        fun newInstance(requestCode: Int, callbacks: Callbacks): ContactOptionsDialog {
            val dialog: ContactOptionsDialog = ContactOptionsDialog()
            dialog.setRequestCode(requestCode)
            dialog.callbacks = callbacks
            return dialog
        }
    }
}
