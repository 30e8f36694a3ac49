/*
 * Each dialog gets a request code before it is shown and passes it back to its callback. The code
 * lives in a plain field rather than in fragment arguments, so it falls back to 0 if the system
 * recreates the dialog.
 */
package com.tellavio.fakechat.fakenger.dialogs

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs: holds the request code each dialog reports back with.
 */
abstract class BaseDialog : DialogFragment() {

    private var dialogRequestCode: Int = 0

    val requestCode: Int
        get() = dialogRequestCode

    fun setRequestCode(requestCode: Int) {
        dialogRequestCode = requestCode
    }

    companion object {
        // Same values as DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE.
        const val BUTTON_POSITIVE = -1
        const val BUTTON_NEGATIVE = -2
    }
}
