/*
 * Keeps a list of videos in AppDatabase.VideoCallLibrary and lets the user pick one for a contact.
 * onCreate takes the contact's videoCallLibraryId as the current selection, then observes the
 * table, so every insert or delete redraws the list and the empty text. New videos come from the
 * system document picker. onActivityResult keeps a read grant, reads a display name and saves a
 * first-frame thumbnail before inserting the row. Row, play and delete taps all arrive in onClick,
 * which finds the entity in the tapped view's tag.
 */
package com.tellavio.fakechat.fakenger

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.adapters.VideoCallLibraryAdapter
import com.tellavio.fakechat.fakenger.dialogs.DarkAwareAlertBuilder
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import java.io.FileOutputStream
import java.util.UUID

/**
 * The videos a video call can play. A row tap returns it as VIDEO_ENTITY; deleting the selected
 * video returns RESULT_OK without it, which clears the selection.
 */
class VideoCallLibraryActivity : BaseActivity() {

    private lateinit var adapter: VideoCallLibraryAdapter
    /**
     * Id of the contact's current video, or -1 when there is none. confirmDelete compares against
     * it to decide whether the result must clear the selection.
     */
    private var selectedId = -1L

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_video_call_library)
        val contact = intent.getParcelableExtra<ContactEntity>("CONTACT")
        // A missing CONTACT extra and a null videoCallLibraryId both give -1, so no row is
        // highlighted.
        selectedId = contact?.videoCallLibraryId ?: -1L
        // Starts with an empty list; the observer below supplies the rows.
        adapter = VideoCallLibraryAdapter(this, ArrayList(), this, null)
        adapter.setSelectedId(selectedId)
        val rvVideoLibrary = findViewById<RecyclerView>(R.id.rvVideoLibrary)
        rvVideoLibrary.layoutManager = LinearLayoutManager(this)
        rvVideoLibrary.adapter = adapter
        findViewById<View>(R.id.tvAddVideo).setOnClickListener(this)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        // Each emission replaces the adapter's items and redraws the whole list. tvEmpty shows
        // when the emitted list is null or empty, and hides otherwise.
        AppDatabase.VideoCallLibrary.getAll(applicationContext).observe(this, Observer<List<VideoCallLibraryEntity>> { list ->
            adapter.setItems(list)
            adapter.notifyDataSetChanged()
            tvEmpty.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
        })
    }

    override fun onClick(view: View?) {
        if (view == null) return
        if (view.id == R.id.tvAddVideo) {
            addVideo()
            return
        }
        // rows and their buttons carry the entity as their tag
        val entity = view.tag as? VideoCallLibraryEntity ?: return
        // A tagged view with any other id is ignored.
        when (view.id) {
            R.id.rlVideoLibraryItem -> {
                // Returns the tapped entity as the parcelable VIDEO_ENTITY extra, then closes.
                setResult(RESULT_OK, Intent().putExtra("VIDEO_ENTITY", entity))
                finish()
            }
            R.id.ibPlay -> play(entity)
            R.id.ibDelete -> confirmDelete(entity)
        }
    }

    private fun play(entity: VideoCallLibraryEntity) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The stored uri string is parsed back. The grant flag passes this app's read access on to
        // the viewer, which a document uri needs.
        intent.setDataAndType(Uri.parse(entity.videoUri), "video/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.showToast(applicationContext, getString(R.string.unable_to_open))
        }
    }

    private fun confirmDelete(entity: VideoCallLibraryEntity) {
        val builder = DarkAwareAlertBuilder(this)
        builder.setMessage(R.string.are_you_sure)
        builder.setPositiveButton(R.string.delete) { _, _ ->
            AppDatabase.VideoCallLibrary.delete(applicationContext, entity)
            ImageLoader.delete(entity.thumbnail, ImageLoader.Companion.ImageType.VIDEO_THUMB)
            // Only deleting the selected video changes the result. Deleting any other video leaves
            // whatever result was set before, RESULT_CANCELED if none was set.
            if (entity.id == selectedId) {
                selectedId = -1L
                adapter.setSelectedId(-1L)
                // an empty Intent: ConversationActivity reads this result only when data is not null
                setResult(RESULT_OK, Intent())
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun addVideo() {
        // ACTION_OPEN_DOCUMENT returns uris that accept a persistable permission, so the stored
        // videoUri can stay readable after the app restarts.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "video/*"
        try {
            // 7001 is the request code that onActivityResult checks.
            startActivityForResult(intent, 7001)
        } catch (e: ActivityNotFoundException) {
            Logger.showToast(applicationContext, getString(R.string.unable_to_open))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Another request code, a cancelled pick or a result without a uri is ignored.
        if (requestCode == 7001 && resultCode == RESULT_OK && uri != null) {
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: SecurityException) {
                // not a document uri; it stays readable while the grant lasts
            }
            val entity = VideoCallLibraryEntity()
            entity.name = displayName(uri)
            entity.videoUri = uri.toString()
            entity.thumbnail = saveThumbnail(uri)
            // The name may fall back to the uri's last path segment, and the thumbnail may be
            // null; the row is inserted either way. The observer set up in onCreate then shows it.
            AppDatabase.VideoCallLibrary.insert(applicationContext, entity)
        }
    }

    private fun displayName(uri: Uri): String? {
        var name: String? = null
        // Only the DISPLAY_NAME column is asked for. A null cursor or one with no rows leaves name
        // null. use closes the cursor.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(0)
            }
        }
        return name ?: uri.lastPathSegment
    }

    // The first frame as a JPEG in the VIDEO_THUMB folder; null when none can be read.
    private fun saveThumbnail(uri: Uri): String? {
        return try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(this, uri)
            val frame = retriever.frameAtTime
            retriever.release()
            if (frame == null) {
                null
            } else {
                // A random UUID keeps thumbnail names from colliding. Only the bare name is
                // returned and stored; ImageLoader resolves it to a path again for loading and
                // deleting.
                val name = UUID.randomUUID().toString() + ".jpg"
                FileOutputStream(ImageLoader.resolvePath(name, null, ImageLoader.Companion.ImageType.VIDEO_THUMB, true)).use {
                    // JPEG at quality 90 out of 100.
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                name
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
