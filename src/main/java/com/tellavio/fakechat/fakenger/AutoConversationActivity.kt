/*
 * Lets the user manage the replies a contact will send back. Typed text is saved either as a
 * queued reply (spinner position 0) through AutoConversations, or as a triggered reply through
 * AdvancedAutoConversations. fillMessage shapes both kinds as incoming, seen text messages. The
 * queued replies are observed from the database and shown under a fixed header row; a tap opens
 * one in EditConversationActivity and a long press offers to delete it. The hasEntries and
 * triggeredAdded flags together decide the result that updateResult sets.
 */
package com.tellavio.fakechat.fakenger

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.adapters.ConversationAdapter
import com.tellavio.fakechat.fakenger.dialogs.DarkAwareAlertBuilder
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import java.util.Calendar
import java.util.Date

/**
 * Edits the contact's queued auto replies (played in real mode) and adds triggered replies.
 * RESULT_OK when there is something to play.
 */
class AutoConversationActivity : BaseActivity(), View.OnLongClickListener {

    /**
     * Set only once onCreate has found the CONTACT extra; send returns early while it is null.
     */
    private var contact: ContactEntity? = null
    /**
     * Index 0 is always the header row and the queued replies follow from index 1; the adapter
     * shows this same list.
     */
    private val entries = ArrayList<ConversationEntity>()
    private var hasEntries = false
    /**
     * Triggered replies never enter entries, so this flag alone keeps the result OK after one is
     * added during this visit.
     */
    private var triggeredAdded = false
    private lateinit var etMessage: EditText
    private lateinit var etTrigger: EditText
    private lateinit var spTrigger: Spinner

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_auto_conversation)
        val target = intent.getParcelableExtra<ContactEntity>("CONTACT")
        if (target == null) {
            finish()
            return
        }
        contact = target
        etMessage = findViewById(R.id.etMessage)
        etTrigger = findViewById(R.id.etTrigger)
        spTrigger = findViewById(R.id.spTrigger)

        // ConversationAdapter always shows position 0 as the header.
        val header = ConversationEntity()
        header.direction = ConversationEntity.MessageDirection.HEADER
        entries.add(header)
        val adapter = ConversationAdapter(this, entries, target, null, this, this)
        val rvAutoConversation = findViewById<RecyclerView>(R.id.rvAutoConversation)
        rvAutoConversation.layoutManager = LinearLayoutManager(this)
        rvAutoConversation.adapter = adapter

        findViewById<View>(R.id.ivSend).setOnClickListener(this)
        val cbRepeat = findViewById<CheckBox>(R.id.cbRepeat)
        cbRepeat.isChecked = AppPreferences.getInstance().isRepeatAutoConversation()
        cbRepeat.setOnCheckedChangeListener { _, checked -> AppPreferences.getInstance().setRepeatAutoConversation(checked) }

        AppDatabase.AutoConversations.getAll(target.id, applicationContext).observe(this, Observer<List<AutoConversationEntity>> { list ->
            entries.subList(1, entries.size).clear()
            list?.let { entries.addAll(it) }
            adapter.notifyDataSetChanged()
            // True only when at least one queued reply follows the header, e.g. size 3 means two
            // replies.
            hasEntries = entries.size > 1
            updateResult()
        })
    }

    private fun updateResult() {
        setResult(if (hasEntries || triggeredAdded) RESULT_OK else RESULT_CANCELED)
    }

    private fun send() {
        val target = contact ?: return
        val text = etMessage.text.toString()
        if (TextUtils.isEmpty(text)) return
        val trigger = spTrigger.selectedItemPosition
        // Position 0, or -1 when nothing is selected, saves a queued reply.
        if (trigger <= 0) {
            val entity = AutoConversationEntity()
            fillMessage(entity, target, text)
            AppDatabase.AutoConversations.saveAutoConversations(applicationContext, arrayListOf(entity))
        } else {
            val entity = AdvancedAutoConversationEntity()
            fillMessage(entity, target, text)
            // Spinner positions 1 to 5 map to indices 0 to 4, e.g. position 2 gives TIME.
            val triggerType = TRIGGER_TYPES[trigger - 1]
            entity.triggerType = triggerType
            if (triggerType == AdvancedAutoConversationEntity.TriggerType.TEXT) {
                entity.triggerText = etTrigger.text.toString()
            }
            if (triggerType == AdvancedAutoConversationEntity.TriggerType.TIME) {
                // etTrigger holds the minutes from now
                val minutes = etTrigger.text.toString().trim().toLongOrNull() ?: 0L
                // Stored as a moment in seconds: 15 gives the current seconds plus 900, and blank
                // or non-numeric input counts as 0, meaning now.
                entity.triggerTime = ClickUtils.getCurrentSeconds(Calendar.getInstance()) + minutes * 60
            }
            // Triggered replies always get these fixed values; the screen has no field for them.
            entity.typingDuration = 2
            entity.replyDelay = 1
            AppDatabase.AdvancedAutoConversations.insert(applicationContext, entity)
            triggeredAdded = true
            updateResult()
        }
        // Runs after either kind of save; the trigger field keeps its text for the next reply.
        etMessage.setText("")
    }

    private fun fillMessage(entity: ConversationEntity, target: ContactEntity, text: String) {
        entity.contactId = target.id
        entity.type = ConversationEntity.MessageType.TEXT
        entity.direction = ConversationEntity.MessageDirection.INCOMING
        entity.text = text
        entity.createdAt = Date()
        entity.deliveryStatus = ConversationEntity.DeliveryStatus.SEEN
    }

    override fun onClick(view: View?) {
        if (view == null) return
        when (view.id) {
            R.id.ivSend -> send()
            R.id.rlRoot -> {
                // Only a row tagged with a queued reply opens the editor; the header or an
                // untagged view is ignored.
                val entity = view.getTag(R.id.conversation) as? AutoConversationEntity ?: return
                val intent = Intent(this, EditConversationActivity::class.java)
                intent.putExtra("CONVERSATION_ID", entity.id)
                intent.putExtra("IS_AUTO_CONVERSATION", true)
                intent.putExtra("CONTACT", contact)
                startActivity(intent)
            }
        }
    }

    override fun onLongClick(view: View?): Boolean {
        // A null view or a row not tagged with a queued reply is not consumed, so returning false
        // lets the default handling continue.
        val entity = view?.getTag(R.id.conversation) as? AutoConversationEntity ?: return false
        val builder = DarkAwareAlertBuilder(this)
        builder.setMessage(R.string.are_you_sure)
        // Deletion runs only on the positive button; Cancel just closes the dialog.
        builder.setPositiveButton(R.string.delete) { _, _ ->
            AppDatabase.AutoConversations.delete(applicationContext, entity.id)
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
        return true
    }

    companion object {
        // spTrigger entries 1-5; entry 0 is a queued (next) reply
        private val TRIGGER_TYPES = arrayOf(
            AdvancedAutoConversationEntity.TriggerType.TEXT,
            AdvancedAutoConversationEntity.TriggerType.TIME,
            AdvancedAutoConversationEntity.TriggerType.IMAGE,
            AdvancedAutoConversationEntity.TriggerType.VIDEO,
            AdvancedAutoConversationEntity.TriggerType.AUDIO
        )
    }
}
