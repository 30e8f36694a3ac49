/*
 * Builds a titled alert with the changelog text and a single OK button. Pressing OK reports to the
 * Callbacks given to newInstance, along with the dialog's request code.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.pro.R

/**
 * What's-new notice with a single OK, which reports BUTTON_POSITIVE.
 */
class ChangelogDialog : BaseDialog() {

    interface Callbacks : DialogResults.Callbacks

    private var callbacks: Callbacks? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.whats_new)
            .setMessage(R.string.changelog)
            .setPositiveButton(R.string.ok) { _, _ ->
                callbacks?.onDialogResult(requestCode, BaseDialog.BUTTON_POSITIVE)
            }
            .create()
    }

    companion object {

        fun newInstance(requestCode: Int, callbacks: Callbacks): ChangelogDialog {
            val dialog: ChangelogDialog = ChangelogDialog()
            dialog.setRequestCode(requestCode)
            // The callbacks live in a field, so a dialog the system recreates has none, and OK
            // then reports nothing. With isCancelable false, OK is the only way to close the
            // dialog.
            dialog.callbacks = callbacks
            dialog.isCancelable = false
            return dialog
        }
    }
}
