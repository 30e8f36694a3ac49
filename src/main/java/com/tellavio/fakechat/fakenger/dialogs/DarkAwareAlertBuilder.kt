/*
 * An AlertDialog.Builder whose show() gives the shown window a dark or light background drawable,
 * chosen from the app's dark-mode preference.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R

class DarkAwareAlertBuilder(context: Context) : AlertDialog.Builder(context) {

        override fun show(): AlertDialog {
            val dialog = super.show()
            // The background is set after super.show() so the window exists; any error leaves the
            // default background.
            try {
                if (AppPreferences.getInstance().isDarkMode()) {
                    dialog.window?.setBackgroundDrawableResource(R.drawable.shape_alert_dialog_custom_bg_dark)
                } else {
                    dialog.window?.setBackgroundDrawableResource(R.drawable.shape_alert_dialog_custom_bg);
                }
            } catch (ignored: Exception) {
            }
            return dialog
        }
    }
