/*
 * Runs one pick round trip with no layout. On first creation only, onCreate opens the system image
 * picker; onActivityResult hands the picked content to savePick and then finishes. Any failure,
 * whether no picker app, a cancelled pick or a failed save, finishes with RESULT_CANCELED.
 */
package com.tellavio.fakechat.fakenger.utility_activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import com.tellavio.fakechat.fakenger.utils.ImageLoader

/**
 * Picks a profile picture through the system picker and stores it in the PROFILE folder. Returns
 * the stored file name under getImagePathExtraKey().
 */
class ProfileImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            try {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 7004)
            } catch (e: ActivityNotFoundException) {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request made in onCreate is handled.
        if (requestCode != 7004) return
        val name = if (resultCode == RESULT_OK) savePick(data) else null
        if (name != null) {
            setResult(RESULT_OK, Intent().putExtra(getImagePathExtraKey(), name))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun savePick(data: Intent?): String? {
        val uri = data?.data ?: return null
        return try {
            // A null stream skips the save and yields null. use closes the stream once
            // saveImageStream returns or throws.
            contentResolver.openInputStream(uri)?.use {
                ImageLoader.saveImageStream(it, null, ImageLoader.Companion.ImageType.PROFILE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        /**
         * Callers read the stored file name from the result under this key.
         */
        fun getImagePathExtraKey(): String = "IMAGE_PATH"
    }
}
