/*
 * Runs one chat screen for a single contact or group, where the user adds each message and decides
 * which side sent it, or lets stored replies answer in real mode. Messages are built as
 * ConversationEntity rows and passed to sendMessageEntity and insertMessage, which write them
 * through AppDatabase. A LiveData observer then refills the shared conversations list that the
 * adapter draws. In real mode, outgoing messages arm two reply chains on Handlers: queuedMessages
 * is sent one row at a time with a typing bubble first, and triggeredAutoEntities is moved into
 * advancedAutoEntities when its trigger time or matching message arrives. onCreate needs a contact
 * and finishes without one; group chats build the adapter only after the member list first
 * arrives, so every row can find its sender.
 */
package com.tellavio.fakechat.fakenger

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.collection.LongSparseArray
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.tellavio.apprate.AppRate
import com.tellavio.fakechat.fakenger.adapters.ConversationAdapter
import com.tellavio.fakechat.fakenger.adapters.ThemeListAdapter
import com.tellavio.fakechat.fakenger.dialogs.BaseDialog
import com.tellavio.fakechat.fakenger.dialogs.CallReceiveDialog
import com.tellavio.fakechat.fakenger.dialogs.ConversationActionDialog
import com.tellavio.fakechat.fakenger.dialogs.ConversationEditDialog
import com.tellavio.fakechat.fakenger.dialogs.DarkAwareAlertBuilder
import com.tellavio.fakechat.fakenger.dialogs.EditTextDialog
import com.tellavio.fakechat.fakenger.dialogs.VideoLibraryDialog
import com.tellavio.fakechat.fakenger.events.ConversationChangeNotifier
import com.tellavio.fakechat.fakenger.managers.AnalyticsTracker
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.PermissionManager
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.managers.ShowcaseHelper
import com.tellavio.fakechat.fakenger.models.ConversationTheme
import com.tellavio.fakechat.fakenger.models.MediaRequest
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.AdvancedAutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utils.AudioRecorder
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import com.tellavio.fakechat.fakenger.utils.DensityConverter
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.ShareUtils
import com.tellavio.fakechat.fakenger.utils.ThemeRegistry
import com.tellavio.fakechat.fakenger.utils.WrapContentGridLayoutManager
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.RoundCornerDecoration
import com.tellavio.fakechat.fakenger.views.audio_visualizer.VisualizerView
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.UUID

/**
 * The activity is itself the listener for clicks, long clicks, the mic touch, the showcase
 * callbacks and every dialog it opens, so all of those results come back through the override
 * methods below. Dialogs tell their callers apart by request codes: 1 for the edit and text
 * dialogs, and videoLibraryDialogRequestCode for the video library.
 */
class ConversationActivity : BaseActivity(), View.OnClickListener, View.OnLongClickListener, ConversationEditDialog.Listener, Observer, ShowcaseHelper.ShowcaseListener, EditTextDialog.EditResultListener, ConversationActionDialog.Listener, VideoLibraryDialog.Listener, View.OnTouchListener, CallReceiveDialog.CallScheduledListener {

    /**
     * Required for the whole screen: onCreate finishes when the intent has no CONTACT extra. A
     * RESULT_OK from the contact editor (6005) replaces it. Theme picks, read-receipt choices and
     * the video selection change it in place and then write it back with
     * AppDatabase.updateContact.
     */
    private var contact: ContactEntity? = null
    /**
     * Rows shown by the adapter. setupChat hands this same instance to ConversationAdapter, and
     * the database observer then uses clear and addAll instead of assigning a new list, so the
     * adapter keeps seeing the current rows. It may start filled from the intent's CONVERSATION
     * extra.
     */
    private var conversations: MutableList<ConversationEntity>? = null
    private var adapter: ConversationAdapter? = null
    private lateinit var themeBottomSheetBehavior: BottomSheetBehavior<NestedScrollView>
    /**
     * Group members keyed by member id, built only in observeGroupMembers, so it stays null for
     * one-to-one chats. The same instance goes to the adapter and is read in openEditConversation
     * to attach the sender of an incoming group message.
     */
    private var groupMembers: LongSparseArray<GroupMemberEntity>? = null
    /**
     * True until the conversation tutorial is marked shown. showReceiveShowcase and
     * showEditDateShowcase store the flag, and showReceiveShowcase also clears this field.
     */
    private var showTutorial: Boolean = false
    private var showAutoConversationTutorial: Boolean = false
    /**
     * Copied from AppPreferences in onCreate and kept in step by promptRealMode and the
     * optRealMode menu item. When it is on, messages go out as OUTGOING without asking who sent
     * them, and the auto-reply chains are allowed to run.
     */
    private var isRealMode: Boolean = false
    /**
     * Set by an edit result (6011) or onConversationUpdated. setupChat's observer reads it.
     */
    private var needsLastMessageUpdate: Boolean = false
    /**
     * Set by sendMessageEntity before each insert. scrollToLast uses it to pick a one-row insert
     * animation over a full refresh, then clears it.
     */
    private var hasNewMessage: Boolean = false
    /**
     * Raised by sendAutoReply right before it deletes an advanced row. The time-triggered observer
     * then skips one emission instead of clearing and rebuilding both lists.
     */
    private var isSendingAuto: Boolean = false
    /**
     * Position in queuedMessages of the next queued reply. getSelectedMessage resets it to 0
     * whenever it is out of range, which makes the queue wrap around.
     */
    private var selectedIndex: Int = 0
    private var selectedVideo: VideoCallLibraryEntity? = null
    private var audioRecorder: AudioRecorder? = null
    private var sendHandler: Handler? = null
    private var typingHandler: Handler? = null
    /**
     * When true, the next database reload scrolls to the bottom, and the observer then sets it
     * back to false. Sending paths set it to true again.
     */
    private var canAutoScroll: Boolean = true
    /**
     * The RoundCornerDecoration that updateHeader attached last, kept so it can be removed before
     * a new one is added.
     */
    private var itemDecoration: RoundCornerDecoration? = null
    /**
     * Queued replies built from AutoConversationEntity rows. The observer in
     * observeAutoConversations rebuilds it on each emission, and every read and write here happens
     * inside synchronized(queuedMessages).
     */
    private val queuedMessages = ArrayList<ConversationEntity>()
    /**
     * Each entry is the size of conversations at the moment an outgoing message was sent, which is
     * the position that row takes when it is appended.
     */
    private val outgoingIndexes = ArrayList<Int>()

    /**
     * Sends the queued reply at selectedIndex, then moves selectedIndex forward. A row that is
     * deleted after use first lowers the index, so the net change is zero. When the observer drops
     * the deleted row, the next row slides into the same index.
     */
    private val sendQueuedTask: Runnable = object : Runnable {
        override fun run() {
            synchronized(queuedMessages) {
                try {
                    if (queuedMessages.size > 0) {
                        val selected = getSelectedMessage()
                        if (selected != null) {
                            when (selected.getType()) {
                                ConversationEntity.MessageType.TEXT -> {
                                    // Text replies are removed only when the repeat preference is
                                    // exactly false; otherwise the row stays and can be sent
                                    // again. Example: with repeat on and three rows, the index
                                    // goes 0, 1, 2, and then 3 wraps to 0 in getSelectedMessage.
                                    if (AppPreferences.getInstance().isRepeatAutoConversation() == false) {
                                        AppDatabase.AutoConversations.delete(applicationContext, selected.getSourceId())
                                        selectedIndex--
                                    }
                                }

                                // Media replies are always deleted after one use, whatever the
                                // repeat preference says.
                                ConversationEntity.MessageType.VIDEO, ConversationEntity.MessageType.IMAGE, ConversationEntity.MessageType.AUDIO, ConversationEntity.MessageType.MUSIC -> {
                                    AppDatabase.AutoConversations.delete(applicationContext, selected.getSourceId())
                                    selectedIndex--
                                }

                                else -> {}
                            }
                            // The reply is stamped with the current time and grouped against the
                            // last row. It is sent with isAuto true, so sendMessageEntity does not
                            // call scheduleQueuedSend again and the chain does not re-arm itself.
                            selected.setCreatedAt(Date(System.currentTimeMillis()))
                            updateMessageFlags(selected)
                            sendMessageEntity(selected, true)
                            selectedIndex++
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns the queued row at selectedIndex, setting the index to 0 first when it is negative or
     * past the end. On an empty queue, indexing still throws; the exception is caught and null
     * comes back.
     */
    private fun getSelectedMessage(): ConversationEntity? {
        return synchronized(queuedMessages) {
            try {
                if (selectedIndex < 0 || selectedIndex >= queuedMessages.size) {
                    selectedIndex = 0
                }
                queuedMessages[selectedIndex]
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Second step of a queued reply. If the next queued row is text, it adds a typing row to the
     * local list only (not to the database), so the next reload from getConversations replaces it.
     * It then arms sendQueuedTask. A null conversations list ends it without scheduling anything.
     */
    private val typingTask: Runnable = object : Runnable {
        override fun run() {
            val c: MutableList<ConversationEntity> = conversations ?: return
            try {
                val typingEntity = createTypingEntity(false)
                // The typing row is added only when the list is not empty and does not already end
                // with a typing row, so repeated runs never stack two bubbles.
                if (typingEntity != null && c.size > 0 && c[c.size - 1].getType() != ConversationEntity.MessageType.TYPING) {
                    c.add(typingEntity)
                    adapter?.notifyItemInserted(c.size - 1)
                    findViewById<RecyclerView>(R.id.rvConversation).scrollToPosition(c.size - 1)
                }
                scheduleNextQueuedMessage()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Replies waiting for their trigger. Both scheduleTriggeredEntity and moveTriggeredTask read
     * from the end, so the last row added is handled first.
     */
    private val triggeredAutoEntities = ArrayList<AdvancedAutoConversationEntity>()
    /**
     * Replies whose trigger has fired and that are waiting out their typing delay.
     * sendNextAutoMessage takes them from the front.
     */
    private val advancedAutoEntities = ArrayList<AdvancedAutoConversationEntity>()
    /**
     * Created with no argument while the activity is constructed, so it runs its callbacks on the
     * main thread. Only onDestroy clears it.
     */
    private val autoHandler = Handler()

    /**
     * Runs when a triggered reply's time and reply delay have passed. It moves the last triggered
     * row into advancedAutoEntities and calls scheduleAutoMessage, which shows typing and arms
     * sendAutoTask.
     */
    private val moveTriggeredTask: Runnable = object : Runnable {
        override fun run() {
            synchronized(triggeredAutoEntities) {
                if (triggeredAutoEntities.size > 0) {
                    val lastEntity = triggeredAutoEntities.removeAt(triggeredAutoEntities.size - 1)
                    synchronized(advancedAutoEntities) {
                        advancedAutoEntities.add(lastEntity)
                    }
                    scheduleAutoMessage()
                }
            }
        }
    }

    private val sendAutoTask: Runnable = object : Runnable {
        override fun run() {
            sendNextAutoMessage()
        }
    }

    /**
     * Wires the chat list, the 4-column theme grid, the theme bottom sheet, the input watcher and
     * all click targets. It must run before updateHeader, because themeBottomSheetBehavior is
     * lateinit and the views it sets up are used right after.
     */
    private fun setupViews() {
        val layoutManager = WrapContentLinearLayoutManager(this)
        // stackFromEnd anchors the rows at the bottom, so a short chat sits next to the input bar
        // like a messenger.
        layoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.rvConversation).layoutManager = layoutManager

        val themeLayoutManager = WrapContentGridLayoutManager(this, 4)
        findViewById<RecyclerView>(R.id.rvConversationTheme).layoutManager = themeLayoutManager
        findViewById<RecyclerView>(R.id.rvConversationTheme).adapter = ThemeListAdapter(ThemeRegistry.themeList, this)

        val sheetView = findViewById<NestedScrollView>(R.id.colorPickerView)
        themeBottomSheetBehavior = BottomSheetBehavior.from(sheetView)

        // Swaps the input bar between two layouts. With text, the media buttons are hidden and the
        // send icon shows. Empty, they come back with the thumbs-up icon. Which of rlIncoming and
        // rlAdd appears depends on real mode.
        findViewById<EditText>(R.id.etMessage).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(charSequence)) {
                    findViewById<RelativeLayout>(R.id.rlCamera).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rlMedia).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rlMic).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivThumbsUp).setImageResource(R.drawable.ic_send_black_24dp)
                    findViewById<EditText>(R.id.etMessage).hint = getString(R.string.type_your_message)

                    // Outside real mode, typing reveals rlIncoming so the same text can be added
                    // as an incoming message. In real mode only rlAdd is offered.
                    if (!isRealMode) {
                        findViewById<RelativeLayout>(R.id.rlIncoming).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.rlAdd).visibility = View.GONE
                        if (showTutorial) {
                            showReceiveShowcase(findViewById<RelativeLayout>(R.id.rlIncoming), 400L)
                        }
                    } else {
                        findViewById<RelativeLayout>(R.id.rlIncoming).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.rlAdd).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<EditText>(R.id.etMessage).hint = getString(R.string.aa)
                    findViewById<RelativeLayout>(R.id.rlCamera).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rlMedia).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rlMic).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rlIncoming).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rlAdd).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.ivThumbsUp).setImageResource(R.drawable.thumbs_up_icon)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable) {}
        })

        findViewById<RelativeLayout>(R.id.rlIncoming).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibCall).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibInfo).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlAdd).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlCamera).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlMedia).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlSendButtonContainer).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivThumbsUp).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.civProfilePic).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlGroupProfilePicContainer).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlNameContainer).setOnClickListener(this)
        findViewById<ImageView>(R.id.ibVideo).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivThemeSheetClose).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlMic).setOnTouchListener(this)

        // The layout params are reused when present and cast to RelativeLayout.LayoutParams, so
        // the visualizer has to sit inside a RelativeLayout.
        val visualizerLayoutParams = if (findViewById<VisualizerView>(R.id.audioVisualizer).layoutParams != null)
            findViewById<VisualizerView>(R.id.audioVisualizer).layoutParams as RelativeLayout.LayoutParams
        else
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        // The size is taken from the screen: 20% of its width by 5% of its height. For example,
        // 1080 by 1920 pixels gives 216 by 96.
        visualizerLayoutParams.width = (ClickUtils.getScreenWidth().toFloat() * 0.2f).toInt()
        visualizerLayoutParams.height = (ClickUtils.getScreenHeight().toFloat() * 0.05f).toInt()
        findViewById<VisualizerView>(R.id.audioVisualizer).layoutParams = visualizerLayoutParams
    }

    /**
     * Watches this contact's time-triggered replies, queried with the current second of the day
     * from ClickUtils. Each emission clears both auto lists, loads the new rows as triggered, and
     * schedules with dropExpired true, so rows whose time has already passed are skipped.
     */
    private fun observeAdvancedAutoEntities() {
        AppDatabase.AdvancedAutoConversations.getTimeTriggered(contact?.getId() ?: 0L, ClickUtils.getCurrentSeconds(Calendar.getInstance()), applicationContext).observe(this, androidx.lifecycle.Observer { list ->
            if (isSendingAuto) {
                isSendingAuto = false
                return@Observer
            }
            synchronized(advancedAutoEntities) {
                advancedAutoEntities.clear()
            }
            synchronized(triggeredAutoEntities) {
                triggeredAutoEntities.clear()
                if (list != null && list.size != 0) {
                    triggeredAutoEntities.addAll(list)
                    scheduleTriggeredEntity(true)
                }
            }
        })
    }

    /**
     * Only in real mode, and only with at least one row in advancedAutoEntities: it shows a typing
     * bubble for the last advanced row when that row is text, then arms sendAutoTask. A null last
     * row moves on to the next triggered row instead.
     */
    private fun scheduleAutoMessage() {
        if (isRealMode) {
            if (advancedAutoEntities.size == 0) {
                return
            }
            val entity: AdvancedAutoConversationEntity? = advancedAutoEntities[advancedAutoEntities.size - 1]
            if (entity != null) {
                // The typing duration is stored in seconds. For example, 3 gives a 3000 ms wait
                // before the reply appears.
                val delay = entity.getTypingDuration() * 1000
                val c = conversations
                if (c != null) {
                    try {
                        val typingEntity = createTypingEntity(true)
                        if (typingEntity != null && c.size > 0 && c[c.size - 1].getType() != ConversationEntity.MessageType.TYPING) {
                            c.add(typingEntity)
                            adapter?.notifyItemInserted(c.size - 1)
                            findViewById<RecyclerView>(R.id.rvConversation).scrollToPosition(c.size - 1)
                        }
                    } catch (ignored: Exception) {
                    }
                }
                postAutoCallback(sendAutoTask, delay)
            } else {
                scheduleTriggeredEntity(false)
            }
        }
    }

    /**
     * Keeps queuedMessages equal to the stored auto-conversation rows for this contact (or -1
     * without one). Each row is wrapped as a new ConversationEntity, so the wrappers are rebuilt
     * on every emission.
     */
    private fun observeAutoConversations() {
        val targetContact = contact
        val contactId = if (targetContact != null) targetContact.getId() else -1L
        AppDatabase.AutoConversations.getAll(contactId, applicationContext).observe(this, androidx.lifecycle.Observer<List<AutoConversationEntity>> { list ->
            synchronized(queuedMessages) {
                queuedMessages.clear()
                if (list != null && !list.isEmpty()) {
                    for (entity in list) {
                        queuedMessages.add(ConversationEntity(entity))
                    }
                }
            }
        })
    }

    /**
     * Opening the auto-conversation screen counts as seeing its tutorial, so the flag is stored
     * first. Without a contact nothing opens.
     */
    private fun openAutoConversation() {
        if (showAutoConversationTutorial) {
            markCheckoutTutorialSeen()
        }
        val targetContact = contact
        if (targetContact != null) {
            ShareUtils.openAutoConversation(this, targetContact)
        }
    }

    /**
     * Adds a FAVOURITE message. In real mode it goes straight out as OUTGOING. Otherwise a
     * one-to-one chat asks "from who", and a group chat opens the member picker, whose answer
     * comes back through onMemberSelected.
     */
    private fun onFavouriteClick() {
        if (!canSendFavourite() && isRealMode) {
            return
        }
        canAutoScroll = true
        // ensureHeaderEntry comes first, so an empty chat gets its date header before the first
        // message.
        ensureHeaderEntry()
        val messageEntity = createDefaultEntity()
        messageEntity.setType(ConversationEntity.MessageType.FAVOURITE)
        messageEntity.setCreatedAt(Date(System.currentTimeMillis()))
        if (contact?.isGroup() == false) {
            messageEntity.setSenderId(-1L)
            if (isRealMode) {
                messageEntity.setDirection(ConversationEntity.MessageDirection.OUTGOING)
                updateMessageFlags(messageEntity)
                sendMessageEntity(messageEntity, false)
            } else {
                showFromWhoDialog(messageEntity)
            }
        } else if (isRealMode) {
            messageEntity.setDirection(ConversationEntity.MessageDirection.OUTGOING)
            updateMessageFlags(messageEntity)
            sendMessageEntity(messageEntity, false)
        } else {
            showSenderPicker(messageEntity)
        }
    }

    /**
     * Confirms, then deletes every conversation row of this contact and the contact's MEDIA
     * directory, which is named after the contact id. The list on screen updates through the
     * getConversations observer.
     */
    private fun showDeleteAllDialog() {
        val builder = DarkAwareAlertBuilder(this)
        builder.setTitle(R.string.delete)
        builder.setMessage(R.string.are_you_sure)
        builder.setPositiveButton(R.string.delete) { _, _ ->
            val targetContact = contact
            if (targetContact != null) {
                AppDatabase.deleteAllConversations(applicationContext, targetContact.getId())
                ImageLoader.deleteDirectory(targetContact.getId().toString(), ImageLoader.Companion.ImageType.MEDIA)
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    /**
     * Called on a 6014 result. It asks only when real mode is off, and turning it on writes the
     * preference and the field together.
     */
    private fun promptRealMode() {
        if (!isRealMode) {
            try {
                val builder = DarkAwareAlertBuilder(this)
                builder.setMessage(R.string.prompt_enable_real_mode)
                builder.setPositiveButton(R.string.yes) { _, _ ->
                    isRealMode = true
                    AppPreferences.getInstance().setRealMode(true)
                }
                builder.setNegativeButton(R.string.no, null)
                builder.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the oldest advanced reply and then schedules the next triggered row. The size check
     * happens outside the lock; the removal itself is locked, and an exception there is caught and
     * printed.
     */
    private fun sendNextAutoMessage() {
        if (advancedAutoEntities.size == 0) {
            return
        }
        try {
            val entity: AdvancedAutoConversationEntity? = synchronized(advancedAutoEntities) {
                advancedAutoEntities.removeAt(0)
            }
            if (entity != null) {
                sendAutoReply(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        scheduleTriggeredEntity(false)
    }

    private fun markCheckoutTutorialSeen() {
        ProFeatures.getInstance().setShown(applicationContext, "TUTORIAL_CHECKOUT_AUTO_CONVERSATION", true)
        showAutoConversationTutorial = false
    }

    /**
     * In real mode with queued replies waiting, it restarts the 2-second delay before typingTask.
     * Each new user message cancels the pending one, so bursts of sends arm only one typing step.
     */
    private fun scheduleQueuedSend() {
        if (isRealMode) {
            if (queuedMessages.size == 0) {
                return
            }
            cancelTypingTask()
            if (typingHandler == null) {
                typingHandler = Handler()
            }
            typingHandler?.postDelayed(typingTask, 2000L)
        }
    }

    /**
     * Arms sendQueuedTask for the row at selectedIndex: 1000 ms for non-text or empty text,
     * otherwise the text length clamped to the 2000 to 6000 range.
     */
    private fun scheduleNextQueuedMessage() {
        if (isRealMode) {
            if (queuedMessages.size == 0) {
                return
            }
            if (sendHandler == null) {
                sendHandler = Handler()
            }
            val selected = getSelectedMessage()
            if (selected != null) {
                // Text replies wait by their length, kept between 2 and 6 seconds
                var delay = 1000L
                if (selected.getType() == ConversationEntity.MessageType.TEXT && !TextUtils.isEmpty(selected.getText())) {
                    val text = selected.getText()
                    // The length is used as milliseconds. For example, 50 characters gives 50,
                    // which is raised to 2000; 7000 characters is cut to 6000.
                    delay = (text?.length ?: 0).toLong()
                    if (delay < 2000) {
                        delay = 2000L
                    } else if (delay > 6000) {
                        delay = 6000L
                    }
                }
                sendHandler?.postDelayed(sendQueuedTask, delay)
            }
        }
    }

    private fun stopPlayback() {
        adapter?.stopPlayback()
    }

    private fun cancelTypingTask() {
        typingHandler?.removeCallbacksAndMessages(null)
    }

    private fun cancelQueuedSend() {
        sendHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Stamps the contact with the current time and saves it, so the contact's last-updated time
     * follows every inserted message.
     */
    private fun updateContactTimestamp() {
        try {
            contact?.setLastUpdated(System.currentTimeMillis())
            contact?.let { AppDatabase.updateContact(applicationContext, it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateLastMessage() {
        AppDatabase.updateLastMessage(applicationContext, conversations, contact, groupMembers)
    }

    /**
     * Creates the adapter over the shared list and starts the database observers. Group chats call
     * it from updateGroupMembers on the first member emission, so groupMembers is already filled
     * when the adapter is built.
     */
    private fun setupChat() {
        if (conversations == null) {
            conversations = ArrayList()
        }

        // conversations was made non-null just above, so the assertion cannot fail here.
        adapter = ConversationAdapter(this, conversations!!, contact, groupMembers, this, this)
        findViewById<RecyclerView?>(R.id.rvConversation)?.adapter = adapter

        // Each emission replaces the rows in place and scrolls only if canAutoScroll is set. Later
        // reloads keep the scroll position until a send path sets the flag again. An empty result
        // gets a fresh header row.
        AppDatabase.getConversations(contact?.getId() ?: -1L, applicationContext).observe(this, androidx.lifecycle.Observer<List<ConversationEntity>> { entities ->
            if (entities != null) {
                conversations?.clear()
                conversations?.addAll(entities)
                scrollToLast(canAutoScroll)
                canAutoScroll = false
            }
            if (conversations?.size == 0) {
                ensureHeaderEntry()
            }
            // The progress overlay is hidden after the first emission, posted so it runs after the
            // current layout pass.
            findViewById<RelativeLayout>(R.id.rlProgress)?.post {
                try {
                    findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.GONE
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // needsLastMessageUpdate is set when an edit returns. The first reload after that
            // saves the last-message summary once.
            if (needsLastMessageUpdate) {
                needsLastMessageUpdate = false
                updateLastMessage()
            }
        })
        // The auto-reply observers start only after the chat exists, so the replies they send have
        // a list and an adapter to land in.
        observeAutoConversations()
        observeAdvancedAutoEntities()
    }

    /**
     * Builds the member map and observes the group's members. Every emission goes through
     * updateGroupMembers, which also decides when the chat is first set up.
     */
    private fun observeGroupMembers() {
        groupMembers = LongSparseArray()
        AppDatabase.GroupMemberDao.getMembersLiveData(applicationContext, contact?.getId() ?: -1L).observe(this, androidx.lifecycle.Observer<List<GroupMemberEntity>> { entities ->
            updateGroupMembers(entities)
        })
    }

    /**
     * Points at the info button, where the auto-reply entry lives, and marks that tutorial as seen
     * right away.
     */
    private fun showAutoReplyShowcase() {
        try {
            ShowcaseHelper.getInstance().showShowcase(this, findViewById<ImageView>(R.id.ibInfo), getString(R.string.checkout_auto_reply), "", true, true, false, 30, this)
            markCheckoutTutorialSeen()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Marks the conversation tutorial as seen under this class's simple name. That is the same key
     * onCreate reads into showTutorial.
     */
    private fun showEditDateShowcase() {
        try {
            ShowcaseHelper.getInstance().showShowcase(this, findViewById<RelativeLayout>(R.id.rlDummyDateContainerForTutorial), getString(R.string.showcase_title_conversation_edit_date_divider), "", true, false, true, this)
            ProFeatures.getInstance().setShown(applicationContext, ConversationActivity::class.java.simpleName, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Offers the video library before the first video call. Its buttons come back through
     * onDialogButtonClick under videoLibraryDialogRequestCode.
     */
    private fun showVideoLibraryDialog() {
        val dialog = VideoLibraryDialog.newInstance(videoLibraryDialogRequestCode, getString(R.string.video_call), getString(R.string.open_video_library_to_add_video), this)
        dialog.setPositiveText(getString(R.string.select_video))
        dialog.setNegativeText(getString(R.string.dont_show_again))
        dialog.show(supportFragmentManager, VideoLibraryDialog::class.java.simpleName)
    }

    /**
     * The notice cannot be cancelled. Confirming it leads into the date-divider showcase when the
     * tutorial is still due.
     */
    private fun showWatermarkDialog() {
        try {
            AlertDialog.Builder(this)
                .setMessage(R.string.wmark)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (showTutorial) {
                        showEditDateShowcase()
                    }
                }
                .show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * In dark mode the three separator views are hidden. Nothing here makes them visible again in
     * light mode.
     */
    private fun hideBordersIfNeeded() {
        if (AppPreferences.getInstance().isDarkMode()) {
            findViewById<View>(R.id.topBorder).visibility = View.GONE
            findViewById<View>(R.id.topBorder2).visibility = View.GONE
            findViewById<View>(R.id.bottomBorder).visibility = View.GONE
        }
    }

    /**
     * Group chats show two pictures, from getProfilePath and getProfilePath2, in place of the
     * single one. The female default image is used only for a one-to-one contact that is not male.
     */
    private fun updateProfilePicture() {
        val picturePath = contact?.getProfilePath()
        var fallback = R.drawable.default_user
        if (contact?.isGroup() == false && contact?.isMale() == false) {
            fallback = R.drawable.default_user_female
        }
        if (contact?.isGroup() == true) {
            findViewById<CircleImageView>(R.id.civProfilePic).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlGroupProfilePicContainer).visibility = View.VISIBLE
            DensityConverter.loadImage(findViewById<CircleImageView>(R.id.civProfilePicGroup1), contact?.getProfilePath(), fallback)
            DensityConverter.loadImage(findViewById<CircleImageView>(R.id.civProfilePicGroup2), contact?.getProfilePath2(), fallback)
        } else {
            findViewById<CircleImageView>(R.id.civProfilePic).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlGroupProfilePicContainer).visibility = View.GONE
            DensityConverter.loadImage(findViewById<CircleImageView>(R.id.civProfilePic), picturePath, fallback)
        }
    }

    /**
     * Redraws the header from the current theme and contact: decoration, icon tints, name,
     * pictures, online dot and status text. onCreate, the settings and editor results, and theme
     * picks all call it.
     */
    private fun updateHeader() {
        val theme = ThemeRegistry.themesById[AppPreferences.getInstance().getThemeColor()]
        if (theme != null && theme.hasDecoration() && theme.getDecorationColor() != null) {
            // The old decoration is removed before the new one is added, so at most one
            // RoundCornerDecoration is attached at a time.
            if (itemDecoration != null) {
                findViewById<RecyclerView>(R.id.rvConversation).removeItemDecoration(itemDecoration!!)
            }
            val item = RoundCornerDecoration(findViewById<RecyclerView>(R.id.rvConversation), theme.getDecorationColor()!!)
            findViewById<RecyclerView>(R.id.rvConversation).addItemDecoration(item)
            itemDecoration = item
        } else if (itemDecoration != null) {
            findViewById<RecyclerView>(R.id.rvConversation).removeItemDecoration(itemDecoration!!)
        }

        applyThemeColors(AppPreferences.getInstance().getThemeColor())
        findViewById<TextView>(R.id.tvName).text = contact?.getName()
        updateProfilePicture()

        // The online dots are shown only for a one-to-one contact whose activity state is
        // ACTIVE_NOW.
        if (contact?.isGroup() == false && contact?.getActiveState() == ContactEntity.ContactActivityState.ACTIVE_NOW) {
            findViewById<RelativeLayout>(R.id.rlOnlineIndicatorNew).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlOnlineIndicatorNewVideo).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rlOnlineIndicatorNew).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlOnlineIndicatorNewVideo).visibility = View.GONE
        }

        if (!TextUtils.isEmpty(contact?.getOnlineStatus())) {
            findViewById<TextView>(R.id.tvOnlineStatus).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOnlineStatus).text = contact?.getOnlineStatus()
        } else {
            findViewById<TextView>(R.id.tvOnlineStatus).visibility = View.GONE
        }

        hideBordersIfNeeded()
    }

    /**
     * Starts an outgoing voice call with the contact id and the selected video's URI, which is
     * null when no video is picked. Unlike startVideoCall, it checks no permission first.
     */
    private fun launchCall() {
        val bundle = Bundle()
        bundle.putLong("CONTACT_ID", contact?.getId() ?: -1L)
        bundle.putString("VIDEO_URI", selectedVideo?.getVideoUri())
        ShareUtils.startCall(this, bundle)
    }

    /**
     * Routes results by request code. 6001 and 6003 send picked media, 6005 takes the edited
     * contact, 6011 marks the last message for saving, 6007 redraws the header, 6014 offers real
     * mode, 6017 stores or clears the video choice, and 6016 saves group members. Exceptions in
     * the branches are swallowed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 6003 || requestCode == 6001) {
            try {
                if (resultCode == RESULT_OK) {
                    handleImageIntent(data)
                }
            } catch (ignored: Exception) {
            }
        } else if (requestCode == 6005) {
            try {
                // The edited contact replaces the field and is pushed into the adapter.
                // canAutoScroll is cleared and then a full refresh runs, scrolled to the last row.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("CONTACT")) {
                    val contactEntity = data.getParcelableExtra<ContactEntity>("CONTACT")
                    if (contactEntity != null) {
                        contact = contactEntity
                        updateHeader()
                        if (adapter != null) {
                            adapter?.setContact(contact)
                            canAutoScroll = false
                            scrollToLast(true)
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        } else {
            try {
                if (requestCode == 6011 && resultCode == RESULT_OK) {
                    needsLastMessageUpdate = true
                } else if (requestCode == 6007 && resultCode == RESULT_OK) {
                    updateHeader()
                } else if (requestCode == 6014 && resultCode == RESULT_OK) {
                    promptRealMode()
                } else if (requestCode == 6017) {
                    // When the library returns RESULT_OK without VIDEO_ENTITY, the selection is
                    // cleared and the contact's library id goes back to -1, the value onCreate
                    // treats as no video.
                    if (resultCode == RESULT_OK && data != null) {
                        if (data.hasExtra("VIDEO_ENTITY")) {
                            val videoEntity = data.getParcelableExtra<VideoCallLibraryEntity>("VIDEO_ENTITY")
                            if (videoEntity != null) {
                                selectedVideo = videoEntity
                                contact?.setVideoCallLibraryId(videoEntity.getId())
                            }
                        } else {
                            selectedVideo = null
                            contact?.setVideoCallLibraryId(-1L)
                        }
                        contact?.let { AppDatabase.updateContact(applicationContext, it) }
                    }
                } else if (requestCode == 6016 && resultCode == RESULT_OK && data != null) {
                    // The returned contacts are stored as the group's members. Only the pictures
                    // are refreshed here; the member list itself updates through its LiveData.
                    val contacts = data.getParcelableArrayListExtra<ContactEntity>("CONTACTS")
                    if (contacts != null) {
                        ClickUtils.saveGroupMembers(applicationContext, contact, contacts)
                        updateProfilePicture()
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * An open theme sheet is collapsed first, so back leaves the screen only once the sheet is
     * closed. If reading the sheet state throws, it falls back to the default back handling.
     */
    override fun onBackPressed() {
        try {
            if (themeBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            super.onBackPressed()
        }
    }

    /**
     * The same handler serves the header and input buttons and also the row views from the
     * adapter. Row views carry their ConversationEntity in the R.id.conversation tag.
     */
    override fun onClick(view: View?) {
        stopPlayback()
        // The keyboard call is made for every view except the send, incoming, add, back and name
        // views. A null view also reaches it, because the null check comes after.
        if (view != findViewById<RelativeLayout>(R.id.rlAdd) && view != findViewById<RelativeLayout>(R.id.rlIncoming) && view != findViewById<ImageView>(R.id.ivThumbsUp) && view != findViewById<ImageView>(R.id.ibBack) && view != findViewById<TextView>(R.id.tvName)) {
            ClickUtils.hideKeyboard(this, view)
        }
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.civProfilePic, R.id.rlConversationHeader, R.id.rlGroupProfilePicContainer -> {
                contact?.let { openContactEditor(it) }
            }

            R.id.rlAdd -> {
                showFeatureNotAvailable()
            }

            // Sends the typed text as an INCOMING message and clears the box. In a group this
            // opens the member picker first.
            R.id.rlIncoming -> {
                if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etMessage).text)) {
                    sendTextMessage(findViewById<EditText>(R.id.etMessage).text.toString(), false)
                    findViewById<EditText>(R.id.etMessage).setText("")
                }
            }

            // Outside real mode, tapping a bubble opens the message editor. Typing rows are never
            // editable.
            R.id.rlRoot -> {
                try {
                    if (view.getTag(R.id.conversation) is ConversationEntity) {
                        val messageEntity = view.getTag(R.id.conversation) as ConversationEntity
                        val position = view.getTag(R.id.position) as Int
                        if (!isRealMode && messageEntity.getType() != ConversationEntity.MessageType.TYPING) {
                            openEditConversation(messageEntity)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.ivImage -> {
                try {
                    if (view.getTag(R.id.conversation) is ConversationEntity) {
                        val imageEntity = view.getTag(R.id.conversation) as ConversationEntity
                        // In real mode an image opens full screen with a shared-element transition
                        // that uses the view's transition name, or an empty one.
                        if (isRealMode) {
                            val intent = Intent(this, FullScreenImageActivity::class.java)
                            intent.putExtra("CONTACT_ID", contact?.getId())
                            intent.putExtra("FULLSCREEN_IMAGE_NAME", imageEntity.getFileName())
                            val transitionName = ViewCompat.getTransitionName(view)
                            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, transitionName ?: "")
                            startActivityForResult(intent, 6013, options.toBundle())
                        } else {
                            openEditConversation(imageEntity)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.rlConversationDateRoot -> {
                try {
                    if (view.getTag(R.id.conversation) is ConversationEntity) {
                        val entity = view.getTag(R.id.conversation) as ConversationEntity
                        showAddTextDialog(entity)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.rlMedia -> {
                showGalleryPicker(true)
            }

            R.id.rlCamera -> {
                openCamera(true)
            }

            // Video calls are offered only in one-to-one chats. The library dialog comes first,
            // unless a video is selected or the user chose "don't show again".
            R.id.ibVideo -> {
                if (contact?.isGroup() == false) {
                    val skipVideoLibraryDialog = ProFeatures.getInstance().isShown(applicationContext, "OpenVideoLibrary")
                    if (selectedVideo == null && !skipVideoLibraryDialog) {
                        showVideoLibraryDialog()
                    } else {
                        startVideoCall(true)
                    }
                }
            }

            R.id.ibCall -> {
                if (contact?.isGroup() == false) {
                    launchCall()
                } else {
                    showFeatureNotAvailable()
                }
            }

            R.id.ibInfo -> {
                showOptionsMenu(findViewById<ImageView>(R.id.ibVideo))
            }

            // With text it sends OUTGOING and clears the box; with empty input, the thumbs-up
            // sends a favourite.
            R.id.ivThumbsUp -> {
                if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etMessage).text)) {
                    sendTextMessage(findViewById<EditText>(R.id.etMessage).text.toString(), true)
                    findViewById<EditText>(R.id.etMessage).setText("")
                } else {
                    onFavouriteClick()
                }
            }

            R.id.rlProfilePicContainer, R.id.rlNameContainer -> {
                contact?.let { openContactEditor(it) }
            }

            R.id.rlSendButtonContainer -> {
                AppRate.showRateDialogIfNeeded(this, 1, null)
            }

            // A theme pick is stored both as the global theme color and on the contact, so
            // reopening this contact restores it. onCreate copies the contact color into the
            // preference.
            R.id.rlThemeItem -> {
                try {
                    val theme = view.tag as? ConversationTheme ?: return
                    AppPreferences.getInstance().setThemeColor(theme.getColor())
                    val targetContact = contact
                    if (targetContact != null) {
                        targetContact.setColor(theme.getColor())
                        AppDatabase.updateContact(applicationContext, targetContact)
                    }
                    updateHeader()
                    themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    scrollToLast(false)
                } catch (ignored: Exception) {
                }
            }

            R.id.ivThemeSheetClose -> {
                themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    /**
     * The tutorial flags, real mode and intent extras are read before any view work. The theme
     * preference is then set from the contact, because updateHeader and applyThemeColors read it
     * from AppPreferences.
     */
    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_conversation)
        showTutorial = !ProFeatures.getInstance().isShown(applicationContext, ConversationActivity::class.java.simpleName)
        showAutoConversationTutorial = !ProFeatures.getInstance().isShown(applicationContext, "TUTORIAL_CHECKOUT_AUTO_CONVERSATION")
        // A null real-mode preference counts as off.
        isRealMode = AppPreferences.getInstance().isRealMode() ?: false

        if (intent != null) {
            if (intent.hasExtra("CONTACT")) {
                contact = intent.getParcelableExtra<ContactEntity>("CONTACT")
            }
            if (intent.hasExtra("CONVERSATION")) {
                conversations = intent.getParcelableArrayListExtra<ConversationEntity>("CONVERSATION")
            }
        }

        if (contact == null) {
            finish()
            return
        }

        AppPreferences.getInstance().setThemeColor(contact?.getColor() ?: ContextCompat.getColor(applicationContext, R.color.messenger_blue))
        setupViews()
        updateHeader()

        // A stored library id other than -1 loads that video in the background, so calls can use
        // it once selectedVideo is set.
        if (contact != null && contact?.getVideoCallLibraryId() != -1L) {
            showVideoCallLibrary(contact?.getVideoCallLibraryId())
        }

        // Group chats wait for their member list and set up the chat from that observer.
        // One-to-one chats set it up right away.
        if (contact?.isGroup() == true) {
            observeGroupMembers()
        } else {
            setupChat()
        }

        // Opening a chat whose receipt state is RECEIVED moves it to READ and saves the contact.
        if (contact?.getReadReceiptState() == ContactEntity.ReadReceiptState.RECEIVED) {
            setContactStatus(ContactEntity.ReadReceiptState.READ)
        }

        // The watermark notice is shown once: the flag is cleared right after the dialog opens.
        if (ProFeatures.getInstance().shouldShowWatermarkNotice()) {
            showWatermarkDialog()
            ProFeatures.getInstance().setShowWatermarkNotice(false)
        }
    }

    /**
     * A long press on a bubble or image offers edit or delete, and on a date divider the edit
     * opens the text dialog. The tag is cast without a check, so a view with no ConversationEntity
     * tag throws, and the catch prints it.
     */
    override fun onLongClick(view: View): Boolean {
        stopPlayback()
        try {
            if (view.id == R.id.rlRoot || view.id == R.id.ivImage) {
                val entity = view.getTag(R.id.conversation) as ConversationEntity
                if (entity.getType() != ConversationEntity.MessageType.TYPING) {
                    showOptionsPopup(view, entity, false)
                }
            } else if (view.id == R.id.rlConversationDateRoot) {
                val entity = view.getTag(R.id.conversation) as ConversationEntity
                showOptionsPopup(view, entity, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returning true consumes the long press, so no click follows when the finger lifts.
        return true
    }

    /**
     * The menu listener returns false after acting, which leaves the popup to close on its own.
     * Edit on a divider opens the text dialog, and on a message opens the editor screen.
     */
    private fun showOptionsPopup(anchor: View, entity: ConversationEntity, isDivider: Boolean) {
        val popup = PopupMenu(this, anchor)
        popup.inflate(R.menu.conversation_item_menu)
        popup.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.optDeleteConversation) {
                confirmDeleteConversation(entity)
            } else if (menuItem.itemId == R.id.optEditConversation) {
                if (isDivider) {
                    showAddTextDialog(entity)
                } else {
                    openEditConversation(entity)
                }
            }
            false
        }
        popup.show()
    }

    /**
     * Tapping outside the incoming-button showcase focuses the message box, the same as cancelling
     * or tapping its target.
     */
    override fun onOuterCircleClick(view: View) {
        try {
            if (view == findViewById<RelativeLayout>(R.id.rlIncoming)) {
                findViewById<EditText>(R.id.etMessage).requestFocus()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Queued-reply and typing callbacks are removed here; autoHandler callbacks at destroy.
        cancelQueuedSend()
        cancelTypingTask()
        stopPlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        autoHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Each code repeats its action with requestPermission false, so a denied permission leads to
     * no new prompt. 6012 asks for storage again with code 0 if it is still missing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            5012 -> startVideoCall(false)
            6012 -> {
                if (!PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
                    PermissionManager.getInstance().requestStoragePermission(this, "", 0)
                }
            }
            5002 -> showGalleryPicker(false)
            5003 -> openCamera(false)
            5004 -> takeScreenshot(false, 5004, true) { }
            5005 -> takeScreenshotAndShare(false, 5005)
        }
    }

    override fun onTargetCancel(view: View) {
        try {
            if (view == findViewById<RelativeLayout>(R.id.rlIncoming)) {
                findViewById<EditText>(R.id.etMessage).requestFocus()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTargetClick(view: View) {
        try {
            if (view == findViewById<RelativeLayout>(R.id.rlDummyDateContainerForTutorial)) {
                val holder = findViewById<RecyclerView>(R.id.rvConversation)?.findViewHolderForAdapterPosition(0)
                if (holder is ConversationAdapter.DateConversationHolder) {
                    holder.itemView.performClick()
                }
            } else if (view == findViewById<RelativeLayout>(R.id.rlIncoming)) {
                findViewById<EditText>(R.id.etMessage).requestFocus()
            } else {
                view.performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTargetLongClick(view: View) {}

    /**
     * Only rlMic is handled. DOWN starts recording, and UP or CANCEL stops it. Any other view
     * returns false and is left to the default handling.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        stopPlayback()
        val viewId = view?.id
        if (viewId != R.id.rlMic) return false

        val action = motionEvent?.action
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning false from DOWN, when recording did not start, means the view gets no
            // later UP or CANCEL from this gesture, so stopAudioRecording is not reached for a
            // recorder that never started.
            return startAudioRecording(true)
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // UP and CANCEL both stop the recorder with send true, so a cancelled gesture still sends
            // the recording.
            stopAudioRecording(true)
        }
        return true
    }

    /**
     * Called from java.util.Observable. Only a ConversationChangeNotifier triggers a redraw, and
     * it scrolls only in the hasNewMessage case.
     */
    override fun update(observable: Observable, o: Any) {
        if (observable is ConversationChangeNotifier) {
            scrollToLast(false)
        }
    }

    /**
     * Returns true only after a recorder is created and started, which needs both audio and
     * storage permission and a contact. The file goes into the contact's MEDIA directory under a
     * random UUID name with a .3gp suffix.
     */
    private fun startAudioRecording(requestPermission: Boolean): Boolean {
        if (PermissionManager.getInstance().hasRecordAudioPermission(applicationContext)) {
            if (PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
                contact?.let { targetContact ->
                    val contactId = targetContact.getId()
                    val audioFileName = UUID.randomUUID().toString() + ".3gp"
                    val audioPath = ImageLoader.resolvePath(audioFileName, contactId.toString(), ImageLoader.Companion.ImageType.MEDIA, true)
                    audioRecorder = AudioRecorder.createForPath(audioPath)
                    audioRecorder?.visualizer = findViewById<VisualizerView>(R.id.audioVisualizer)
                    audioRecorder?.startRecording()
                    findViewById<RelativeLayout>(R.id.rlAudioVisualizerContainer).visibility = View.VISIBLE
                    return true
                }
            } else {
                // Storage is requested with code 0, which onRequestPermissionsResult doesn't
                // handle, so no retry follows. The requestPermission flag governs only the audio
                // permission request.
                PermissionManager.getInstance().requestStoragePermission(this, "", 0)
            }
        } else if (requestPermission) {
            PermissionManager.getInstance().requestRecordAudioPermission(this, "", 5014)
        }
        return false
    }

    /**
     * Stops the current recorder. When sending, it adds an AUDIO message only if at least one
     * whole second was recorded. Otherwise the recorded file is deleted from the contact's MEDIA
     * directory. The visualizer is hidden in both cases.
     */
    private fun stopAudioRecording(send: Boolean) {
        audioRecorder?.stopRecording()
        val filePath = audioRecorder?.outputPath
        if (send) {
            audioRecorder?.let { recorder ->
                if (recorder.durationSeconds > 0L) {
                    // The duration is shown as minutes and zero-padded seconds; for example, 75
                    // seconds gives "1:15" and 5 seconds gives "0:05".
                    val duration = String.format(Locale.getDefault(), "%d:%02d", recorder.durationSeconds / 60L, recorder.durationSeconds % 60L)
                    sendMediaMessage(recorder.fileName, null, MediaPickerActivity.MediaType.AUDIO, duration)
                }
            }
        } else {
            contact?.let { targetContact ->
                ImageLoader.delete(filePath, ImageLoader.Companion.ImageType.MEDIA, targetContact.getId().toString())
            }
        }
        findViewById<RelativeLayout>(R.id.rlAudioVisualizerContainer).visibility = View.GONE
    }

    /**
     * Starts an outgoing video call with the contact id and the selected video URI, or asks for
     * permissions under 5012. onRequestPermissionsResult retries that code without asking again.
     */
    private fun startVideoCall(requestPermission: Boolean) {
        if (PermissionManager.getInstance().hasVideoCallPermissions(applicationContext, true)) {
            val bundle = Bundle()
            bundle.putLong("CONTACT_ID", contact?.getId() ?: -1L)
            bundle.putString("VIDEO_URI", selectedVideo?.getVideoUri())
            bundle.putBoolean("IS_VIDEO_CALL", true)
            ShareUtils.startCall(this, bundle)
        } else if (requestPermission) {
            PermissionManager.getInstance().requestVideoCallPermissions(this, "Permission Required", 5012)
        }
    }

    /**
     * Keeps a date header as the first row. It runs only on an empty list, and the row goes into
     * the local list and into the database, so later sends see a non-empty list and skip it.
     */
    private fun ensureHeaderEntry() {
        if (conversations == null) {
            conversations = ArrayList()
        }
        if (conversations != null && conversations!!.size == 0) {
            val messageEntity = createDefaultEntity()
            messageEntity.setText(ClickUtils.formatDate(Calendar.getInstance().time))
            messageEntity.setCreatedAt(Date(System.currentTimeMillis()))
            messageEntity.setDirection(ConversationEntity.MessageDirection.HEADER)
            conversations?.add(messageEntity)
            insertMessage(messageEntity)
        }
    }

    /**
     * Extras for the older media-picker path: SUB_DIR is the contact id as text, which names the
     * contact's media folder.
     */
    private fun buildMediaBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("SUB_DIR", contact?.getId().toString())
        return bundle
    }

    /**
     * Picker request for images stored under the contact id's directory. Callers then set
     * camera-only or gallery-only.
     */
    private fun buildMediaRequest(): MediaRequest {
        val request = MediaRequest(directoryName = contact?.getId().toString())
        request.mediaType = MediaPickerActivity.MediaType.IMAGE
        return request
    }

    /**
     * Base for every new row: this contact's id (or -1) and the SEEN delivery state. Callers set
     * the direction, type, text and time.
     */
    private fun createDefaultEntity(): ConversationEntity {
        val messageEntity = ConversationEntity()
        messageEntity.setContactId(contact?.getId() ?: -1L)
        messageEntity.setDeliveryStatus(ConversationEntity.DeliveryStatus.SEEN)
        return messageEntity
    }

    /**
     * Returns null on an empty list, or when reading the list throws, because any exception here
     * is caught.
     */
    private fun getLastAdvancedEntity(): ConversationEntity? {
        return synchronized(advancedAutoEntities) {
            try {
                if (advancedAutoEntities.size > 0) {
                    advancedAutoEntities[advancedAutoEntities.size - 1]
                } else null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Posted to the list so it runs after pending layout. For a new message it refreshes the
     * previous row, whose grouping may change, and inserts the last one. For example, with 5 rows
     * it changes row 3, inserts row 4 and scrolls to 4. Otherwise it refreshes everything and
     * scrolls only if asked.
     */
    private fun scrollToLast(scroll: Boolean) {
        if (adapter != null && findViewById<RecyclerView?>(R.id.rvConversation) != null) {
            findViewById<RecyclerView>(R.id.rvConversation).post {
                try {
                    val size = conversations?.size ?: 0
                    if (hasNewMessage) {
                        if (conversations != null && size > 0) {
                            if (size > 1) {
                                adapter?.notifyItemChanged(size - 2)
                            }
                            adapter?.notifyItemInserted(size - 1)
                            findViewById<RecyclerView>(R.id.rvConversation).scrollToPosition(size - 1)
                        }
                        hasNewMessage = false
                    } else {
                        adapter?.notifyDataSetChanged()
                        if (scroll) {
                            findViewById<RecyclerView>(R.id.rvConversation).scrollToPosition(size - 1)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Opens the media picker in camera-only mode. The result comes back through resetMediaRequest.
     */
    private fun openCamera(requestPermission: Boolean) {
        val request = buildMediaRequest()
        request.requestType = MediaRequest.MediaRequestType.CAMERA_ONLY
        launchMediaPicker(request)
    }

    /**
     * Offers scheduling an incoming video call for this contact, with the current video. Without
     * permission it asks under 5011 only when requestPermission is true.
     */
    private fun showReceiveVideoCallDialog(requestPermission: Boolean) {
        try {
            val targetContact = contact
            if (targetContact != null) {
                val contactId = targetContact.getId()
                if (PermissionManager.getInstance().hasVideoCallPermissions(applicationContext, true)) {
                    val dialog = CallReceiveDialog.newInstance(contactId, selectedVideo, ReceiveCallEntity.CallType.VIDEO, this)
                    dialog.show(supportFragmentManager, CallReceiveDialog::class.java.simpleName)
                } else if (requestPermission) {
                    PermissionManager.getInstance().requestVideoCallPermissions(this, "Permission Required", 5011)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Arms moveTriggeredTask for the last triggered row, after its wait plus its reply delay. For
     * TIME triggers the gap to the trigger time is in seconds. With dropExpired, rows already past
     * their time are discarded from the end until a future one is found or the list is empty.
     */
    private fun scheduleTriggeredEntity(dropExpired: Boolean) {
        if (triggeredAutoEntities.size > 0) {
            val entity = triggeredAutoEntities[triggeredAutoEntities.size - 1]
            val now = ClickUtils.getCurrentSeconds(Calendar.getInstance())
            var delay = entity.getTriggerTime() - now
            if (entity.getTriggerType() == AdvancedAutoConversationEntity.TriggerType.TIME) {
                if (delay < 0L) {
                    if (dropExpired) {
                        triggeredAutoEntities.removeAt(triggeredAutoEntities.size - 1)
                        return scheduleTriggeredEntity(true)
                    } else {
                        delay = 0L
                    }
                }
                // A gap of 2 seconds or less, including a past time clamped to 0, becomes 2000 ms;
                // anything larger is turned into ms. For example, a trigger 10 s away with a 3 s
                // reply delay gives 10000 + 3000 = 13000 ms.
                if (delay <= 2) {
                    delay = 2000L
                } else {
                    delay *= 1000L
                }
            } else if (delay < 0L) {
                delay = 0L
            }
            val totalDelay = delay + entity.getReplyDelay() * 1000
            postAutoCallback(moveTriggeredTask, totalDelay)
        }
    }

    /**
     * Copies each member into groupMembers by id, on the UI thread. Entries are added or
     * overwritten, never removed here.
     */
    private fun updateGroupMembers(members: List<GroupMemberEntity>?) {
        runOnUiThread {
            if (members != null) {
                val builder = StringBuilder()
                var remaining = 10
                for (entity in members) {
                    groupMembers?.put(entity.getId(), entity)
                    if (remaining > 0) {
                        builder.append(entity.getName())
                        builder.append(", ")
                        remaining--
                    }
                }
            }
            // The first emission of the member list sets up the chat; later ones redraw its rows.
            if (adapter == null) setupChat() else adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Looks up replies triggered by this exact outgoing text. The observer removes itself on its
     * first emission, so each message is checked once and later database changes do not feed this
     * lookup.
     */
    private fun loadTextTriggeredReplies(text: String?) {
        if (text != null) {
            val liveData: LiveData<List<AdvancedAutoConversationEntity>> = AppDatabase.AdvancedAutoConversations.getTextTriggered(contact?.getId() ?: 0L, text, applicationContext)
            liveData.observe(this, object : androidx.lifecycle.Observer<List<AdvancedAutoConversationEntity>> {
                override fun onChanged(list: List<AdvancedAutoConversationEntity>?) {
                    liveData.removeObserver(this)
                    synchronized(triggeredAutoEntities) {
                        if (list != null && list.size != 0) {
                            triggeredAutoEntities.addAll(list)
                            scheduleTriggeredEntity(false)
                        }
                    }
                }
            })
        }
    }

    /**
     * With storage permission, one of two pickers opens, depending on the cameraGalleryEnabled
     * preference: the MediaRequest picker, whose results come through resetMediaRequest, or
     * ShareUtils.openMediaPicker with INTENT_TYPE 1003. Otherwise, it asks for storage under 5002.
     */
    private fun showGalleryPicker(requestPermission: Boolean) {
        if (PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
            if (AppPreferences.getInstance().cameraGalleryEnabled()) {
                val request = buildMediaRequest()
                request.requestType = MediaRequest.MediaRequestType.GALLERY_ONLY
                launchMediaPicker(request)
            } else {
                val bundle = buildMediaBundle()
                bundle.putInt("INTENT_TYPE", 1003)
                ShareUtils.openMediaPicker(this, bundle)
            }
        } else if (requestPermission) {
            PermissionManager.getInstance().requestStoragePermission(this, "Permission Required", 5002)
        }
    }

    /**
     * Builds an INCOMING typing row ("three bullets") from either the last advanced reply or the
     * next queued one. It returns null unless that source is text. In a group the bubble takes the
     * source's sender id.
     */
    private fun createTypingEntity(useLastAdvanced: Boolean): ConversationEntity? {
        val sourceEntity = if (useLastAdvanced) getLastAdvancedEntity() else getSelectedMessage()
        if (sourceEntity != null && sourceEntity.getType() == ConversationEntity.MessageType.TEXT) {
            val typingEntity = createDefaultEntity()
            typingEntity.setDirection(ConversationEntity.MessageDirection.INCOMING)
            typingEntity.setType(ConversationEntity.MessageType.TYPING)
            typingEntity.setText(getString(R.string.three_bullets))
            if (contact?.isGroup() == true) {
                typingEntity.setSenderId(sourceEntity.getSenderId())
            }
            return typingEntity
        }
        return null
    }

    private fun openEditConversation(entity: ConversationEntity) {
        val list = conversations
        if (list != null) {
            val index = list.indexOf(entity)
            val intent = Intent(this, EditConversationActivity::class.java)
            intent.putExtra("CONVERSATION", entity)
            intent.putExtra("CONTACT", contact)
            // A previous neighbour is sent when index > 0. A next neighbour is sent only when
            // index < size - 1; for example, with 5 rows indices 0 to 3 get one, while 4
            // doesn't.
            if (index > 0) {
                intent.putExtra("PREV_CONVERSATION", list[index - 1])
            }
            if (index < list.size - 1) {
                intent.putExtra("NEXT_CONVERSATION", list[index + 1])
            }
            if (contact?.isGroup() == true) {
                intent.putExtra("IS_GROUP", true)
                if (entity.getDirection() == ConversationEntity.MessageDirection.INCOMING) {
                    var member: GroupMemberEntity? = null
                    try {
                        member = groupMembers?.get(entity.getSenderId())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (member != null) {
                        intent.putExtra("GROUP_MEMBER", member)
                    }
                }
            }
            // A RESULT_OK from the editor sets needsLastMessageUpdate in onActivityResult.
            startActivityForResult(intent, 6011)
        }
    }

    private fun recordOutgoingIndex(index: Int) {
        synchronized(outgoingIndexes) {
            outgoingIndexes.add(index)
        }
    }

    /**
     * When the color matches a registered theme, it uses that theme's separate header and input
     * icon colors. Otherwise it tints all of them with the raw color.
     */
    private fun applyThemeColors(themeColor: Int) {
        val theme = ThemeRegistry.themesById[themeColor]
        val headerColor = if (theme != null) ContextCompat.getColor(applicationContext, theme.getHeaderIconColor()) else themeColor
        var inputColor = themeColor
        if (theme != null) {
            inputColor = ContextCompat.getColor(applicationContext, theme.getInputIconColor())
        }
        DensityConverter.setTint(findViewById<ImageView>(R.id.ivEmoji), inputColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ibAdd), inputColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ivIncoming), inputColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ivThumbsUp), inputColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ibBack), headerColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ibCall), headerColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ibVideo), headerColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ibInfo), headerColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ivCamera), inputColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ivMedia), inputColor)
        DensityConverter.setTint(findViewById<ImageView>(R.id.ivMic), inputColor)
    }

    /**
     * A null entity means a new divider, prefilled with today's formatted date. An existing entity
     * keeps its text, or an empty one. onConfirmed decides between insert and update.
     */
    private fun showAddTextDialog(entity: ConversationEntity?) {
        val text: String = if (entity != null) {
            entity.getText() ?: ""
        } else {
            ClickUtils.formatDate(Calendar.getInstance().time)
        }
        val dialog = EditTextDialog.newInstance(1, getString(R.string.add_text_divider), text, "", true, this)
        // The tag carries the entity back to onConfirmed; null means a new divider.
        dialog.setTag(entity)
        dialog.show(supportFragmentManager, EditTextDialog::class.java.simpleName)
    }

    /**
     * Both pickers open ConversationEditDialog with request code 1 and true, while the text path
     * passes false. The chosen member comes back in onMemberSelected.
     */
    private fun showMediaSenderPicker(entity: ConversationEntity) {
        val dialog = ConversationEditDialog.newInstance(1, entity, true, this)
        dialog.show(supportFragmentManager, ConversationEditDialog::class.java.simpleName)
    }

    private fun showSenderPicker(entity: ConversationEntity) {
        val dialog = ConversationEditDialog.newInstance(1, entity, true, this)
        dialog.show(supportFragmentManager, ConversationEditDialog::class.java.simpleName)
    }

    // Marks whether the message continues the previous message's run, skipping trailing typing indicators
    private fun updateMessageFlags(entity: ConversationEntity?) {
        val list = conversations
        if (list != null && list.size > 0) {
            var index = list.size - 1
            var previous = list[index]
            // Trailing typing rows are skipped so a reply groups with the real last message. If
            // every row is a typing row, the loop stops with previous left at row 0.
            while (previous.getType() == ConversationEntity.MessageType.TYPING) {
                index--
                if (index < 0) {
                    break
                }
                previous = list[index]
            }
            // In a group, a run continues only when the directions match and the message is either
            // outgoing or from the same sender as the previous one. One-to-one chats compare
            // directions only.
            if (contact?.isGroup() == true) {
                if (entity?.getDirection() == previous.getDirection()) {
                    if (entity?.getDirection() == ConversationEntity.MessageDirection.OUTGOING || entity != null && entity.getSenderId() == previous.getSenderId()) {
                        entity?.setGroupedWithPrevious(true)
                    }
                } else if (entity != null) {
                    entity.setGroupedWithPrevious(false)
                }
            } else if (entity != null) {
                entity.setGroupedWithPrevious(entity.getDirection() == previous.getDirection())
            }
        }
    }

    /**
     * Sends one advanced reply with the same deletion rule as queued replies: text is removed only
     * when repeat is exactly false, and media always. A deletion sets isSendingAuto so the
     * time-triggered observer skips the change it causes.
     */
    private fun sendAutoReply(entity: AdvancedAutoConversationEntity) {
        val conversation = ConversationEntity(entity)
        when (conversation.getType()) {
            ConversationEntity.MessageType.TEXT -> {
                if (AppPreferences.getInstance().isRepeatAutoConversation() == false) {
                    isSendingAuto = true
                    AppDatabase.AdvancedAutoConversations.delete(applicationContext, conversation.getSourceId())
                }
            }

            ConversationEntity.MessageType.AUDIO, ConversationEntity.MessageType.MUSIC, ConversationEntity.MessageType.VIDEO, ConversationEntity.MessageType.IMAGE -> {
                isSendingAuto = true
                AppDatabase.AdvancedAutoConversations.delete(applicationContext, conversation.getSourceId())
            }

            else -> {}
        }
        conversation.setCreatedAt(Date(System.currentTimeMillis()))
        updateMessageFlags(conversation)
        sendMessageEntity(conversation, true)
    }

    /**
     * Sends media returned in a result intent. A missing IMAGE_TYPE makes the non-null cast throw,
     * and the catch in onActivityResult then drops the result.
     */
    private fun handleImageIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val imageName = intent.getStringExtra("IMAGE_NAME")
        val imageCaption = intent.getStringExtra("IMAGE_CAPTION")
        val mediaType = intent.getSerializableExtra("IMAGE_TYPE") as MediaPickerActivity.MediaType
        if (imageName != null) {
            sendMediaMessage(imageName, imageCaption, mediaType, null)
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Only the delete button removes the row.
     */
    private fun confirmDeleteConversation(entity: ConversationEntity) {
        val builder = DarkAwareAlertBuilder(this)
        builder.setCancelable(false)
        builder.setMessage(getString(R.string.delete))
        builder.setPositiveButton(R.string.delete) { _, _ ->
            deleteMessageEntity(entity)
        }
        builder.setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        })
        builder.show()
    }

    /**
     * Every new row is stored here. In real mode an outgoing message first starts the matching
     * trigger lookup: by text for TEXT, by type for the four media types. The contact's timestamp
     * is then refreshed, and the auto-reply showcase is shown once if still due.
     */
    private fun insertMessage(entity: ConversationEntity) {
        if (isRealMode && entity.getDirection() == ConversationEntity.MessageDirection.OUTGOING) {
            when (entity.getType()) {
                ConversationEntity.MessageType.TEXT -> loadTextTriggeredReplies(entity.getText())
                ConversationEntity.MessageType.IMAGE -> loadTypeTriggeredReplies(AdvancedAutoConversationEntity.TriggerType.IMAGE)
                ConversationEntity.MessageType.VIDEO -> loadTypeTriggeredReplies(AdvancedAutoConversationEntity.TriggerType.VIDEO)
                ConversationEntity.MessageType.AUDIO -> loadTypeTriggeredReplies(AdvancedAutoConversationEntity.TriggerType.AUDIO)
                ConversationEntity.MessageType.MUSIC -> loadTypeTriggeredReplies(AdvancedAutoConversationEntity.TriggerType.MUSIC)
                else -> {}
            }
        }
        AppDatabase.insertConversation(applicationContext, entity)
        updateContactTimestamp()
        if (showAutoConversationTutorial) {
            showAutoReplyShowcase()
        }
    }

    /**
     * Turns a finished picker request into a media message. Requests without a file name or media
     * type are ignored.
     */
    private fun onMediaPicked(request: MediaRequest?) {
        if (request == null) {
            return
        }
        val fileName = request.fileName
        val caption = request.caption
        val mediaType = request.mediaType
        if (fileName != null && mediaType != null) {
            sendMediaMessage(fileName, caption, mediaType, null)
        }
    }

    private fun removeAutoCallback(runnable: Runnable) {
        autoHandler.removeCallbacks(runnable)
    }

    /**
     * Any pending post of the same runnable is removed first, so each auto task has at most one
     * pending run, and a new schedule replaces the old one.
     */
    private fun postAutoCallback(runnable: Runnable, delay: Long) {
        removeAutoCallback(runnable)
        autoHandler.postDelayed(runnable, delay)
    }

    /**
     * Same one-shot lookup as the text case, but for replies triggered by a message type.
     */
    private fun loadTypeTriggeredReplies(triggerType: AdvancedAutoConversationEntity.TriggerType) {
        val liveData: LiveData<List<AdvancedAutoConversationEntity>> = AppDatabase.AdvancedAutoConversations.getTypeTriggered(contact?.getId() ?: 0L, triggerType, applicationContext)
        liveData.observe(this, object : androidx.lifecycle.Observer<List<AdvancedAutoConversationEntity>> {
            override fun onChanged(list: List<AdvancedAutoConversationEntity>?) {
                liveData.removeObserver(this)
                synchronized(triggeredAutoEntities) {
                    if (list != null && list.size != 0) {
                        triggeredAutoEntities.addAll(list)
                        scheduleTriggeredEntity(false)
                    }
                }
            }
        })
    }

    /**
     * Groups open the group editor and contacts open the contact editor. Both return to
     * onActivityResult under 6005.
     */
    private fun openContactEditor(contactEntity: ContactEntity) {
        val intent: Intent
        if (!contactEntity.isGroup()) {
            intent = Intent(this, AddContactActivity::class.java)
            intent.putExtra("CONTACT", contactEntity)
        } else {
            intent = Intent(this, AddGroupActivity::class.java)
            intent.putExtra("CONTACT", contactEntity)
        }
        startActivityForResult(intent, 6005)
    }

    /**
     * Loads the stored library video once and keeps it as selectedVideo. A null result clears the
     * selection.
     */
    private fun showVideoCallLibrary(videoId: Long?) {
        if (videoId != null) {
            val liveData: LiveData<VideoCallLibraryEntity> = AppDatabase.VideoCallLibrary.getById(applicationContext, videoId)
            liveData.observe(this, object : androidx.lifecycle.Observer<VideoCallLibraryEntity> {
                override fun onChanged(entity: VideoCallLibraryEntity?) {
                    selectedVideo = entity
                    liveData.removeObserver(this)
                }
            })
        }
    }

    /**
     * The tutorial is marked done as soon as the showcase is posted, before it appears, so an
     * early exit does not bring it back.
     */
    private fun showReceiveShowcase(target: View, delay: Long) {
        try {
            findViewById<RelativeLayout>(R.id.rlIncoming).postDelayed({
                try {
                    ShowcaseHelper.getInstance().showShowcase(this, target, getString(R.string.showcase_title_conversation_receive_message), "", true, false, false, 40, this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
            showTutorial = false
            ProFeatures.getInstance().setShown(applicationContext, ConversationActivity::class.java.simpleName, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the info menu on a MenuBuilder so icons can be shown: dark mode tints them instead of
     * forcing them on. The auto-conversation title is colored red, group chats hide the call item,
     * and the real-mode check mirrors the stored preference.
     */
    private fun showOptionsMenu(anchor: View) {
        val menu = MenuBuilder(this)
        MenuInflater(this).inflate(R.menu.conversation_options_menu, menu)
        val popupMenu = MenuPopupHelper(this, menu, anchor)

        if (AppPreferences.getInstance().isDarkMode()) {
            DensityConverter.tintMenu(applicationContext, menu)
        } else {
            popupMenu.setForceShowIcon(true)
        }

        try {
            val autoConversationItem = menu.findItem(R.id.optAutoConversation)
            val spannable = SpannableString(getString(R.string.auto_conversation))
            spannable.setSpan(ForegroundColorSpan(Color.RED), 0, spannable.length, 0)
            autoConversationItem.title = spannable
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (contact?.isGroup() == true) {
            try {
                menu.findItem(R.id.optCall).isVisible = false
            } catch (ignored: Exception) {
            }
        }

        menu.findItem(R.id.optSettings).isVisible = false
        menu.findItem(R.id.optRealMode).isChecked = AppPreferences.getInstance().isRealMode() == true

        // Returning true marks an item as handled; unknown ids return false.
        menu.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menuBuilder: MenuBuilder, menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.optAddDivider -> showAddTextDialog(null)
                    R.id.optAutoConversation -> openAutoConversation()
                    R.id.optCallSchedule -> ShareUtils.openCallSchedule(this@ConversationActivity, contact)
                    R.id.optColor -> themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    R.id.optDeleteAll -> showDeleteAllDialog()
                    R.id.optEditContact -> {
                        val targetContact = contact
                        if (targetContact != null) {
                            openContactEditor(targetContact)
                        }
                    }

                    R.id.optNotReceived -> setContactStatus(ContactEntity.ReadReceiptState.NOT_RECEIVED)
                    R.id.optNotSent -> setContactStatus(ContactEntity.ReadReceiptState.NOT_SENT)
                    R.id.optRead -> setContactStatus(ContactEntity.ReadReceiptState.READ)
                    R.id.optRealMode -> {
                        val preferences = AppPreferences.getInstance()
                        // Flips the stored value and mirrors it in isRealMode; a stored null
                        // becomes true.
                        isRealMode = preferences.isRealMode() != true
                        preferences.setRealMode(isRealMode)
                    }

                    R.id.optReceiveCall -> {
                        val targetContact = contact
                        if (targetContact != null) {
                            val dialog = CallReceiveDialog.newInstance(targetContact.getId(), selectedVideo, ReceiveCallEntity.CallType.AUDIO, this@ConversationActivity)
                            dialog.show(supportFragmentManager, CallReceiveDialog::class.java.simpleName)
                        }
                    }

                    R.id.optReceiveVideoCall -> showReceiveVideoCallDialog(true)
                    R.id.optReceived -> setContactStatus(ContactEntity.ReadReceiptState.RECEIVED)
                    R.id.optSeen -> setContactStatus(ContactEntity.ReadReceiptState.SEEN)
                    R.id.optSettings -> {
                        val intent = Intent(this@ConversationActivity, SettingsActivity::class.java)
                        startActivityForResult(intent, 6007)
                    }

                    R.id.optShareScreen -> takeScreenshotAndShare(true, 5005)
                    R.id.optTakeSnapshot -> takeScreenshot(true, 5004, true) { }
                    R.id.optVideoLibrary -> ShareUtils.openVideoLibrary(this@ConversationActivity, contact)
                    else -> return false
                }
                return true
            }

            override fun onMenuModeChange(menuBuilder: MenuBuilder) {}
        })

        popupMenu.show()
    }

    override fun onCallScheduled(contactId: Long, callType: ReceiveCallEntity.CallType, callNow: Boolean) {
        // Nothing starts unless "now" was chosen. Both call types pass the selected
        // video's URI.
        if (callNow) {
            try {
                val bundle = Bundle()
                bundle.putLong("CONTACT_ID", contactId)
                bundle.putBoolean("IS_INCOMMING_CALL", true)
                when (callType) {
                    ReceiveCallEntity.CallType.VIDEO -> {
                        bundle.putBoolean("IS_VIDEO_CALL", true)
                        bundle.putString("VIDEO_URI", selectedVideo?.getVideoUri())
                        ShareUtils.startIncomingCall(this, bundle)
                    }

                    ReceiveCallEntity.CallType.AUDIO -> {
                        bundle.putBoolean("IS_VIDEO_CALL", false)
                        bundle.putString("VIDEO_URI", selectedVideo?.getVideoUri())
                        ShareUtils.startIncomingCall(this, bundle)
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Saves the contact's read-receipt state, which is what the status menu items and onCreate
     * change.
     */
    private fun setContactStatus(status: ContactEntity.ReadReceiptState) {
        contact?.let {
            it.setReadReceiptState(status)
            AppDatabase.updateContact(applicationContext, it)
        }
    }

    /**
     * Shares only after a saved screenshot with a non-empty path. The capture runs without toasts.
     */
    private fun takeScreenshotAndShare(requestPermission: Boolean, requestCodeToRetry: Int) {
        takeScreenshot(requestPermission, requestCodeToRetry, false) { filePath: String? ->
            if (!TextUtils.isEmpty(filePath) && filePath != null) {
                ShareActivity.start(this, filePath, AnalyticsTracker.Screen.CONVERSATION.label)
            }
        }
    }

    private fun takeScreenshot(requestPermission: Boolean, requestCodeToRetry: Int, showToasts: Boolean, callback: (String?) -> Unit) {
        // showToasts controls both toasts, and requestPermission controls the permission request.
        // requestCodeToRetry routes the result back to onRequestPermissionsResult, which runs
        // again with the prompt off.
        if (PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
            // The callback runs only for a non-empty path, so a failed capture reports at most a
            // toast.
            ShareUtils.captureAndSaveScreenshot(this) { filePath: String? ->
                if (!TextUtils.isEmpty(filePath)) {
                    if (showToasts) {
                        Logger.showToast(applicationContext, getString(R.string.screenshot_saved) + ": " + filePath)
                    }
                    callback.invoke(filePath)
                } else if (showToasts) {
                    Logger.showToast(applicationContext, getString(R.string.screenshot_failed))
                }
            }
        } else if (requestPermission) {
            PermissionManager.getInstance().requestStoragePermission(this, "Permission Required", requestCodeToRetry)
        }
    }

    /**
     * The text is added as a new row. Outgoing text and one-to-one chats send at once, with sender
     * -1 meaning the user. An incoming message in a group goes through the member picker first,
     * and its grouping and sending happen in onMemberSelected.
     */
    private fun sendTextMessage(text: String, isOutgoing: Boolean) {
        if (conversations == null) {
            conversations = ArrayList()
        }
        canAutoScroll = true
        ensureHeaderEntry()
        val messageEntity = createDefaultEntity()
        messageEntity.setText(text)
        messageEntity.setCreatedAt(Date(System.currentTimeMillis()))
        messageEntity.setDirection(if (isOutgoing) ConversationEntity.MessageDirection.OUTGOING else ConversationEntity.MessageDirection.INCOMING)

        if (isOutgoing || contact?.isGroup() == false) {
            messageEntity.setSenderId(-1L)
            updateMessageFlags(messageEntity)
            sendMessageEntity(messageEntity, false)
        } else {
            val dialog = ConversationEditDialog.newInstance(1, messageEntity, false, this)
            dialog.show(supportFragmentManager, ConversationEditDialog::class.java.simpleName)
        }
    }

    /**
     * Inserts the row and, for a message typed by the user, arms the queued-reply chain. Automatic
     * sends pass isAuto true, and DATE dividers are excluded, so neither of them starts replies.
     */
    private fun sendMessageEntity(entity: ConversationEntity?, isAuto: Boolean) {
        if (entity != null) {
            try {
                hasNewMessage = true
                if (entity.getDirection() == ConversationEntity.MessageDirection.OUTGOING) {
                    // The recorded index is the list size before the row is appended, which is the
                    // position the new row will take.
                    recordOutgoingIndex(conversations?.size ?: 0)
                }
                insertMessage(entity)
                if (!isAuto && entity.getDirection() != ConversationEntity.MessageDirection.DATE) {
                    scheduleQueuedSend()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes one row from the list and the database, refreshes the last-message summary and the
     * list, and then deletes its file. Images and videos go through deleteMediaFiles, and audio
     * through a direct delete in the contact's MEDIA folder.
     */
    private fun deleteMessageEntity(entity: ConversationEntity?) {
        if (entity != null) {
            val imageEntities = ArrayList<ConversationEntity>()
            // The entity is removed from the local list before updateLastMessage, so the stored
            // summary comes from the remaining rows.
            conversations?.remove(entity)
            if (entity.getType() == ConversationEntity.MessageType.IMAGE || entity.getType() == ConversationEntity.MessageType.VIDEO) {
                imageEntities.add(entity)
            }
            val deleteList = ArrayList<ConversationEntity>()
            deleteList.add(entity)
            AppDatabase.deleteConversations(applicationContext, deleteList)
            updateLastMessage()
            adapter?.notifyDataSetChanged()
            contact?.let {
                ImageLoader.deleteMediaFiles(imageEntities, it.getId())
                if (entity.getType() == ConversationEntity.MessageType.AUDIO) {
                    ImageLoader.delete(entity.getFileName(), ImageLoader.Companion.ImageType.MEDIA, it.getId().toString())
                }
            }
        }
    }

    /**
     * The picker's request is turned into a message before the base class gets it.
     */
    override fun resetMediaRequest(request: MediaRequest?) {
        onMediaPicked(request)
        super.resetMediaRequest(request)
    }

    /**
     * Builds a media row with its type, file, caption and optional duration text. Real mode sends
     * it as OUTGOING. Otherwise a one-to-one chat asks "from who" and a group opens the member
     * picker.
     */
    private fun sendMediaMessage(fileName: String?, caption: String?, mediaType: MediaPickerActivity.MediaType, duration: String?) {
        canAutoScroll = true
        ensureHeaderEntry()
        val messageEntity = createDefaultEntity()
        messageEntity.setType(ConversationEntity.MessageType.fromMediaType(mediaType))
        messageEntity.setFileName(fileName)
        messageEntity.setText(caption)
        messageEntity.setDuration(duration)
        messageEntity.setCreatedAt(Date(System.currentTimeMillis()))

        if (contact?.isGroup() == false) {
            if (isRealMode) {
                messageEntity.setDirection(ConversationEntity.MessageDirection.OUTGOING)
                updateMessageFlags(messageEntity)
                sendMessageEntity(messageEntity, false)
            } else {
                showFromWhoDialog(messageEntity)
            }
        } else {
            if (isRealMode) {
                messageEntity.setDirection(ConversationEntity.MessageDirection.OUTGOING)
                updateMessageFlags(messageEntity)
                sendMessageEntity(messageEntity, false)
            } else {
                showMediaSenderPicker(messageEntity)
            }
        }
    }

    // Asks whether a message in a one-to-one chat came from the contact or from the user
    private fun showFromWhoDialog(entity: ConversationEntity) {
        val builder = DarkAwareAlertBuilder(this)
        builder.setTitle(getString(R.string.from_who))
        builder.setCancelable(false)
        // Negative means the contact sent it (INCOMING) and positive means the user (OUTGOING).
        // The dialog can't be cancelled, so one of them must be chosen.
        builder.setNegativeButton(getString(R.string.my_friend), DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
            entity.setDirection(ConversationEntity.MessageDirection.INCOMING)
            updateMessageFlags(entity)
            sendMessageEntity(entity, false)
        })
        builder.setPositiveButton(getString(R.string.me), DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
            entity.setDirection(ConversationEntity.MessageDirection.OUTGOING)
            updateMessageFlags(entity)
            sendMessageEntity(entity, false)
        })
        builder.show()
    }

    /**
     * Member id -1 stands for the user and makes the row OUTGOING. Any other id makes it INCOMING
     * from that member. A null sender drops the message without sending.
     */
    override fun onMemberSelected(requestCode: Int, sender: GroupMemberEntity?, message: ConversationEntity?) {
        if (sender != null) {
            if (sender.getId() == -1L) {
                message?.setDirection(ConversationEntity.MessageDirection.OUTGOING)
            } else {
                message?.setDirection(ConversationEntity.MessageDirection.INCOMING)
                message?.setSenderId(sender.getId())
            }
            updateMessageFlags(message)
            canAutoScroll = true
            sendMessageEntity(message, false)
        }
    }

    /**
     * Empty text is ignored. A tagged entity gets the new text, and a null tag creates a new DATE
     * divider for now. An id of 0 means the row was never stored, so it is inserted; otherwise the
     * stored row is updated.
     */
    override fun onConfirmed(requestCode: Int, text: String, tag: Any?) {
        if (TextUtils.isEmpty(text)) {
            return
        }
        val entity: ConversationEntity
        if (tag is ConversationEntity) {
            entity = tag
            entity.setText(text)
        } else {
            entity = createDefaultEntity()
            entity.setDirection(ConversationEntity.MessageDirection.DATE)
            entity.setCreatedAt(Calendar.getInstance().time)
            entity.setText(text)
        }
        if (entity.getId() == 0L) {
            canAutoScroll = true
            sendMessageEntity(entity, false)
        } else {
            val list = ArrayList<ConversationEntity>()
            list.add(entity)
            AppDatabase.updateConversations(applicationContext, list)
        }
    }

    override fun onCancelled(requestCode: Int) {}

    /**
     * Only marks the summary for saving; the next reload from getConversations writes it.
     */
    override fun onConversationUpdated(requestCode: Int, conversation: ConversationEntity?, position: Int) {
        needsLastMessageUpdate = true
    }

    override fun onDialogButtonClick(dialogRequestCode: Int, resultCode: Int) {
        // videoLibraryDialogRequestCode identifies the video-library dialog. Positive opens the
        // library; negative stores the flag that skips the dialog from then on.
        if (dialogRequestCode == videoLibraryDialogRequestCode) {
            if (resultCode == BaseDialog.BUTTON_POSITIVE) {
                ShareUtils.openVideoLibrary(this, contact)
            } else if (resultCode == BaseDialog.BUTTON_NEGATIVE) {
                ProFeatures.getInstance().setShown(applicationContext, "OpenVideoLibrary", true)
            }
        }
    }

    private fun canSendFavourite(): Boolean {
        return true
    }

    override fun onDialogCancelled(dialogRequestCode: Int) {}

    companion object {
        /**
         * Request code that marks the video library dialog, matched in onDialogButtonClick.
         */
        private var videoLibraryDialogRequestCode: Int = 501
    }
}
