/*
 * Walks one contact's chat through the video library. The video button opens
 * VideoCallLibraryActivity for result, two picked documents become rows, play and delete act on
 * rows, and a row tap returns the chosen entity. That result, routed back to the chat through the
 * intent captured when the library opened, makes the next video call start CallActivity with the
 * video's URI, and the choice persists on the stored contact.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.adapters.VideoCallLibraryAdapter
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoLibraryTest {

    @Test
    fun pickLibraryVideoForVideoCall() {
        freshDatabase()
        val contact = CallsKit.contact("Anna")
        val chat = CallsKit.chat(contact)
        shadowOf(CallsKit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        // With no video chosen, the video button offers the library.
        chat.findViewById<View>(R.id.ibVideo).performClick()
        settle()
        CallsKit.pressDialog()
        // peek leaves the started intent in Robolectric's queue; it is kept so the library's
        // result can be handed back to the chat at the end.
        val opened = shadowOf(chat).peekNextStartedActivityForResult()
        val library = CallsKit.follow(chat, VideoCallLibraryActivity::class.java)
        val rows = library.findViewById<RecyclerView>(R.id.rvVideoLibrary)

        // Add two videos through the document picker.
        for (name in listOf("one.mp4", "two.mp4")) {
            library.findViewById<View>(R.id.tvAddVideo).performClick()
            val pick = shadowOf(library).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            // The name shown on a row is the last segment of the picked URI, and rows keep the
            // order they were added in.
            shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/$name")))
            settle()
        }
        fun row(i: Int) = rows.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals("two.mp4", row(1).findViewById<TextView>(R.id.tvVideoName).text.toString())

        // A long-click listener handed to the adapter hears a long press on a row.
        var pressed: Any? = null
        // A second adapter is built by hand around the entity taken from row 1's tag and is never
        // attached to the list. Creating and binding one holder is enough to see the listener
        // receive the view whose tag is that entity.
        val entries = mutableListOf(row(1).findViewById<View>(R.id.rlVideoLibraryItem).tag as VideoCallLibraryEntity)
        val withLongClick = VideoCallLibraryAdapter(library, entries, library, View.OnLongClickListener { pressed = it.tag; true })
        val holder = withLongClick.onCreateViewHolder(rows, 0)
        withLongClick.onBindViewHolder(holder, 0)
        assertTrue(holder.itemLayout.performLongClick())
        assertEquals(entries[0], pressed)

        // Play opens a viewer; delete asks first.
        row(1).findViewById<View>(R.id.ibPlay).performClick()
        val play = shadowOf(library).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "file:///sdcard/two.mp4", "video/*"), listOf(play.action, play.dataString, play.type))
        // Deleting row 0 (one.mp4) takes effect only after the dialog is confirmed, which leaves
        // two.mp4 alone at row 0 for the tap below.
        row(0).findViewById<View>(R.id.ibDelete).performClick()
        CallsKit.pressDialog()
        assertEquals(1, rows.adapter!!.itemCount)

        // A row tap hands the video back; the next video call plays it.
        row(0).performClick()
        val result = shadowOf(library).resultIntent
        assertEquals("two.mp4", result.getParcelableExtra<VideoCallLibraryEntity>("VIDEO_ENTITY")!!.name)
        // The library's own result code and intent are passed on unchanged, as the system would do
        // when it finishes.
        shadowOf(chat).receiveResult(opened.intent, shadowOf(library).resultCode, result)
        chat.findViewById<View>(R.id.ibVideo).performClick()
        val call = shadowOf(chat).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component?.className)
        assertEquals("file:///sdcard/two.mp4", call.getStringExtra("VIDEO_URI"))

        // The choice is stored: the chat reopened from the stored contact calls with it at once.
        val again = CallsKit.chat(CallsKit.stored(contact))
        again.findViewById<View>(R.id.ibVideo).performClick()
        assertEquals("file:///sdcard/two.mp4", shadowOf(again).nextStartedActivity.getStringExtra("VIDEO_URI"))
    }
}
