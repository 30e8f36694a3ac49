/*
 * Combines PermissionManager's grant check and request into one call that asks only when the grant
 * is missing.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Activity
import com.tellavio.fakechat.fakenger.managers.PermissionManager

object PermissionHelper {

    /**
     * Requests camera and storage when missing and returns true if a request was launched. Code
     * 5006 is handled by no activity, so a grant opens no picker.
     */
    fun requestPermission(activity: Activity): Boolean {
        if (PermissionManager.getInstance().isGranted(activity)) {
            return false
        }
        PermissionManager.getInstance().request(activity, "", 5006)
        return true
    }
}
