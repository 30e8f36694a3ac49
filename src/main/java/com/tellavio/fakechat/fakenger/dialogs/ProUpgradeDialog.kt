/*
 * Upgrade reports BUTTON_POSITIVE and Not now reports BUTTON_NEGATIVE, each with the request code,
 * through the Callback given to newInstance.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.pro.R

/**
 * Stand-in for the Pro purchase offer: there is no billing in this build. The dialog only shows
 * the offer and reports which button was pressed; it never sets, unlocks or stores anything.
 */
class ProUpgradeDialog : BaseDialog() {

    interface Callback : DialogResults.Callbacks

    private var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.pro_upgrade_title)
            .setMessage(R.string.pro_upgrade_message)
            .setPositiveButton(R.string.upgrade) { _, _ ->
                callback?.onDialogResult(requestCode, BaseDialog.BUTTON_POSITIVE)
            }
            .setNegativeButton(R.string.not_now) { _, _ ->
                callback?.onDialogResult(requestCode, BaseDialog.BUTTON_NEGATIVE)
            }
            .create()
    }

    companion object {

        fun newInstance(requestCode: Int, isCancelable: Boolean, callback: Callback): ProUpgradeDialog {
            val dialog: ProUpgradeDialog = ProUpgradeDialog()
            dialog.setRequestCode(requestCode)
            dialog.callback = callback
            // When cancelable, Back or a tap outside closes the dialog without any callback, so
            // the caller hears nothing in that case.
            dialog.isCancelable = isCancelable
            return dialog
        }
    }
}
