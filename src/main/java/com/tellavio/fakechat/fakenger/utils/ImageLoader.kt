/*
 * Stores and loads pictures and media as files. folderOf maps an ImageType and optional sub-folder
 * to a directory, and resolvePath turns a stored name into an absolute path inside it. load,
 * delete and the save methods all go through these two, so a name saved with a given type and
 * sub-folder resolves back to the same file. Nothing is held in memory; every call recomputes the
 * path from Environment.getExternalStorageDirectory().
 */
package com.tellavio.fakechat.fakenger.utils

import android.graphics.Bitmap
import android.os.Environment
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

/**
 * Image and media files under external storage: Fakenger/<type folder>[/<sub-folder>]. A name is a
 * bare file name in that folder; a name starting with "/" is an absolute path, used as is.
 */
class ImageLoader {

    interface Callbacks {
        interface ImageSaveCallback {
            fun onImageSaved(fileName: String?)
        }
    }

    companion object {

        enum class ImageType { PROFILE, MEDIA, STATUS, VIDEO_THUMB, EXPORTED }

        /**
         * For example, subDir "42" and MEDIA give <external storage>/Fakenger/media/42; a null
         * subDir stops at the type folder.
         */
        private fun folderOf(subDir: String?, type: ImageType): File {
            val folder = when (type) {
                ImageType.PROFILE -> "profile"
                ImageType.MEDIA -> "media"
                ImageType.STATUS -> "status"
                ImageType.VIDEO_THUMB -> "video_thumbs"
                ImageType.EXPORTED -> "exported"
            }
            val typeDir = File(File(Environment.getExternalStorageDirectory(), "Fakenger"), folder)
            return if (subDir == null) typeDir else File(typeDir, subDir)
        }

        /**
         * Created when missing; null if it cannot be made.
         */
        fun getDirectory(subDir: String?, type: ImageType): File? {
            val dir = folderOf(subDir, type)
            // The result of mkdirs is ignored because it is false when the folder already exists;
            // isDirectory decides instead.
            dir.mkdirs()
            return if (dir.isDirectory) dir else null
        }

        /**
         * "" for an empty name. forceNew makes the folder and deletes a file already at the path,
         * ready for writing.
         */
        fun resolvePath(name: String?, subDir: String?, type: ImageType, forceNew: Boolean): String {
            if (name == null || name.isEmpty()) {
                return ""
            }
            // An absolute name ignores subDir and type, so the same stored value works for files
            // kept elsewhere.
            val file = if (name.startsWith("/")) File(name) else File(folderOf(subDir, type), name)
            if (forceNew) {
                // Only forceNew creates folders; without it the returned path may point into a
                // folder that does not exist yet.
                file.parentFile?.mkdirs()
                file.delete()
            }
            return file.absolutePath
        }

        /**
         * An empty name or a missing file shows placeholderRes. skipCache skips Glide's memory and
         * disk caches, since files are rewritten under the same name.
         */
        fun load(name: String?, subDir: String?, type: ImageType, placeholderRes: Int, view: ImageView?, skipCache: Boolean) {
            view ?: return
            // Clearing first cancels any earlier request on this view, so a recycled view cannot
            // later show the previous image.
            Glide.with(view).clear(view)
            val path = resolvePath(name, subDir, type, false)
            // The file check runs before Glide, so for a missing file no request is made and the
            // placeholder is set directly.
            if (path.isEmpty() || !File(path).exists()) {
                view.setImageResource(placeholderRes)
                return
            }
            val options = RequestOptions()
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .skipMemoryCache(skipCache)
                .diskCacheStrategy(if (skipCache) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
            Glide.with(view).load(File(path)).apply(options).into(view)
        }

        fun delete(name: String?, type: ImageType, subDir: String? = null) {
            if (TextUtils.isEmpty(name)) {
                return
            }
            File(resolvePath(name, subDir, type, false)).delete()
        }

        fun deleteDirectory(subDir: String, type: ImageType) {
            folderOf(subDir, type).deleteRecursively()
        }

        fun deleteMediaFiles(conversations: List<ConversationEntity>, contactId: Long) {
            for (conversation in conversations) {
                // Each file is looked up in MEDIA/<contactId>, for example media/42/<fileName>;
                // rows without a file name are skipped by delete.
                delete(conversation.fileName, ImageType.MEDIA, contactId.toString())
            }
        }

        /**
         * Writes a JPEG (quality 100) synchronously, then reports the name, or null on failure.
         */
        fun saveBitmap(bitmap: Bitmap?, subDir: String?, fileName: String?, type: ImageType, callback: Callbacks.ImageSaveCallback) {
            // The folder is made before the inputs are checked, so it may be created even when
            // nothing is saved.
            val dir = getDirectory(subDir, type)
            if (bitmap == null || fileName == null || fileName.isEmpty() || dir == null) {
                callback.onImageSaved(null)
                return
            }
            try {
                // use closes the stream even when compress throws; the callback runs on the
                // calling thread before this method returns.
                FileOutputStream(File(dir, fileName)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            } catch (e: Exception) {
                Logger.logError("saveBitmap: $e")
                callback.onImageSaved(null)
                return
            }
            callback.onImageSaved(fileName)
        }

        /**
         * Copies the stream to "<UUID>.jpg" and returns that name, or null on failure.
         */
        fun saveImageStream(input: InputStream, subDir: String?, type: ImageType): String? {
            // Only the output stream is closed here; the input stream stays open for the caller to
            // close.
            val dir = getDirectory(subDir, type) ?: return null
            val name = UUID.randomUUID().toString() + ".jpg"
            return try {
                FileOutputStream(File(dir, name)).use { input.copyTo(it) }
                name
            } catch (e: Exception) {
                Logger.logError("saveImageStream: $e")
                null
            }
        }
    }
}
