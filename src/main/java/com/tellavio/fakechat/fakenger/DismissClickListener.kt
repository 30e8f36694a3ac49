/*
 * Shared dialog button listener that ignores every click, for buttons that need no action.
 */
package com.tellavio.fakechat.fakenger

import android.content.DialogInterface

val DismissClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Do nothing.
    }
}
