/*
 * Hands a dialog's request code and result code back to its host.
 */
package com.tellavio.fakechat.fakenger.dialogs

object DialogResults {

    interface Callbacks {
        fun onDialogResult(requestCode: Int, resultCode: Int)
    }
}
