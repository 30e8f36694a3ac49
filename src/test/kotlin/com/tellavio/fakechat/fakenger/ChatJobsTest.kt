/*
 * Drives the chat screen end to end under Robolectric. Each test starts from freshDatabase() and
 * inserts a contact through ChatKit. It then opens ConversationActivity with its one-off notices
 * marked as shown, acts on the real views, and checks both the rows stored for the contact and the
 * rows the RecyclerView binds. Most ChatKit steps end in settle(), so queued work has run before
 * the next step reads the database or the views. Child screens such as the message editor, image
 * picker and media picker are built from the intent the chat started, and their results are fed
 * back by hand, so each such step must follow the click that starts it.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.tellavio.fakechat.fakenger.adapters.MainPagerAdapter
import com.tellavio.fakechat.fakenger.dialogs.EditTextDialog
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection.DATE
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection.HEADER
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection.INCOMING
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection.OUTGOING
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType.AUDIO
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType.FAVOURITE
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType.IMAGE
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType.VIDEO
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.Callable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Shared by the chat-message tests. */
internal object ChatKit {
    /**
     * Each read asks Robolectric for the current test's application, so the object never holds on
     * to one from an earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun contact(name: String, group: Boolean = false): ContactEntity {
        val c = ContactEntity()
        c.name = name
        c.isGroup = group
        c.lastUpdated = 1L
        // The insert runs on AppDatabase.io and get() blocks until it returns, so the entity
        // handed back already carries the generated id that the CONTACT extra and stored() rely
        // on.
        c.id = AppDatabase.io.submit(Callable { AppDatabase.db(app).contactsDao().insert(c) }).get()
        return c
    }

    /** The chat for this start intent, past its one-off tutorials and watermark notice. */
    fun open(intent: Intent): ConversationActivity {
        // These flags must be set before buildActivity, because setup() takes the activity through
        // its start-up right away and the flags have to be in place when it does.
        ProFeatures.getInstance().setShown(app, "ConversationActivity", true)
        ProFeatures.getInstance().setShown(app, "TUTORIAL_CHECKOUT_AUTO_CONVERSATION", true)
        ProFeatures.getInstance().setShowWatermarkNotice(false)
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
        settle()
        return chat
    }

    /**
     * Same as the overload above, with the plain start intent that carries the contact as its
     * CONTACT extra.
     */
    fun open(c: ContactEntity) = open(Intent(app, ConversationActivity::class.java).putExtra("CONTACT", c))

    /** Types the text and taps the button (ivThumbsUp: own, rlIncoming: the contact's). */
    fun send(chat: ConversationActivity, text: String, button: Int = R.id.ivThumbsUp) {
        // The text goes in first and the button then sends whatever the field holds; settle() lets
        // the stored row and the list catch up before the caller checks either.
        chat.findViewById<EditText>(R.id.etMessage).setText(text)
        chat.findViewById<View>(button).performClick()
        settle()
    }

    /**
     * Rows come back in stored order. In these tests index 0 is the HEADER row, so the first
     * message sits at index 1.
     */
    fun stored(c: ContactEntity): List<ConversationEntity> = AppDatabase.getConversations(c.id, app).await()!!

    /**
     * Throws when position i has no bound holder, for example a row outside the laid-out area. The
     * tall screen qualifier on ChatJobsTest gives room for the few rows these tests add.
     */
    fun row(chat: ConversationActivity, i: Int): View =
        chat.findViewById<RecyclerView>(R.id.rvConversation).findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Taps the positive button of whichever AlertDialog opened last, so it must follow the click
     * that opens the dialog; with no dialog shown the cast fails.
     */
    fun press() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Taps the item of the popup menu shown last. */
    fun popup(id: Int) {
        // The popup content is searched for its ListView, and the item is chosen by menu id, so
        // the tap does not depend on where the item sits in the menu.
        val list = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
        settle()
    }

    /** Fills the shown EditTextDialog and taps OK. */
    fun editText(chat: ConversationActivity, text: String) {
        // Settles first so the dialog fragment has been added before it is looked up by its tag.
        settle()
        val dialog = chat.supportFragmentManager.findFragmentByTag("EditTextDialog") as EditTextDialog
        dialog.requireView().findViewById<EditText>(R.id.etAppName).setText(text)
        dialog.requireView().findViewById<View>(R.id.tvOk).performClick()
        settle()
    }

    /** Opens the tapped row's editor; run(editor) then hands its result back to the chat. */
    fun edit(chat: ConversationActivity, row: Int, run: (EditConversationActivity) -> Unit) {
        // The row tap queues the editor's start intent on the application; the same intent builds
        // a real EditConversationActivity, so the editor sees the extras the chat put in.
        row(chat, row).performClick()
        val intent = shadowOf(app).nextStartedActivity
        val editor = Robolectric.buildActivity(EditConversationActivity::class.java, intent).setup().get()
        run(editor)
        settle()
        // Only the editor's result code goes back; the data intent is null. receiveResult needs
        // the same intent the chat started so Robolectric can match it to the chat's request.
        shadowOf(chat).receiveResult(intent, shadowOf(editor).resultCode, null)
        settle()
    }

    /**
     * Depth-first search returning the first ListView at or below v, or null when there is none.
     */
    private fun listIn(v: View): ListView? = if (v is ListView) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
}

/**
 * Native graphics mode lets the tests decode real bitmaps and read their widths and pixels, and
 * the w360dp-h1000dp qualifier gives a tall screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
class ChatJobsTest {
    private val app get() = ChatKit.app

    @Test
    fun chatFromMessagesRowSendsOwnIncomingAndLikeShownInOrder() {
        freshDatabase()
        val ann = ChatKit.contact("Ann")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Page 0 of the main pager holds the contact list. The loop gives it up to 50 settle(1)
        // rounds to show at least two rows before position 1 is tapped.
        val list = (home.findViewById<ViewPager>(R.id.vpMainViewPager).adapter as MainPagerAdapter).getItem(0).requireView().findViewById<RecyclerView>(R.id.rvList)
        repeat(50) { if (list.childCount < 2) settle(1) }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The chat is built from the intent the row click started, so it gets the same extras the
        // home screen passes.
        val chat = ChatKit.open(shadowOf(app).nextStartedActivity)

        ChatKit.send(chat, "hi")
        ChatKit.send(chat, "there")
        ChatKit.send(chat, "hello", R.id.rlIncoming)
        chat.findViewById<View>(R.id.ivThumbsUp).performClick()
        // Tapping thumbs-up here stores a FAVOURITE row only after the dialog's positive button is
        // pressed.
        ChatKit.press() // "Me"

        val rows = ChatKit.stored(ann)
        // Worked order: header, then "hi" and "there" as own, "hello" sent through rlIncoming, and
        // the like last.
        assertEquals(listOf(HEADER, OUTGOING, OUTGOING, INCOMING, OUTGOING), rows.map { it.direction })
        assertEquals(listOf("hi", "there", "hello"), rows.subList(1, 4).map { it.text })
        assertEquals(FAVOURITE, rows[4].type)
        // Grouping trace: "there" follows an own message, so it joins that run. "hello" changes
        // direction, and the like follows an incoming row, so both of them start new runs.
        assertEquals(listOf(false, false, true, false, false), rows.map { it.isGroupedWithPrevious })

        assertEquals(5, chat.findViewById<RecyclerView>(R.id.rvConversation).adapter!!.itemCount)
        assertEquals("Ann", ChatKit.row(chat, 0).findViewById<TextView>(R.id.tvHeaderContactName).text.toString())
        assertEquals("there", ChatKit.row(chat, 2).findViewById<TextView>(R.id.tvMessage).text.toString())
        // The first and second bubbles of one run carry different round-corner flag arrays,
        // differing at positions 1 and 2, so a bubble's shape depends on its place in the run.
        assertArrayEquals(booleanArrayOf(true, true, false, true), ChatKit.row(chat, 1).findViewById<View>(R.id.tvMessage).getTag(R.id.round_corner_flags) as BooleanArray)
        assertArrayEquals(booleanArrayOf(true, false, true, true), ChatKit.row(chat, 2).findViewById<View>(R.id.tvMessage).getTag(R.id.round_corner_flags) as BooleanArray)
        // Only the last row shows the seen avatar. Row 2, earlier in the chat, keeps the view
        // INVISIBLE, which still takes up its space.
        assertEquals(View.VISIBLE, ChatKit.row(chat, 4).findViewById<View>(R.id.civSeenProfilePic).visibility)
        assertEquals(View.INVISIBLE, ChatKit.row(chat, 2).findViewById<View>(R.id.civSeenProfilePic).visibility)
    }

    @Test
    fun cameraPictureAndGalleryVideoAreSentAndOpenFullScreen() {
        freshDatabase()
        // Real mode: media goes out as own at once, and a tap opens it full screen.
        AppPreferences.getInstance().setRealMode(true)
        AppPreferences.getInstance().setCameraGalleryEnabled(false)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val ann = ChatKit.contact("Ann")
        val chat = ChatKit.open(ann)

        // Camera: the image picker, then the camera app writes the picture.
        chat.findViewById<View>(R.id.rlCamera).performClick()
        // The click starts the image picker. Building the picker with setup() makes it start the
        // capture intent at once, and that intent is read next.
        val pickerIntent = shadowOf(app).nextStartedActivity
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pickerIntent).setup().get()
        val capture = shadowOf(app).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Plays the camera app's part by writing a 40x30 JPEG where the picker reads its capture;
        // the width of 40 checked later traces back to this file.
        File(app.cacheDir, "image_picker/camera.jpg").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The capture result goes to the picker first. The picker's own result is then handed to
        // the chat under the intent the chat started.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, Intent())
        shadowOf(chat).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        settle()

        // Gallery: MediaPickerActivity and the system picker, which hands over a video.
        chat.findViewById<View>(R.id.rlMedia).performClick()
        val mediaIntent = shadowOf(app).nextStartedActivity
        val media = Robolectric.buildActivity(MediaPickerActivity::class.java, mediaIntent).setup().get()
        // A provider registered for the test authority reports video/mp4 for this URI, and 64 zero
        // bytes back its stream, so a sent file length of 64 shows the bytes were copied.
        val uri = Uri.parse("content://gallery.test/clip")
        ShadowContentResolver.registerProviderInternal("gallery.test", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "video/mp4"
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64)))
        // The system picker's request is the next intent MediaPickerActivity started; its answer
        // carries the URI as data.
        shadowOf(media).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(chat).receiveResult(mediaIntent, Activity.RESULT_OK, shadowOf(media).resultIntent)
        settle()

        val rows = ChatKit.stored(ann)
        // drop(1) skips the header row; both media rows go out as own messages.
        assertEquals(listOf(IMAGE, VIDEO), rows.drop(1).map { it.type })
        assertEquals(listOf(OUTGOING, OUTGOING), rows.drop(1).map { it.direction })
        // The sent picture is found by its stored file name in the contact's media folder and
        // decoded to confirm the width written above.
        val picture = File(ImageLoader.resolvePath(rows[1].fileName, ann.id.toString(), ImageLoader.Companion.ImageType.MEDIA, false))
        assertEquals(40, BitmapFactory.decodeFile(picture.path).width)
        assertEquals(64L, File(ImageLoader.resolvePath(rows[2].fileName, ann.id.toString(), ImageLoader.Companion.ImageType.MEDIA, false)).length())

        // Tapping an image row and tapping a video row both open FullScreenImageActivity; only the
        // video one must show its video view.
        ChatKit.row(chat, 1).findViewById<View>(R.id.ivImage).performClick()
        val full = Robolectric.buildActivity(FullScreenImageActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(40, (full.findViewById<ImageView>(R.id.ivFullScreenImage).drawable as BitmapDrawable).bitmap.width)
        ChatKit.row(chat, 2).findViewById<View>(R.id.ivImage).performClick()
        val video = Robolectric.buildActivity(FullScreenImageActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.vvFullScreenVideo).visibility)
    }

    @Test
    fun micHeldRecordsVoiceNoteSentWithDurationThatPlays() {
        freshDatabase()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val ann = ChatKit.contact("Ann")
        val chat = ChatKit.open(ann)
        val mic = chat.findViewById<View>(R.id.rlMic)
        // A down event on the mic starts recording and shows the visualizer; the matching up event
        // ends it and leads to the sender dialog.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.rlAudioVisualizerContainer).visibility)
        Thread.sleep(3400) // the recorder times the note by the wall clock, in whole seconds
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        ChatKit.press() // "Me"

        val note = ChatKit.stored(ann)[1]
        assertEquals(AUDIO, note.type)
        // Holding for 3400 ms gives 3 whole seconds, which is stored and shown as 0:03.
        assertEquals("0:03", note.duration)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.rlAudioVisualizerContainer).visibility)
        val row = ChatKit.row(chat, 1)
        assertEquals("0:03", row.findViewById<TextView>(R.id.tvAudioLength).text.toString())

        val path = ImageLoader.resolvePath(note.fileName, ann.id.toString(), ImageLoader.Companion.ImageType.MEDIA, false)
        // The shadow media player needs info for this exact data source before it can prepare:
        // 3000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), ShadowMediaPlayer.MediaInfo(3000, 0))
        val play = row.findViewById<ImageView>(R.id.ivAudioPlay)
        play.performClick()
        settle()
        // Starting playback swaps the play icon for the pause drawable.
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.drawable).createdFromResId)
    }

    @Test
    fun messageEditedFromTapDeletedFromLongPressAndDateDividerAddedAndEdited() {
        freshDatabase()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val ann = ChatKit.contact("Ann")
        val chat = ChatKit.open(ann)
        for (text in listOf("a", "b", "c", "d")) ChatKit.send(chat, text)
        // The ids before any change, kept to prove that edits update rows in place.
        val ids = ChatKit.stored(ann).map { it.id }

        // "b" becomes the contact's: the editor gets its real neighbours, it keeps its id and place,
        // and it and "c" leave the run.
        ChatKit.edit(chat, 2) {
            // The editor receives the messages on either side of the tapped one as
            // PREV_CONVERSATION and NEXT_CONVERSATION; for row 2 these are "a" and "c".
            assertEquals(listOf("a", "c"), listOf("PREV_CONVERSATION", "NEXT_CONVERSATION")
                .map { key -> it.intent.getParcelableExtra<ConversationEntity>(key)?.text })
            it.findViewById<EditText>(R.id.etMessage).setText("B!")
            it.findViewById<RadioButton>(R.id.rbIncoming).isChecked = true
            it.findViewById<View>(R.id.ibSave).performClick()
        }
        var rows = ChatKit.stored(ann)
        assertEquals(ids, rows.map { it.id })
        assertEquals(listOf("a", "B!", "c", "d"), rows.drop(1).map { it.text })
        assertEquals(INCOMING, rows[2].direction)
        // Grouping trace: at first "b" to "d" each joined the own run above them. With "B!" now
        // incoming, "B!" and "c" each differ in direction from the row above, and only "d" stays
        // grouped with "c".
        assertEquals(listOf(false, false, false, false, true), rows.map { it.isGroupedWithPrevious })
        assertEquals("B!", ChatKit.row(chat, 2).findViewById<TextView>(R.id.tvMessage).text.toString())

        // A long press on the last row opens a popup; its delete item, once confirmed, removes "d"
        // and nothing else.
        assertTrue(ChatKit.row(chat, 4).performLongClick())
        ChatKit.popup(R.id.optDeleteConversation)
        ChatKit.press()
        assertEquals(listOf("a", "B!", "c"), ChatKit.stored(ann).drop(1).map { it.text })

        // The info menu adds a DATE divider whose text comes from the EditTextDialog; it lands
        // after the last message, at row 4.
        chat.findViewById<View>(R.id.ibInfo).performClick()
        ChatKit.popup(R.id.optAddDivider)
        ChatKit.editText(chat, "Monday")
        val divider = ChatKit.stored(ann).last()
        assertEquals(DATE, divider.direction)
        assertEquals("Monday", ChatKit.row(chat, 4).findViewById<TextView>(R.id.tvDate).text.toString())
        // Tapping the divider opens the same dialog again and updates the divider in place,
        // keeping its id.
        ChatKit.row(chat, 4).performClick()
        ChatKit.editText(chat, "Tuesday")
        rows = ChatKit.stored(ann)
        assertEquals(divider.id, rows.last().id)
        assertEquals("Tuesday", rows.last().text)
        assertEquals("Tuesday", ChatKit.row(chat, 4).findViewById<TextView>(R.id.tvDate).text.toString())
    }

    @Test
    fun groupIncomingMessageTakesPickedMemberWithNameAndAvatarAndItsLikesAreSaved() {
        freshDatabase()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val team = ChatKit.contact("Team", group = true)
        // A 7x7 all-red PNG written at the profile path named by the second member; its centre
        // pixel later tells whether the row loaded that avatar.
        File(ImageLoader.resolvePath("cy.png", null, ImageLoader.Companion.ImageType.PROFILE, true)).outputStream().use {
            Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The group gets two members in this order; only the second has a profile file.
        AppDatabase.insertGroup(app, team, listOf("Bob", "Cy").map { n -> GroupMemberEntity().apply { name = n; profilePath = if (n == "Cy") "cy.png" else null } })
        settle()
        val chat = ChatKit.open(team)

        ChatKit.send(chat, "yo", R.id.rlIncoming)
        // An incoming message in a group chat opens a list dialog of the members in stored order,
        // and item 1 picks the second one.
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Bob", "Cy"), (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() })
        picker.listView.performItemClick(null, 1, 0)
        settle()
        // The stored message's senderId must be the picked member's id.
        val cy = AppDatabase.GroupMemberDao.getMembersLiveData(app, team.id).await()!![1]
        assertEquals(cy.id, ChatKit.stored(team)[1].senderId)
        val row = ChatKit.row(chat, 1)
        assertEquals("Cy", row.findViewById<TextView>(R.id.tvGroupMemberName).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvGroupMemberName).visibility)
        val avatar = row.findViewById<ImageView>(R.id.civProfilePic)
        // The avatar can arrive after the row binds, so the check polls up to 40 settle(1) rounds
        // for the red centre pixel.
        val red = { (avatar.drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) } == Color.RED }
        repeat(40) { if (!red()) settle(1) }
        assertTrue(red())

        ChatKit.edit(chat, 1) { editor ->
            editor.findViewById<View>(R.id.rlEditLike).performClick()
            settle()
            val likes = ShadowDialog.getLatestDialog()
            likes.findViewById<CheckBox>(R.id.cbLikedByMe)!!.isChecked = true
            likes.findViewById<EditText>(R.id.etGroupLikes)!!.setText("3")
            ChatKit.press()
            assertEquals("4 likes", editor.findViewById<TextView>(R.id.tvLikeCount).text.toString())
            editor.findViewById<View>(R.id.ibSave).performClick()
        }
        val liked = ChatKit.stored(team)[1]
        assertTrue(liked.isLiked)
        assertEquals(3, liked.groupLikeCount)
        assertEquals(cy.id, liked.senderId)
    }
}
