/*
 * Starts Android intents to share the app link, open a store listing and launch the app's call,
 * picker, library and schedule screens, and saves screenshots of an activity as JPEGs. Share text
 * comes from buildShareText and is sent either through a chooser or straight to one package. Store
 * opening tries a market link first and falls back to an http link when that launch throws.
 * Screenshots use PixelCopy on API 26 and later, which delivers the bitmap asynchronously, or the
 * view drawing cache before that. Both paths pass the bitmap to saveBitmap and then the caller's
 * callback.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.view.PixelCopy
import android.view.View
import android.view.Window
import androidx.fragment.app.FragmentActivity
import com.tellavio.fakechat.fakenger.AutoConversationActivity
import com.tellavio.fakechat.fakenger.CallActivity
import com.tellavio.fakechat.fakenger.CallScheduleActivity
import com.tellavio.fakechat.fakenger.VideoCallLibraryActivity
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers for sharing the app, opening the store and saving screenshots.
 */
object ShareUtils {

    /**
     * The store URL is appended right after the string resource, so any space or line break before
     * it must come from share_message.
     */
    private fun buildShareText(context: Context): String =
        context.getString(R.string.share_message) +
            "https://play.google.com/store/apps/details?id=" + context.packageName + "\n"

    /**
     * A null context does nothing. Any launch failure is printed and swallowed.
     */
    fun shareAppLink(context: Context?) {
        context ?: return
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(context))
            context.startActivity(Intent.createChooser(shareIntent, "Share"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The market link opens an installed store app. If that launch throws, the same listing is
     * opened over http, without the extra flags. If the second launch also fails, the error is
     * only printed.
     */
    fun openAppInStore(context: Context?) {
        context ?: return
        try {
            // Start by default the market:// url.
            // If there is not installed a market application, launch the browser Activity
            var intent: Intent
            try {
                val uri = Uri.parse("market://details?id=" + context.packageName)
                intent = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store screen out of the back stack. MULTIPLE_TASK together
                // with NEW_DOCUMENT opens it in a task of its own.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                        or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
            } catch (ex1: Exception) {
                ex1.printStackTrace()
                return
            }
            try {
                context.startActivity(intent)
            } catch (ex2: Exception) {
                try {
                    val uri = Uri.parse(
                        "http://play.google.com/store/apps/details?id=" + context.packageName
                    )
                    intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                } catch (ex3: Exception) {
                    try {
                        ex3.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as openAppInStore, but for any package. An empty package name returns without
     * launching anything.
     */
    fun openStoreListing(context: Context?, packageName: String) {
        context ?: return
        try {
            // Start by default the market:// url.
            // If there is not installed a market application, launch the browser Activity
            var intent: Intent
            try {
                if (TextUtils.isEmpty(packageName)) return
                val uri = Uri.parse("market://details?id=" + packageName)
                intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                        or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
            } catch (ex1: Exception) {
                ex1.printStackTrace()
                return
            }
            try {
                context.startActivity(intent)
            } catch (ex2: Exception) {
                try {
                    val uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                    intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                } catch (ex3: Exception) {
                    try {
                        ex3.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The callback receives the saved path, or null if saving failed. It is not called when
     * capture throws, or, on API 26 and later, when PixelCopy does not succeed.
     */
    fun captureAndSaveScreenshot(activity: Activity, onBitmapSaved: (String?) -> Unit) {
        try {
            val content = activity.window.decorView.rootView
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> captureViewBitmap(content, activity) { bitmap ->
                    onBitmapSaved(saveBitmap(activity, bitmap))
                }
                else -> {
                    // Before API 26 the capture is synchronous. Bitmap.createBitmap copies the
                    // cache, so turning the cache off right after leaves the copy intact.
                    content.isDrawingCacheEnabled = true
                    val bitmap = Bitmap.createBitmap(content.drawingCache)
                    content.isDrawingCacheEnabled = false
                    onBitmapSaved(saveBitmap(activity, bitmap))
                }
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }

    /**
     * Returns the absolute path of a JPEG written at quality 100, or null on any error. Names have
     * one-second precision, so two captures in the same second share a name and the second
     * overwrites the first.
     */
    private fun saveBitmap(activity: Activity, bitmap: Bitmap?): String? {
        var imagePath: String? = null
        try {
            // HH is the 24-hour clock, and names have one-second precision.
            val timestamp = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault()).format(Date())
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // Pictures/Fakenger is created on demand. If the public Pictures directory is null,
            // the ImageLoader EXPORTED directory is used instead.
            var screenshotDir: File? = if (root != null) File(root, "Fakenger") else null
            if (screenshotDir != null) {
                if (!screenshotDir.isDirectory) {
                    screenshotDir.mkdirs()
                }
            } else {
                screenshotDir = ImageLoader.getDirectory(null, ImageLoader.Companion.ImageType.EXPORTED)
            }
            val file = File(screenshotDir, "Screenshot_$timestamp.jpg")
            // The path is assigned before the file is written; a failure after this line clears it.
            imagePath = file.absolutePath
            file.createNewFile()
            FileOutputStream(file).use { stream ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
            }
            imagePath?.let { ClickUtils.onFileSaved(activity, it) }
        } catch (e: Throwable) {
            imagePath = null
        }
        return imagePath
    }

    fun captureViewBitmap(view: View, activity: Activity, callback: (Bitmap) -> Unit) {
        val window: Window = activity.window ?: return
        // Throws for a view with zero width or height, before the try block; the catch in
        // captureAndSaveScreenshot then absorbs it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val locationOfViewInWindow = IntArray(2)
        // The copy rectangle is the view's bounds in window coordinates, e.g. a 1080x1920 root
        // view at (0, 0) gives Rect(0, 0, 1080, 1920).
        view.getLocationInWindow(locationOfViewInWindow)
        try {
            val x = locationOfViewInWindow[0]
            val y = locationOfViewInWindow[1]
            // The result arrives later on a Handler for the calling thread's Looper. The callback
            // runs only on SUCCESS; any other result drops the bitmap without notice.
            PixelCopy.request(
                window, Rect(x, y, x + view.width, y + view.height), bitmap,
                { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        callback(bitmap)
                    }
                }, Handler()
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * setPackage limits the share to one app. ActivityNotFoundException must be caught before the
     * general Exception it extends, and it shows a toast when that app is missing.
     */
    fun shareToPackage(context: FragmentActivity?, packageName: String) {
        context ?: return
        try {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(context))
            shareIntent.type = "text/plain"
            shareIntent.setPackage(packageName)

            context.startActivity(shareIntent)
        } catch (e: ActivityNotFoundException) {
            Logger.showToast(context.applicationContext, "App not installed")
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * startCall and startIncomingCall build the same intent; only the extras passed by the caller
     * differ.
     */
    fun startCall(activity: Activity, extras: Bundle) {
        activity.startActivity(Intent(activity, CallActivity::class.java).putExtras(extras))
    }

    fun startIncomingCall(activity: Activity, extras: Bundle) {
        activity.startActivity(Intent(activity, CallActivity::class.java).putExtras(extras))
    }

    fun openMediaPicker(activity: Activity, extras: Bundle) {
        // The picker's result returns to this activity's onActivityResult with request code 6001.
        activity.startActivityForResult(Intent(activity, MediaPickerActivity::class.java).putExtras(extras), 6001)
    }

    fun openVideoLibrary(activity: Activity, contact: ContactEntity?) {
        // The contact travels as the CONTACT extra, and the result returns with request code 6017.
        activity.startActivityForResult(Intent(activity, VideoCallLibraryActivity::class.java).putExtra("CONTACT", contact), 6017)
    }

    fun openAutoConversation(activity: Activity, contact: ContactEntity) {
        // The contact travels as the CONTACT extra, and the result returns with request code 6014.
        activity.startActivityForResult(Intent(activity, AutoConversationActivity::class.java).putExtra("CONTACT", contact), 6014)
    }

    fun openCallSchedule(activity: Activity, contact: ContactEntity?) {
        // A null contact opens nothing. This screen is started without waiting for a result.
        contact ?: return
        activity.startActivity(Intent(activity, CallScheduleActivity::class.java).putExtra("CONTACT", contact))
    }
}
