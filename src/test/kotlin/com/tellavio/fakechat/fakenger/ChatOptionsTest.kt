/*
 * Checks the chat's info menu on one chat holding a single own message. Each step opens the menu
 * through CallsKit.option, taps one item by its menu id, and then reads the preferences, the
 * stored contact, the stored messages or the activity that was started. CallsKit reuses
 * ChatKit.open, so the chat starts past its one-off notices, and its helpers end in settle() so
 * stored data is current before it is read. The steps share one chat and run in order, so the
 * theme checks see the sent message and delete-all comes after them.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.tellavio.fakechat.fakenger.adapters.ConversationAdapter
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection
import com.tellavio.fakechat.fakenger.views.RoundCornerDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.Callable

/** Shared by the chat-options, call, video-library and auto-conversation tests. */
internal object CallsKit {
    val app get() = RuntimeEnvironment.getApplication()

    fun contact(name: String, videoId: Long = -1L): ContactEntity {
        val c = ContactEntity()
        c.name = name
        c.videoCallLibraryId = videoId
        // Blocks on the insert so the returned contact carries its generated id; videoId defaults
        // to -1.
        c.id = AppDatabase.io.submit(Callable { AppDatabase.db(app).contactsDao().insert(c) }).get()
        return c
    }

    /**
     * Re-reads the contact from the database, so checks see what the chat saved rather than the
     * test's own copy.
     */
    fun stored(c: ContactEntity): ContactEntity = AppDatabase.getContactById(app, c.id).await()!!

    /** The chat, past its one-off tutorials and watermark notice. */
    fun chat(c: ContactEntity): ConversationActivity = ChatKit.open(c)

    /** Opens the chat's info menu and taps the item. */
    fun option(chat: Activity, id: Int) {
        chat.findViewById<View>(R.id.ibInfo).performClick()
        // The menu shows as a popup window. Its first ListView is found by type, and the item is
        // chosen by menu id rather than position.
        val list = viewIn(shadowOf(app).latestPopupWindow.contentView, ListView::class.java)!!
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
        settle()
    }

    /**
     * Depth-first search returning the first view of class cls at or below v, or null when there
     * is none.
     */
    fun <T : View> viewIn(v: View, cls: Class<T>): T? = if (cls.isInstance(v)) cls.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { viewIn(g.getChildAt(it), cls) } }

    fun say(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.etMessage).setText(text)
        chat.findViewById<View>(R.id.ivThumbsUp).performClick()
        settle()
    }

    /**
     * Texts of the stored messages in one direction, in stored order; an empty list means none
     * remain.
     */
    fun texts(c: ContactEntity, direction: MessageDirection): List<String?> =
        AppDatabase.getConversations(c.id, app).await()!!.filter { it.direction == direction }.map { it.text }

    fun pressDialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        settle()
    }

    /** The activity the last one started, checked by class and then run. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        // Fails before building anything when the started activity is not of the expected class.
        assertEquals(cls.name, intent.component?.className)
        val next = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
        return next
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatOptionsTest {

    @Test
    fun chatInfoMenuOptions() {
        freshDatabase()
        val contact = CallsKit.contact("Anna")
        val chat = CallsKit.chat(contact)
        CallsKit.say(chat, "hello")
        val rv = chat.findViewById<RecyclerView>(R.id.rvConversation)

        // Theme sheet: a gradient theme adds the gradient decoration, a solid one recolours header and bubbles.
        CallsKit.option(chat, R.id.optColor)
        // The colour option expands the bottom sheet that holds the theme list.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(chat.findViewById<NestedScrollView>(R.id.colorPickerView)).state)
        val themes = chat.findViewById<RecyclerView>(R.id.rvConversationTheme)
        // Theme position 0 is a gradient: the saved theme value becomes 1 and the list gets a
        // RoundCornerDecoration as its first decoration.
        themes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        assertEquals(1, AppPreferences.getInstance().getThemeColor())
        assertTrue(rv.getItemDecorationAt(0) is RoundCornerDecoration)
        // Position 6 is a solid colour. Its colour resource is saved both as the app theme and on
        // the contact, and the list's decoration is removed.
        themes.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        settle()
        assertEquals(R.color.conversation_color_2, AppPreferences.getInstance().getThemeColor())
        assertEquals(R.color.conversation_color_2, CallsKit.stored(contact).color)
        assertEquals(0, rv.itemDecorationCount)
        val colour = ContextCompat.getColor(chat, R.color.conversation_color_2)
        // The header call icon is tinted with SRC_IN, and the bubble at position 1 is filled with
        // the same colour.
        assertEquals(PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN), chat.findViewById<ImageView>(R.id.ibCall).colorFilter)
        val bubble = (rv.findViewHolderForAdapterPosition(1) as ConversationAdapter.AudioConversationHolder).messageText!!
        assertEquals(colour, (bubble.background as GradientDrawable).color!!.defaultColor)

        // Read receipt, real mode, delete all.
        CallsKit.option(chat, R.id.optSeen)
        assertEquals(ContactEntity.ReadReceiptState.SEEN, CallsKit.stored(contact).readReceiptState)
        CallsKit.option(chat, R.id.optRealMode)
        assertEquals(true, AppPreferences.getInstance().isRealMode())
        // Delete all asks first; after the positive button no outgoing texts remain.
        CallsKit.option(chat, R.id.optDeleteAll)
        CallsKit.pressDialog()
        assertEquals(listOf<String?>(), CallsKit.texts(contact, MessageDirection.OUTGOING))

        // Edit contact.
        CallsKit.option(chat, R.id.optEditContact)
        // Edit contact starts AddContactActivity with the contact, matched here by id.
        val edit = shadowOf(chat).nextStartedActivity
        assertEquals(AddContactActivity::class.java.name, edit.component?.className)
        assertEquals(contact.id, edit.getParcelableExtra<ContactEntity>("CONTACT")!!.id)

        // Screenshot, then share screen.
        shadowOf(CallsKit.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The screenshot toast ends with the saved file's path after ": ", and that file must not
        // be empty. Share screen then passes a screenshot path to ShareActivity.
        CallsKit.option(chat, R.id.optTakeSnapshot)
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.startsWith("Screenshot saved: ") && File(toast.substringAfter(": ")).length() > 0)
        CallsKit.option(chat, R.id.optShareScreen)
        val share = CallsKit.follow(chat, ShareActivity::class.java)
        assertTrue(File(share.intent.getStringExtra("SCREENSHOT_PATH")!!).length() > 0)
    }
}
