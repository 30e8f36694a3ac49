/*
 * Displays the image file whose path arrives in the SCREENSHOT_PATH extra and lets the user send
 * it to another app. Callers go through start, which puts the path and a screen name into the
 * launch intent. onCreate copies both into fields and closes the activity at once when the path is
 * null or empty, so onClick can count on having one. Sharing wraps the file in a content uri from
 * the app's FileProvider, grants the receiving app read access, and passes the screen name to
 * AnalyticsTracker.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.tellavio.fakechat.fakenger.managers.AnalyticsTracker
import com.tellavio.fakechat.fakenger.pro.R
import java.io.File

/**
 * Shows a saved screenshot and shares it through the system chooser.
 */
class ShareActivity : BaseActivity() {

    private var screenshotPath: String? = null
    private var screenName: String? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_share)
        screenshotPath = intent.getStringExtra("SCREENSHOT_PATH")
        screenName = intent.getStringExtra("SCREEN_NAME")
        val path = screenshotPath
        if (path == null || TextUtils.isEmpty(path)) {
            finish()
            return
        }
        findViewById<ImageView>(R.id.ivScreenshot).setImageURI(Uri.fromFile(File(path)))
        findViewById<View>(R.id.tvShare).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.tvShare) {
            val path = screenshotPath ?: return
            // The authority is the package name plus .fileprovider, which has to match a
            // FileProvider declared by the app. getUriForFile throws for a file outside that
            // provider's configured paths.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path))
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the chosen app could not read the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
            AnalyticsTracker.get().trackScreen(screenName ?: "")
        }
    }

    companion object {
        fun start(activity: Activity, screenshotPath: String, screenName: String) {
            activity.startActivity(Intent(activity, ShareActivity::class.java)
                .putExtra("SCREENSHOT_PATH", screenshotPath)
                .putExtra("SCREEN_NAME", screenName))
        }
    }
}
