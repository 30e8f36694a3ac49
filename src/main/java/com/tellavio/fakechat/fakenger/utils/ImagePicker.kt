/*
 * Launch helpers for the app's settings and picker screens; each builds an explicit Intent and
 * starts it on the given activity, with or without a result. Request codes 6007 and 6003 are fixed
 * here, while the other pickImage takes its code from the caller.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tellavio.fakechat.fakenger.SettingsActivity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity

/**
 * Starts the app's own settings and picker screens. Not the dhaval2404 picker library.
 */
object ImagePicker {

    /**
     * 6007: MainActivity re-applies the home layout on this result.
     */
    fun openSettings(activity: Activity) {
        activity.startActivityForResult(Intent(activity, SettingsActivity::class.java), 6007)
    }

    /**
     * No result. Without SUB_DIR in extras the picked image becomes the user's own story.
     */
    fun openScreen(activity: Activity, extras: Bundle?) {
        val intent = Intent(activity, MediaPickerActivity::class.java)
        if (extras != null) {
            // The whole bundle is copied, so SUB_DIR or any other key the caller set reaches the
            // picker.
            intent.putExtras(extras)
        }
        activity.startActivity(intent)
    }

    /**
     * The picked profile picture comes back under ProfileImagePickerActivity.getImagePathExtraKey().
     */
    fun pickImage(activity: Activity, requestCode: Int) {
        // The caller must read the result under the same request code it passed in.
        activity.startActivityForResult(Intent(activity, ProfileImagePickerActivity::class.java), requestCode)
    }

    /**
     * 6003; the result extra IMAGE_NAME is the file name in MEDIA/SUB_DIR.
     */
    fun pickImage(activity: Activity, extras: Bundle) {
        // This is the same picker as openScreen, but started for a result; the two pickImage
        // overloads differ only in the type of their second argument.
        activity.startActivityForResult(Intent(activity, MediaPickerActivity::class.java).putExtras(extras), 6003)
    }
}
