/*
 * Runs one pick round trip with no layout of its own. onCreate launches the system content picker,
 * and onActivityResult copies the chosen content through savePick and finishes with the result.
 * The launch happens only on first creation, so a recreated activity waits for the pending result
 * instead of opening a second picker. Any failure, whether no picker app, a cancelled pick or a
 * failed copy, ends in RESULT_CANCELED.
 */
package com.tellavio.fakechat.fakenger.utility_activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import java.io.FileOutputStream
import java.util.UUID

/**
 * Picks a picture (or, with INTENT_TYPE 1003, a picture or a video) through the system picker and
 * copies it into MEDIA/SUB_DIR; without SUB_DIR it becomes the user's own story. Returns
 * IMAGE_NAME (file name) and IMAGE_TYPE (MediaType).
 */
class MediaPickerActivity : Activity() {

    enum class MediaType { IMAGE, VIDEO, AUDIO }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
            if (intent.getIntExtra("INTENT_TYPE", 0) == 1003) {
                pickIntent.type = "*/*"
                pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            } else {
                pickIntent.type = "image/*"
            }
            try {
                startActivityForResult(pickIntent, 7003)
            } catch (e: ActivityNotFoundException) {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code is ignored, and the activity stays open.
        if (requestCode != 7003) return
        val result = if (resultCode == RESULT_OK) savePick(data) else null
        if (result != null) {
            setResult(RESULT_OK, result)
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun savePick(data: Intent?): Intent? {
        val uri = data?.data ?: return null
        return try {
            val mime = contentResolver.getType(uri)
            // A missing MIME type counts as an image: null gives IMAGE and, below, a jpg name.
            val mediaType = if (mime != null && mime.startsWith("video/")) MediaType.VIDEO else MediaType.IMAGE
            // For example, image/png gives png; a type the map does not know falls back to mp4 or
            // jpg.
            val extension = (if (mime != null) MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) else null)
                ?: if (mediaType == MediaType.VIDEO) "mp4" else "jpg"
            // A random name keeps each pick from overwriting an earlier file.
            val name = UUID.randomUUID().toString() + "." + extension
            val subDir = intent.getStringExtra("SUB_DIR")
            val path = if (subDir != null) {
                ImageLoader.resolvePath(name, subDir, ImageLoader.Companion.ImageType.MEDIA, true)
            } else {
                ImageLoader.resolvePath(name, "0", ImageLoader.Companion.ImageType.STATUS, true)
            }
            val input = contentResolver.openInputStream(uri) ?: return null
            // use closes both streams even when the copy throws.
            input.use { FileOutputStream(path).use { output -> it.copyTo(output) } }
            // The enum goes in as a Serializable extra, so the receiver reads it back with
            // getSerializableExtra.
            Intent().putExtra("IMAGE_NAME", name).putExtra("IMAGE_TYPE", mediaType)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
