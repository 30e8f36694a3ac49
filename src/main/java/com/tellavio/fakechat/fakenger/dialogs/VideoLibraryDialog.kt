/*
 * A two-button dialog whose title and message come from newInstance and whose button texts fall
 * back to OK and Cancel. Either button reports its BUTTON_* code with the request code through the
 * Listener. A cancel goes to onDialogCancelled instead, so the two kinds of close reach different
 * listener methods.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.pro.R

/**
 * Title, message and two buttons; the button texts may be set before show().
 */
class VideoLibraryDialog : BaseDialog() {

    interface Listener {
        fun onDialogButtonClick(dialogRequestCode: Int, resultCode: Int)
        fun onDialogCancelled(dialogRequestCode: Int)
    }

    private var title: String? = null
    private var message: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    /**
     * Title, message, button texts and listener are plain fields, not arguments. A dialog the
     * system recreates shows an empty title and message and the default buttons, and reports to no
     * listener.
     */
    private var listener: Listener? = null

    /**
     * Read only in onCreateDialog, so text set after the dialog is built does not change the shown
     * button.
     */
    fun setPositiveText(text: String) {
        positiveText = text
    }

    fun setNegativeText(text: String) {
        negativeText = text
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText ?: getString(R.string.ok)) { _, _ ->
                listener?.onDialogButtonClick(requestCode, BaseDialog.BUTTON_POSITIVE)
            }
            .setNegativeButton(negativeText ?: getString(R.string.cancel)) { _, _ ->
                listener?.onDialogButtonClick(requestCode, BaseDialog.BUTTON_NEGATIVE)
            }
            .create()
    }

    // Back or an outside tap.
    override fun onCancel(dialog: DialogInterface) {
        // The fragment's own cancel handling runs first, then the listener is told.
        super.onCancel(dialog)
        listener?.onDialogCancelled(requestCode)
    }

    companion object {

        fun newInstance(requestCode: Int, title: String, message: String, listener: Listener): VideoLibraryDialog {
            val dialog: VideoLibraryDialog = VideoLibraryDialog()
            dialog.setRequestCode(requestCode)
            dialog.title = title
            dialog.message = message
            dialog.listener = listener
            return dialog
        }
    }
}
