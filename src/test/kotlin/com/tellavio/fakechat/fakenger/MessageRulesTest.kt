/*
 * Each test empties the database, makes a contact with ChatKit and opens its ConversationActivity.
 * It then compares the isGroupedWithPrevious flags and texts read back from Room with the
 * visibility of the avatar, name, seen and delivered views in the drawn rows. Row indexes count
 * the header as 0, so the first message is row 1. Delays run on Robolectric's paused main looper
 * and move forward with idleFor or settle().
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.DeliveryStatus
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Grouping, read state, last-message, delete and mic rules of the chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
class MessageRulesTest {
    private val app get() = ChatKit.app

    private fun visibility(chat: ConversationActivity, row: Int, id: Int) = ChatKit.row(chat, row).findViewById<View>(id).visibility

    /**
     * Grouping traced: a, after the header, is false; b, after a, is true; the Later divider is
     * false; c, after the divider, is false; d, switching to incoming, is false; e, after d, is
     * true. Only e, the last of the incoming run, shows the avatar, and d's is INVISIBLE, so it
     * keeps its space.
     */
    @Test
    fun directionChangeAndDateDividerBreakRunsAndOnlyARunsLastIncomingShowsAvatar() {
        freshDatabase()
        val ann = ChatKit.contact("Ann")
        val chat = ChatKit.open(ann)
        ChatKit.send(chat, "a")
        ChatKit.send(chat, "b")
        chat.findViewById<View>(R.id.ibInfo).performClick()
        ChatKit.popup(R.id.optAddDivider)
        ChatKit.editText(chat, "Later")
        ChatKit.send(chat, "c")
        ChatKit.send(chat, "d", R.id.rlIncoming)
        ChatKit.send(chat, "e", R.id.rlIncoming)

        val rows = ChatKit.stored(ann)
        assertEquals(listOf(null, "a", "b", "Later", "c", "d", "e"), rows.map { if (it.direction == MessageDirection.HEADER) null else it.text })
        assertEquals(listOf(false, false, true, false, false, false, true), rows.map { it.isGroupedWithPrevious })
        assertEquals(View.INVISIBLE, visibility(chat, 5, R.id.civProfilePic))
        assertEquals(View.VISIBLE, visibility(chat, 6, R.id.civProfilePic))
    }

    /**
     * Bob is item 0 and Cy is item 1, in insertGroup order. x from Bob and y from Cy each start a
     * run, and only z, from Cy again, joins y's run. So the name shows above x and y and is GONE
     * above z.
     */
    @Test
    fun groupMessagesRunOnlyWithTheSameSenderWhoseNameShowsOnce() {
        freshDatabase()
        val team = ChatKit.contact("Team", group = true)
        AppDatabase.insertGroup(app, team, listOf("Bob", "Cy").map { n -> GroupMemberEntity().apply { name = n } })
        settle()
        val chat = ChatKit.open(team)
        for ((text, member) in listOf("x" to 0, "y" to 1, "z" to 1)) {
            ChatKit.send(chat, text, R.id.rlIncoming)
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, member, 0)
            settle()
        }
        assertEquals(listOf(false, false, false, true), ChatKit.stored(team).map { it.isGroupedWithPrevious })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (1..3).map { visibility(chat, it, R.id.tvGroupMemberName) })
        assertEquals("Cy", ChatKit.row(chat, 2).findViewById<TextView>(R.id.tvGroupMemberName).text.toString())
    }

    /**
     * With real mode on and a stored auto reply, sending hi brings a typing bubble and then the
     * reply. The bubble is row 2 but is never stored, and the incoming reply is not grouped with
     * the outgoing hi that came before the bubble.
     */
    @Test
    fun replyAfterTheTypingBubbleIsGroupedAgainstTheMessageBeforeIt() {
        freshDatabase()
        AppPreferences.getInstance().setRealMode(true)
        val ann = ChatKit.contact("Ann")
        AppDatabase.AutoConversations.saveAutoConversations(app, listOf(AutoConversationEntity().apply {
            contactId = ann.id; text = "ok"; direction = MessageDirection.INCOMING
        }))
        val chat = ChatKit.open(ann)
        ChatKit.send(chat, "hi")
        // idleFor moves the paused main looper's clock 2 s ahead and runs what was posted for that
        // span: by then the bubble is up, but the reply is not yet stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(app.getString(R.string.three_bullets), ChatKit.row(chat, 2).findViewById<TextView>(R.id.tvMessage).text.toString())
        assertEquals(2, ChatKit.stored(ann).size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settle()
        val reply = ChatKit.stored(ann).last()
        assertEquals("ok", reply.text)
        assertFalse(reply.isGroupedWithPrevious)
    }

    /**
     * The rows go straight into Room: header, a seen, b delivered, c seen. The seen avatar is
     * drawn only on c, the last row, even though a is SEEN too, and the delivered mark shows only
     * on b. Once incoming d is the last row, c's avatar turns INVISIBLE.
     */
    @Test
    fun seenAvatarShowsOnlyOnTheLastRowWhenOutgoingAndSeen() {
        freshDatabase()
        val ann = ChatKit.contact("Ann")
        fun put(text: String?, direction: MessageDirection, status: DeliveryStatus, time: Long) =
            AppDatabase.insertConversation(app, ConversationEntity().apply {
                contactId = ann.id; this.text = text; this.direction = direction; deliveryStatus = status; createdAt = Date(time)
            })
        put(null, MessageDirection.HEADER, DeliveryStatus.SEEN, 1)
        put("a", MessageDirection.OUTGOING, DeliveryStatus.SEEN, 2)
        put("b", MessageDirection.OUTGOING, DeliveryStatus.DELIVERED, 3)
        put("c", MessageDirection.OUTGOING, DeliveryStatus.SEEN, 4)
        val chat = ChatKit.open(ann)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), (1..3).map { visibility(chat, it, R.id.civSeenProfilePic) })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (1..3).map { visibility(chat, it, R.id.ivSentDelivered) })

        ChatKit.send(chat, "d", R.id.rlIncoming)
        assertEquals(View.INVISIBLE, visibility(chat, 3, R.id.civSeenProfilePic))
    }

    /**
     * Home lists the most recently updated contact first. Ann sending first, then Bob being
     * touched, then Ann sending second gives Ann, Bob. Deleting second (row 2) moves Ann's
     * lastUpdated back to the createdAt of first, which puts her behind Bob.
     */
    @Test
    fun deletingTheLastMessageMovesTheHomeRowBackToThePreviousOne() {
        freshDatabase()
        val ann = ChatKit.contact("Ann")
        val chat = ChatKit.open(ann)
        ChatKit.send(chat, "first")
        // The sleeps keep the three timestamps in different milliseconds, so the order cannot tie.
        Thread.sleep(20)
        ChatKit.contact("Bob").apply { lastUpdated = System.currentTimeMillis(); AppDatabase.updateContact(app, this) }
        Thread.sleep(20)
        ChatKit.send(chat, "second")
        val home = { AppDatabase.getConversationItems(app).await()!! }
        assertEquals(listOf("Ann", "Bob"), home().map { it.contact!!.name })

        ChatKit.row(chat, 2).performLongClick()
        ChatKit.popup(R.id.optDeleteConversation)
        ChatKit.press()
        assertEquals(listOf("Bob", "Ann"), home().map { it.contact!!.name })
        assertEquals("first", home()[1].text)
        assertEquals(ChatKit.stored(ann)[1].createdAt!!.time, home()[1].contact!!.lastUpdated)
    }

    /**
     * Row 2 (b) is deleted through the editor's delete button and its confirmation, and row 1 (a)
     * by saving it with empty text; only the header survives.
     */
    @Test
    fun editorDeletesOnConfirmedDeleteAndOnEmptiedText() {
        freshDatabase()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val ann = ChatKit.contact("Ann")
        val chat = ChatKit.open(ann)
        ChatKit.send(chat, "a")
        ChatKit.send(chat, "b")
        ChatKit.edit(chat, 2) {
            it.findViewById<View>(R.id.ibDelete).performClick()
            ChatKit.press()
        }
        ChatKit.edit(chat, 1) {
            it.findViewById<EditText>(R.id.etMessage).setText("")
            it.findViewById<View>(R.id.ibSave).performClick()
        }
        assertEquals(listOf(MessageDirection.HEADER), ChatKit.stored(ann).map { it.direction })
    }

    /**
     * Without RECORD_AUDIO, the first press only requests the permission, with code 5014, and the
     * visualizer stays hidden. Once the permission is granted, a down and an up at the same event
     * time make a zero-length press that opens no dialog and stores nothing beyond the header.
     */
    @Test
    fun micAsksForItsPermissionAndATapTooShortSendsNothing() {
        freshDatabase()
        val ann = ChatKit.contact("Ann")
        val chat = ChatKit.open(ann)
        val mic = chat.findViewById<View>(R.id.rlMic)
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(5014, shadowOf(chat).lastRequestedPermission.requestCode)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.rlAudioVisualizerContainer).visibility)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        settle()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(1, ChatKit.stored(ann).size)
    }
}
