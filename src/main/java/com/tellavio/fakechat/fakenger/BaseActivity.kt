/*
 * Shared behaviour for the app's screens: dark theme and portrait orientation, back views wired on
 * every setContentView, the pro upgrade and follow-us dialogs, and the image picker flow.
 * launchMediaPicker and launchMediaPickerSquare store a MediaRequest and start the picker with
 * request code 5016. onActivityResult then either saves the decoded image under the request's name
 * through ImageLoader or takes the picker's own file name. Both paths end in onImageSaved, which
 * records the name and calls resetMediaRequest.
 */
package com.tellavio.fakechat.fakenger

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.github.dhaval2404.imagepicker.ImagePicker
import com.tellavio.fakechat.fakenger.dialogs.BaseDialog
import com.tellavio.fakechat.fakenger.dialogs.ConfirmationDialog
import com.tellavio.fakechat.fakenger.dialogs.FollowUsDialog
import com.tellavio.fakechat.fakenger.dialogs.ProUpgradeDialog
import com.tellavio.fakechat.fakenger.managers.AnalyticsTracker
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.models.MediaRequest
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import java.io.File
import java.util.UUID

/**
 * Base for screens that pick images. It holds one pending MediaRequest from launching the picker
 * until its result is handled, and passes it to resetMediaRequest once the result is done.
 */
abstract class BaseActivity : AppCompatActivity(),
    ImageLoader.Callbacks.ImageSaveCallback, ProUpgradeDialog.Callback,
    ConfirmationDialog.Callback, View.OnClickListener {
    private var backIconButton: View? = null
    private var backImageView: View? = null
    /**
     * Holds the request from launchPicker until onImageSaved; onActivityResult does nothing while
     * it is null.
     */
    private var mediaRequest: MediaRequest? = null
    private var secondaryTabSelected = false

    /**
     * The argument is not used here: the base version always drops the pending request. Subclasses
     * override it to act on the finished request, which carries its file name and, on the named
     * path, its size.
     */
    open fun resetMediaRequest(mediaRequest: MediaRequest?) {
        this.mediaRequest = null
    }


    override fun onCreate(bundle: Bundle?) {
        // The theme must be applied before super.onCreate so views inflated afterwards use it. Any
        // failure here is ignored and the default theme stays.
        if (AppPreferences.getInstance().isDarkMode()) {
            try {
                setTheme(R.style.AppTheme_Dark)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Clears every system UI visibility flag on the decor view.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            } catch (e: Exception) {
            }
        }
        super.onCreate(bundle)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Any exception while creating or showing the dialog is swallowed, so the call then has no
     * effect.
     */
    fun showFollowUsDialog() {
        try {
            FollowUsDialog.newInstance(1).show(supportFragmentManager, FollowUsDialog::class.java.simpleName)
        } catch (e: Exception) {
        }
    }

    /**
     * Each setContentView call also wires the back views. A layout without ivBack or ibBack leaves
     * that field null, and that view gets no handler.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Every screen is locked to portrait; a failure to set it is ignored.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } catch (e: Exception) {
        }
        backImageView = findViewById(R.id.ivBack)
        backIconButton = findViewById(R.id.ibBack)
        val backImage = backImageView
        if (backImage != null) {
            // Both back views behave like the system back key.
            backImage.setOnClickListener(View.OnClickListener {
                this@BaseActivity.onBackPressed()
            })
        }
        val backButton = backIconButton
        if (backButton != null) {
            backButton.setOnClickListener(View.OnClickListener {
                this@BaseActivity.onBackPressed()
            })
        }
    }

    /**
     * Free-aspect crop, a result of at most 1024 by 1024, and a compress limit of 256 as passed to
     * the picker; returns whether the picker was started.
     */
    fun launchMediaPicker(md: MediaRequest, assignFileName: Boolean = false): Boolean {
        return launchPicker(md, false, 1024, 256, assignFileName)
    }

    /**
     * Same flow with a square crop, at most 500 by 500, and a compress limit of 128.
     */
    fun launchMediaPickerSquare(md: MediaRequest, assignFileName: Boolean = false): Boolean {
        return launchPicker(md, true, 500, 128, assignFileName)
    }

    private fun launchPicker(
        mediaRequest: MediaRequest,
        cropSquare: Boolean,
        maxSize: Int,
        compressSize: Int,
        assignFileName: Boolean
    ): Boolean {
        val builder: ImagePicker.Builder
        try {
            // Stored before the builder runs so onActivityResult can find it. If a later step
            // fails, it stays stored until the next launch replaces it.
            this.mediaRequest = mediaRequest
            builder = ImagePicker.with(this)
            // The gallery offers only PNG and JPEG files.
            builder.galleryMimeTypes(arrayOf("image/png", "image/jpg", "image/jpeg"))
            builder.compress(compressSize)
            builder.maxResultSize(maxSize, maxSize)
            if (cropSquare) {
                builder.cropSquare()
            } else {
                builder.crop()
            }

            // With assignFileName the name is fixed before launch, so the result path decodes the
            // picked image and saves it under that name.
            if (assignFileName) {
                // Non-null here, as it was stored just above; a request whose fileName is null
                // leaves with a random UUID plus .jpg.
                val request = this.mediaRequest
                if (request != null) {
                    // keep an existing file name, otherwise pick a random one
                    request.fileName = this.mediaRequest?.fileName ?: (UUID.randomUUID().toString() + ".jpg")
                }
            } else if (TextUtils.isEmpty(this.mediaRequest?.fileName)) {
                // Without a name, the picker gets a fresh directory from ImageLoader.getDirectory. If that
                // returns null, nothing is launched and false is returned.
                val file: File = ImageLoader.getDirectory(
                    this.mediaRequest?.directoryName,
                    this.mediaRequest?.imageType ?: ImageLoader.Companion.ImageType.MEDIA
                ) ?: return false
                // Only reached for an unnamed request; a named request launched without
                // assignFileName sets no save directory.
                builder.saveDir(file)
            }
            // Any other type, including null, keeps the builder's default choice of source.
            when (this.mediaRequest?.requestType) {
                MediaRequest.MediaRequestType.CAMERA_ONLY -> builder.cameraOnly()
                MediaRequest.MediaRequestType.GALLERY_ONLY -> builder.galleryOnly()
                else -> {
                }
            }
            try {
                // This request code must match the check in onActivityResult.
                builder.start(5016)
                return true
            } catch (e: ActivityNotFoundException) {
                Logger.showToast(getApplicationContext(), getString(R.string.unable_to_open))
                e.printStackTrace()
            } catch (e: Exception) {
            }
            // Reached only when starting the picker threw. ActivityNotFoundException also shows a
            // toast first.
            AnalyticsTracker.get().setMediaPickerFailed(true)
            return false
        } catch (e: Exception) {
            // A failure while building the picker returns false without the toast or the analytics
            // flag.
            return false
        }
    }

    /**
     * A named request is decoded and saved again under its name, and onImageSaved comes back
     * through the save callback. An unnamed request takes the picker's file name and calls
     * onImageSaved directly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes are left to subclasses.
        if (requestCode == 5016) {
            val mediaRequest: MediaRequest = this.mediaRequest ?: return
            // Any other result code leaves mediaRequest set.
            if (resultCode == RESULT_OK) {
                if (!TextUtils.isEmpty(mediaRequest.fileName)) {
                    // The named path reads the image the picker produced, from the result Intent's
                    // file path.
                    val bitmap: Bitmap? = BitmapFactory.decodeFile(ImagePicker.getFilePath(data))
                    // An undecodable file gives a null bitmap. Its size is recorded as 0 x 0 and
                    // it is still passed to saveBitmap.
                    val height = bitmap?.height ?: 0
                    val width = bitmap?.width ?: 0
                    this.mediaRequest?.height = height
                    this.mediaRequest?.width = width
                    val directoryName = this.mediaRequest?.directoryName
                    val fileName = this.mediaRequest?.fileName
                    var type = this.mediaRequest?.imageType
                    // A request without an image type is saved as MEDIA, the same default
                    // launchPicker uses for its directory.
                    if (type == null) {
                        type = ImageLoader.Companion.ImageType.MEDIA
                    }
                    ImageLoader.saveBitmap(bitmap, directoryName, fileName, type, this)
                    // Returning here keeps onImageSaved from running before the save callback
                    // delivers it.
                    return
                }
                // The unnamed path leaves the file where the picker wrote it, in the directory
                // chosen at launch, and records only its name.
                val file: File? = ImagePicker.getFile(data)
                // A null file from the picker leaves fileName null.
                this.mediaRequest?.fileName = file?.name
                onImageSaved(this.mediaRequest?.fileName)
            }
        }
    }

    /**
     * Records the final file name, then hands the request to resetMediaRequest.
     */
    override fun onImageSaved(fileName: String?) {
        // If no request is pending, nothing is recorded and resetMediaRequest receives null.
        val mediaRequest = this.mediaRequest
        if (mediaRequest != null) {
            mediaRequest.fileName = fileName
        }
        resetMediaRequest(this.mediaRequest)
    }

    protected fun showProUpgradeAlert(isCancelable: Boolean) {
        // Request code 101 identifies this dialog's answer in onDialogResult; isCancelable is
        // passed on to the dialog.
        val baseDialog: BaseDialog =
            ProUpgradeDialog.newInstance(101, isCancelable, this)
        val fragmentManager = supportFragmentManager
        baseDialog.show(fragmentManager, "ALERT_PRO_UPGRADE")
    }

    override fun onDialogResult(requestCode: Int, resultCode: Int) {
        // 101 matches the code given to ProUpgradeDialog.newInstance in showProUpgradeAlert.
        if (requestCode == 101 && resultCode == BaseDialog.BUTTON_POSITIVE) {
            AnalyticsTracker.get().trackEvent(AnalyticsTracker.EventAction.CLICK)
        }
    }

    /**
     * Does nothing here; screens that register this activity as a click listener override it to
     * handle their views.
     */
    override fun onClick(view: View?) {
    }

    fun setSecondaryTabSelected(selected: Boolean) {
        secondaryTabSelected = selected
    }

    // Stand-in: no ad service here, so there is no rewarded-video session to refresh.
    fun refreshSession() {
    }

    fun showFeatureNotAvailable() {
        Logger.showToast(applicationContext, getString(R.string.feature_not_available))
    }

    fun setStatusBarTransparent(transparent: Boolean) {
        // Adds or clears the translucent status bar flag on this window.
        if (transparent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

}
