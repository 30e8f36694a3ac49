/*
 * Robolectric tests of auto-replies. Replies are entered on AutoConversationActivity and real mode
 * is switched on. Own messages in ConversationActivity are then answered once fake main-looper
 * time is advanced. Helpers fill in the reply form and read back the incoming texts stored for the
 * contact and the type of the last visible chat row. Each test starts from freshDatabase, so
 * stored replies and messages do not carry over between tests.
 */
package com.tellavio.fakechat.fakenger

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection.INCOMING
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoConversationTest {

    private fun later(ms: Long) {
        // Moves the main looper's fake clock forward by ms, running any messages that fall due,
        // and then calls settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    private fun replies(contact: ContactEntity) = CallsKit.texts(contact, INCOMING)

    private fun lastRowType(chat: ConversationActivity): MessageType? {
        val rv = chat.findViewById<RecyclerView>(R.id.rvConversation)
        // Only a bound row has a view holder; if the last row is not laid out, or its tag is not a
        // ConversationEntity, the result is null.
        val row = rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)?.itemView
        return (row?.getTag(R.id.conversation) as? ConversationEntity)?.type
    }

    /** Adds a reply on the auto-conversation screen; trigger 0 queues it, 1 is text, 2 is minutes from now. */
    private fun addReply(screen: AutoConversationActivity, text: String, trigger: Int = 0, triggerValue: String = "") {
        screen.findViewById<Spinner>(R.id.spTrigger).setSelection(trigger)
        screen.findViewById<EditText>(R.id.etTrigger).setText(triggerValue)
        screen.findViewById<EditText>(R.id.etMessage).setText(text)
        screen.findViewById<View>(R.id.ivSend).performClick()
        settle()
    }

    private fun screenFor(contact: ContactEntity): AutoConversationActivity =
        Robolectric.buildActivity(AutoConversationActivity::class.java,
            android.content.Intent(CallsKit.app, AutoConversationActivity::class.java).putExtra("CONTACT", contact)).setup().get()

    @Test
    fun queuedRepliesFollowOwnMessagesInRealMode() {
        freshDatabase()
        val contact = CallsKit.contact("Anna")
        val chat = CallsKit.chat(contact)
        CallsKit.option(chat, R.id.optAutoConversation)
        // The request is peeked before following, so the same request intent can be answered when
        // the screen's result is sent back.
        val request = shadowOf(chat).peekNextStartedActivityForResult()
        val screen = CallsKit.follow(chat, AutoConversationActivity::class.java)
        addReply(screen, "first reply")
        addReply(screen, "second reply")
        assertEquals(3, screen.findViewById<RecyclerView>(R.id.rvAutoConversation).adapter!!.itemCount)

        // Back in the chat, the offer of real mode is accepted.
        shadowOf(chat).receiveResult(request.intent, shadowOf(screen).resultCode, null)
        CallsKit.pressDialog()
        assertEquals(true, AppPreferences.getInstance().isRealMode())

        // Each own message: a typing bubble after 2 s, then the next queued reply.
        CallsKit.say(chat, "hi")
        later(2000)
        assertEquals(MessageType.TYPING, lastRowType(chat))
        assertEquals(listOf<String?>(), replies(contact))
        later(2000)
        assertEquals(listOf<String?>("first reply"), replies(contact))
        // The second own message takes the second queued reply, in the order the replies were
        // added.
        CallsKit.say(chat, "and then?")
        later(4000)
        assertEquals(listOf<String?>("first reply", "second reply"), replies(contact))
        // Both queued replies were used, so none remain stored for the contact.
        assertEquals(0, AppDatabase.AutoConversations.getAll(contact.id, CallsKit.app).await()!!.size)
    }

    @Test
    fun textTriggeredReplyMatchesWholeTextIgnoringCase() {
        freshDatabase()
        val contact = CallsKit.contact("Anna")
        addReply(screenFor(contact), "Hi there!", 1, "Good morning")
        AppPreferences.getInstance().setRealMode(true)
        val chat = CallsKit.chat(contact)

        CallsKit.say(chat, "Good morning to you")
        // A longer text that contains the trigger words gets no reply even after 10 s, because the
        // whole text must match.
        later(10000)
        assertEquals(listOf<String?>(), replies(contact))
        CallsKit.say(chat, "GOOD MORNING")
        later(1000)
        assertEquals(MessageType.TYPING, lastRowType(chat))
        later(3000)
        assertEquals(listOf<String?>("Hi there!"), replies(contact))
    }

    @Test
    fun timeTriggeredReplySchedulesTheSoonest() {
        freshDatabase()
        val contact = CallsKit.contact("Anna")
        val screen = screenFor(contact)
        // The replies are entered out of order, at 3, 1 and 2 minutes ahead, so the test passes
        // only if the soonest is picked.
        addReply(screen, "in three minutes", 2, "3")
        addReply(screen, "in one minute", 2, "1")
        addReply(screen, "in two minutes", 2, "2")
        AppPreferences.getInstance().setRealMode(true)
        val chat = CallsKit.chat(contact)

        // 55 s falls before the first minute, and 65 s falls past it but short of two, so exactly
        // one reply shows.
        later(55000)
        assertEquals(listOf<String?>(), replies(contact))
        later(10000)
        assertEquals(listOf<String?>("in one minute"), replies(contact))
    }
}
