/*
 * Chooses the intent from the source extra: the gallery alone, the camera alone writing to
 * cameraFile, or a system chooser offering both, and after a recreation it starts nothing new. On
 * return it decodes with a power-of-two sample, center-crops and scales the picture to fit
 * maxResultSize, and lowers the JPEG quality until the size limit is met. It then writes a
 * timestamped file and returns its path. A cancel, another request code, an empty result or any
 * exception ends with RESULT_CANCELED, and cameraFile is deleted either way.
 */
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stand-in for the dhaval2404 ImagePicker library's picker screen. A plain activity with no
 * layout: it opens the gallery and/or camera with the platform's intents, then crops, scales
 * and compresses the picture into a JPEG and returns its path in ImagePicker.EXTRA_FILE_PATH.
 * Manifest: not exported, theme @android:style/Theme.Translucent.NoTitleBar.
 */
class ImagePickerActivity : Activity() {

    // The camera writes here (through the app's FileProvider, cache-path "image_picker/").
    private val cameraFile: File
        get() = File(File(cacheDir, "image_picker"), "camera.jpg")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the pick is already under way.
        if (savedInstanceState != null) {
            return
        }
        try {
            startActivityForResult(pickIntent(), REQUEST_PICK)
        } catch (e: Exception) {
            finishWith(null)
        }
    }

    private fun pickIntent(): Intent {
        val source = intent.getIntExtra(ImagePicker.EXTRA_SOURCE, ImagePicker.SOURCE_BOTH)
        if (source == ImagePicker.SOURCE_GALLERY) {
            return galleryIntent()
        }
        val file = cameraFile
        file.parentFile?.mkdirs()
        file.delete()
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (source == ImagePicker.SOURCE_CAMERA) {
            return camera
        }
        return Intent.createChooser(galleryIntent(), null)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
    }

    private fun galleryIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val mimeTypes = this.intent.getStringArrayExtra(ImagePicker.EXTRA_MIME_TYPES)
        if (mimeTypes != null && mimeTypes.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        return intent
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK) {
            finishWith(null)
            return
        }
        val path = try {
            process(data)
        } catch (e: Exception) {
            null
        }
        finishWith(path)
    }

    /** Returns the written file's path, or null when there was no picture. */
    private fun process(data: Intent?): String? {
        // A content URI comes from the gallery; otherwise the camera wrote its file.
        val uri = data?.data
        val camera = cameraFile
        if (uri == null && camera.length() == 0L) {
            return null
        }
        fun open(): InputStream? = if (uri != null) contentResolver.openInputStream(uri) else camera.inputStream()
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        val cropSquare = intent.getBooleanExtra(ImagePicker.EXTRA_CROP_SQUARE, false)
        val maxSizeKb = intent.getIntExtra(ImagePicker.EXTRA_MAX_SIZE_KB, 0)

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var width = bounds.outWidth
        var height = bounds.outHeight
        if (cropSquare) {
            width = minOf(width, height)
            height = width
        }
        // Largest power of two that still leaves at least maxResultSize on both sides.
        var sample = 1
        if (maxWidth > 0 && maxHeight > 0) {
            while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
                sample *= 2
            }
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap: Bitmap = open()?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null

        if (cropSquare) {
            val side = minOf(bitmap.width, bitmap.height)
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        }
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            val ratio = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            val w = maxOf(1, Math.round(bitmap.width * ratio))
            val h = maxOf(1, Math.round(bitmap.height * ratio))
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
        }

        // Quality falls from 100 in steps of 10 (down to 10) until the JPEG fits maxSizeKb.
        val bytes = ByteArrayOutputStream()
        var quality = 100
        while (true) {
            bytes.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes)
            if (maxSizeKb <= 0 || bytes.size() <= maxSizeKb * 1024 || quality <= 10) {
                break
            }
            quality -= 10
        }

        val dir = intent.getStringExtra(ImagePicker.EXTRA_SAVE_DIR)?.let { File(it) }
            ?: File(cacheDir, "image_picker")
        dir.mkdirs()
        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".jpg"
        val out = File(dir, name)
        out.writeBytes(bytes.toByteArray())
        return out.absolutePath
    }

    private fun finishWith(path: String?) {
        cameraFile.delete()
        if (path != null) {
            setResult(RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, path))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val REQUEST_PICK = 1
    }
}
