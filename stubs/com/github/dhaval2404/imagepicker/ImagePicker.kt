/*
 * Builder keeps the chosen options in fields, and start() packs them as extras for
 * ImagePickerActivity, started for result with the caller's request code; getFilePath and getFile
 * read EXTRA_FILE_PATH from that activity's result.
 */
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import java.io.File

/**
 * Stand-in for the dhaval2404 ImagePicker library, which is not served. Only the members
 * BaseActivity calls. The picking itself is done by ImagePickerActivity.
 */
class ImagePicker private constructor() {

    class Builder(private val activity: Activity) {
        private var mimeTypes: Array<String> = arrayOf()
        private var maxSizeKb = 0
        private var maxWidth = 0
        private var maxHeight = 0
        private var cropSquare = false
        private var saveDir: File? = null
        private var source = SOURCE_BOTH

        fun galleryMimeTypes(mimeTypes: Array<String>): Builder {
            this.mimeTypes = mimeTypes
            return this
        }

        fun compress(maxSizeKb: Int): Builder {
            this.maxSizeKb = maxSizeKb
            return this
        }

        fun maxResultSize(width: Int, height: Int): Builder {
            maxWidth = width
            maxHeight = height
            return this
        }

        fun cropSquare(): Builder {
            cropSquare = true
            return this
        }

        // the whole frame is kept, there is no crop screen
        fun crop(): Builder {
            // Unlike the library's crop(), which turns cropping on, this clears a square crop set
            // earlier.
            cropSquare = false
            return this
        }

        fun saveDir(dir: File): Builder {
            saveDir = dir
            return this
        }

        fun cameraOnly(): Builder {
            source = SOURCE_CAMERA
            return this
        }

        fun galleryOnly(): Builder {
            source = SOURCE_GALLERY
            return this
        }

        fun start(requestCode: Int) {
            val intent = Intent(activity, ImagePickerActivity::class.java)
                .putExtra(EXTRA_MIME_TYPES, mimeTypes)
                .putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
                .putExtra(EXTRA_CROP_SQUARE, cropSquare)
                .putExtra(EXTRA_SAVE_DIR, saveDir?.absolutePath)
                .putExtra(EXTRA_SOURCE, source)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        const val EXTRA_FILE_PATH = "extra.file_path"
        internal const val EXTRA_MIME_TYPES = "extra.mime_types"
        internal const val EXTRA_MAX_SIZE_KB = "extra.max_size_kb"
        internal const val EXTRA_MAX_WIDTH = "extra.max_width"
        internal const val EXTRA_MAX_HEIGHT = "extra.max_height"
        internal const val EXTRA_CROP_SQUARE = "extra.crop_square"
        internal const val EXTRA_SAVE_DIR = "extra.save_dir"
        internal const val EXTRA_SOURCE = "extra.source"
        internal const val SOURCE_BOTH = 0
        internal const val SOURCE_CAMERA = 1
        internal const val SOURCE_GALLERY = 2

        fun with(activity: Activity): Builder = Builder(activity)

        fun getFilePath(data: Intent?): String? = data?.getStringExtra(EXTRA_FILE_PATH)

        fun getFile(data: Intent?): File? = getFilePath(data)?.let { File(it) }
    }
}
