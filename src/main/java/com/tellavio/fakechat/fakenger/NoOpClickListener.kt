/*
 * Dialog button listener with an empty body, used for cancel buttons.
 */
package com.tellavio.fakechat.fakenger

import android.content.DialogInterface

internal class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
