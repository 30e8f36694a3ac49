/*
 * Opens the file named by FULLSCREEN_IMAGE_NAME in the media folder of CONTACT_ID. The name's
 * extension decides between the video view and the image view, and a tap on the root, the image or
 * the video closes the screen.
 */
package com.tellavio.fakechat.fakenger

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import java.io.File
import java.net.URLConnection

/**
 * A chat's media file full screen: a picture, or a video that plays. A tap closes it.
 */
class FullScreenImageActivity : BaseActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_full_screen_image)
        // Without CONTACT_ID the folder name becomes -1.
        val contactId = intent.getLongExtra("CONTACT_ID", -1L)
        val name = intent.getStringExtra("FULLSCREEN_IMAGE_NAME")
        if (name == null) {
            finish()
            return
        }
        // The folder the chat loads its media from.
        val file = File(ImageLoader.resolvePath(name, contactId.toString(), ImageLoader.Companion.ImageType.MEDIA, false))
        val ivFullScreenImage = findViewById<ImageView>(R.id.ivFullScreenImage)
        val vvFullScreenVideo = findViewById<VideoView>(R.id.vvFullScreenVideo)
        // The type is guessed from the file name alone, e.g. clip.mp4 gives video/mp4; an unknown
        // extension gives null and is shown as an image.
        if (URLConnection.guessContentTypeFromName(name)?.startsWith("video/") == true) {
            vvFullScreenVideo.visibility = View.VISIBLE
            vvFullScreenVideo.setVideoURI(Uri.fromFile(file))
            vvFullScreenVideo.start()
        } else {
            ivFullScreenImage.setImageURI(Uri.fromFile(file))
        }
        findViewById<View>(android.R.id.content).setOnClickListener(this)
        ivFullScreenImage.setOnClickListener(this)
        vvFullScreenVideo.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Runs any shared-element exit transition before finishing.
        supportFinishAfterTransition()
    }
}
