/*
 * Fills a RecyclerView of conversation summaries whose first row is a stories strip and whose
 * other rows each show one conversation from the conversations list. getItemViewType picks the row
 * kind by position, onCreateViewHolder inflates the matching layout and onBindViewHolder fills it.
 * Conversation rows get avatars, a read-state marker from applyReadState, a time label from
 * formatTimeLabel and a preview of the last message. The conversation and status lists are
 * refilled in place by setConversations and updateStatuses, and only updateStatuses notifies, for
 * row 0 alone. Both click listeners are attached to conversation rows here and handed to each new
 * StoriesAdapter for the story items.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.models.ConversationItem
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity.ReadReceiptState
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import com.tellavio.fakechat.fakenger.utils.DensityConverter
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.Companion.ImageType
import com.tellavio.fakechat.fakenger.utils.WrapContentLinearLayoutManager
import com.tellavio.fakechat.fakenger.views.CircleImageView
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The conversations list is kept by reference and changed by setConversations, so the caller's
 * list changes too; a null list gives an adapter with no rows whose setter does nothing.
 */
class ConversationListAdapter(
    private val conversations: MutableList<ConversationItem>?,
    onClickListener: View.OnClickListener,
    onLongClickListener: View.OnLongClickListener
) :
    RecyclerView.Adapter<ConversationListAdapter.ConversationBaseViewHolder>() {

    /**
     * Backs the stories row: the same instance is handed to each new StoriesAdapter, and
     * updateStatuses refills it in place rather than replacing it.
     */
    private var statuses: ArrayList<Status> = ArrayList()
    private val itemClickListener = onClickListener
    private val itemLongClickListener = onLongClickListener

    /**
     * Position indexes the conversations list directly, so index 0 is fetched for the stories row
     * as well, but only conversation holders read it. Any exception stops the rest of this row's
     * binding and is only printed.
     */
    override fun onBindViewHolder(viewHolder: ConversationBaseViewHolder, position: Int) {
        try {
            conversations?.let { safeConversations ->
                val conv = safeConversations[position]
                val contact = conv.contact
                val isGroup = contact?.isGroup ?: false
                val context = viewHolder.itemView.context
                if (viewHolder is ConversationViewHolder) {
                    viewHolder.nameView.text = contact?.name
                    // Groups and null contacts keep default_user. Only a known non-group contact
                    // with isMale false gets the female placeholder, which is also the fallback
                    // for every avatar and for the seen marker in applyReadState.
                    var defaultIcon = R.drawable.default_user
                    if (!isGroup && contact != null && !contact.isMale) {
                        defaultIcon = R.drawable.default_user_female
                    }
                    // Both visibilities are set in each branch because holders are recycled
                    // between group and one-to-one rows. A group shows profilePath and
                    // profilePath2 side by side in the container.
                    if (isGroup) {
                        viewHolder.profilePic.visibility = View.GONE
                        viewHolder.groupPicContainer.visibility = View.VISIBLE
                        DensityConverter.loadImage(
                            viewHolder.groupProfilePic1,
                            contact?.profilePath,
                            defaultIcon
                        )
                        DensityConverter.loadImage(
                            viewHolder.groupProfilePic2,
                            contact?.profilePath2,
                            defaultIcon
                        )
                    } else {
                        viewHolder.profilePic.visibility = View.VISIBLE
                        viewHolder.groupPicContainer.visibility = View.GONE
                        DensityConverter.loadImage(
                            viewHolder.profilePic,
                            contact?.profilePath,
                            defaultIcon
                        )
                    }
                    applyReadState(context, viewHolder, contact, defaultIcon)
                    viewHolder.timeView.text = formatTimeLabel(context, conv.date)
                    // The placeholder stays when direction is null, DATE or HEADER, or when the
                    // type is none of TEXT, FAVOURITE, IMAGE or VIDEO.
                    var lastMessage: String? = "Hi..."
                    if (conv.direction != null && conv.direction != MessageDirection.DATE && conv.direction != MessageDirection.HEADER) {
                        if (conv.type == MessageType.TEXT || conv.type == MessageType.FAVOURITE) {
                            val convMsg = conv.text ?: ""
                            var prefix = ""
                            // Only outgoing text gets the you string plus ": " in front. A null
                            // text gives just the prefix, or an empty preview for incoming
                            // messages.
                            if (conv.direction == MessageDirection.OUTGOING) {
                                prefix = viewHolder.lastMessageView.context.getString(R.string.you) + ": "
                            }
                            lastMessage = prefix + convMsg
                        } else if (conv.type == MessageType.IMAGE) {
                            // Photo and video previews name the sender through a format string.
                            // Outgoing messages use the you string, an incoming one-to-one message
                            // uses the contact's name, and an incoming group message or one with
                            // no contact uses an empty name.
                            var who = viewHolder.lastMessageView.context.getString(R.string.you)
                            if (conv.direction == MessageDirection.INCOMING) {
                                who = if (isGroup || contact == null) {
                                    ""
                                } else {
                                    contact.name ?: ""
                                }
                            }
                            lastMessage = String.format(
                                Locale.getDefault(),
                                viewHolder.lastMessageView.context.getString(R.string.sent_a_photo),
                                who
                            )
                        } else if (conv.type == MessageType.VIDEO) {
                            // Same sender rule as the photo branch, but with the video format
                            // string.
                            var who = viewHolder.lastMessageView.context.getString(R.string.you)
                            if (conv.direction == MessageDirection.INCOMING) {
                                who = if (isGroup || contact == null) {
                                    ""
                                } else {
                                    contact.name ?: ""
                                }
                            }
                            lastMessage = String.format(
                                Locale.getDefault(),
                                viewHolder.lastMessageView.context.getString(R.string.sent_a_video),
                                who
                            )
                        }
                    }
                    viewHolder.lastMessageView.text = lastMessage
                    // Favourite messages also take the text preview path above; the thumbs-up is
                    // their only extra mark.
                    if (conv.type == MessageType.FAVOURITE) {
                        viewHolder.thumbsUpView.visibility = View.VISIBLE
                    } else {
                        viewHolder.thumbsUpView.visibility = View.GONE
                    }
                    // The online dot shows only for a one-to-one contact whose activeState is
                    // ACTIVE_NOW. The safe calls cover a layout without this view.
                    if (!isGroup && contact?.activeState == ContactEntity.ContactActivityState.ACTIVE_NOW) {
                        viewHolder.onlineIndicator?.visibility = View.VISIBLE
                    } else {
                        viewHolder.onlineIndicator?.visibility = View.GONE
                    }
                    // Both views carry the ConversationItem under R.id.contact, so a click handler
                    // can tell which conversation was tapped from whichever of the two views it
                    // receives.
                    viewHolder.itemView.setTag(R.id.contact, conv)
                    viewHolder.profilePic.setTag(R.id.contact, conv)
                } else if (viewHolder is StoriesViewHolder) {
                    // A fresh StoriesAdapter and layout manager are built on every bind of this
                    // row, so notifyItemChanged(0) from updateStatuses is enough to show new
                    // statuses.
                    val adapter = StoriesAdapter(statuses, itemClickListener, itemLongClickListener)
                    viewHolder.storiesList.adapter = adapter
                    viewHolder.storiesList.layoutManager =
                        WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    // The search box shows only when the isNewLayout preference is set. The
                    // container may be missing from the layout, hence the safe calls.
                    if (AppPreferences.getInstance().isNewLayout) {
                        viewHolder.searchContainer?.visibility = View.VISIBLE
                    } else {
                        viewHolder.searchContainer?.visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationBaseViewHolder {
        // viewType 0 comes only from position 0, as set in getItemViewType. The stories row gets
        // no listeners on its root, because its listeners reach the story items through
        // StoriesAdapter instead.
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_contacts_list_stories, null)
            StoriesViewHolder(view, itemClickListener)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_contacts_list_item, null)
            view.setOnClickListener(itemClickListener)
            view.setOnLongClickListener(itemLongClickListener)
            ConversationViewHolder(view, itemClickListener)
        }
    }

    /**
     * Refills the shared statuses list, with null meaning empty, then rebinds row 0 so that a new
     * StoriesAdapter picks up the change. The itemCount check avoids notifying position 0 when the
     * adapter has no rows.
     */
    fun updateStatuses(statuses: List<Status>?) {
        this.statuses.clear()
        statuses?.let { this.statuses.addAll(it) }
        if (itemCount > 0) {
            notifyItemChanged(0)
        }
    }

    /**
     * Styles the row by the contact's readReceiptState, treating a null contact as READ. RECEIVED
     * gives bold text and a tinted unread dot, SEEN a bordered avatar of the contact, and
     * NOT_RECEIVED and NOT_SENT a grey filled or outlined check. READ hides the marker. Any
     * exception is swallowed with nothing logged.
     */
    private fun applyReadState(
        context: Context,
        viewHolder: ConversationViewHolder,
        contact: ContactEntity?,
        defaultIcon: Int
    ) {
        try {
            val readReceiptState = contact?.readReceiptState ?: ReadReceiptState.READ
            if (readReceiptState == ReadReceiptState.RECEIVED) {
                // Bold keeps the current typeface family. The other states pass null, which resets
                // the text to the default family at normal weight.
                viewHolder.nameView.setTypeface(viewHolder.nameView.typeface, Typeface.BOLD)
                viewHolder.lastMessageView.setTypeface(viewHolder.lastMessageView.typeface, Typeface.BOLD)
            } else {
                viewHolder.nameView.setTypeface(null, Typeface.NORMAL)
                viewHolder.lastMessageView.setTypeface(null, Typeface.NORMAL)
            }

            val unreadColor = ContextCompat.getColor(context, R.color.main_green)
            val notDeliveredColor = ContextCompat.getColor(context, R.color.light_grey)

            // Reset first so that only the SEEN branch leaves a border, since a recycled view may
            // still have one from an earlier bind.
            viewHolder.unreadIndicator.borderWidth = 0;

            when (readReceiptState) {
                ReadReceiptState.RECEIVED -> {
                    viewHolder.unreadIndicator.visibility = View.VISIBLE
                    viewHolder.unreadIndicator.setImageResource(R.drawable.unread_indicator)
                    DensityConverter.setTint(viewHolder.unreadIndicator, unreadColor)
                }
                ReadReceiptState.SEEN -> {
                    viewHolder.unreadIndicator.visibility = View.VISIBLE
                    viewHolder.unreadIndicator.borderWidth = DensityConverter.dpToPx(context, 1.5f).toInt()
                    // Clears a colour filter that a recycled marker may still carry from a tinted
                    // state, so that the avatar is drawn untinted.
                    viewHolder.unreadIndicator.colorFilter = null
                    // The placeholder is set first so the marker doesn't keep an earlier row's
                    // image. ImageLoader also receives defaultIcon as its fallback.
                    viewHolder.unreadIndicator.setImageResource(defaultIcon)
                    if (!TextUtils.isEmpty(contact?.profilePath)) {
                        ImageLoader.load(
                            contact?.profilePath, null,
                            ImageType.PROFILE, defaultIcon,
                            viewHolder.unreadIndicator, true
                        )
                    } else {
                        viewHolder.unreadIndicator.setImageResource(defaultIcon)
                    }
                }
                ReadReceiptState.READ -> {
                    viewHolder.unreadIndicator.visibility = View.GONE
                }
                ReadReceiptState.NOT_RECEIVED -> {
                    viewHolder.unreadIndicator.visibility = View.VISIBLE
                    viewHolder.unreadIndicator.setImageResource(R.drawable.ic_check_circle_black_24dp)
                    DensityConverter.setTint(viewHolder.unreadIndicator, notDeliveredColor)
                }

                ReadReceiptState.NOT_SENT -> {
                    viewHolder.unreadIndicator.visibility = View.VISIBLE
                    viewHolder.unreadIndicator.setImageResource(R.drawable.ic_check_circle_outline_black_24dp)
                    DensityConverter.setTint(viewHolder.unreadIndicator, notDeliveredColor)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Labels under 24 h (86,400,000 ms) show the time, under 7 days (604,800,000 ms) the weekday,
     * and older ones the date. For example, 3 h ago gives a time, 3 days ago a weekday and 10 days
     * ago a date. For a null date, or one not earlier than now, timeLabel stays null.
     */
    private fun formatTimeLabel(context: Context, date: Date?): String {
        var timeLabel: String? = null
        if (date != null) {
            val current = Calendar.getInstance().timeInMillis
            val messageTime = date.time
            if (current > messageTime) {
                val diff = current - messageTime
                // Both limits fit in Int: 7 * 24 * 60 * 60 * 1000 is 604,800,000, below
                // Int.MAX_VALUE. It is widened to Long when compared with diff.
                timeLabel = if (diff < 24 * 60 * 60 * 1000) {
                    ClickUtils.formatTime(date)
                } else if (diff < 7 * 24 * 60 * 60 * 1000) {
                    ClickUtils.formatDayOfWeek(date)
                } else {
                    ClickUtils.formatDate(date)
                }
            }
        }
        // The result always starts with the dot string and a space, so a null date or a date not
        // in the past gives just that prefix.
        return context.getString(R.string.dot) + " " + (timeLabel ?: "")
    }

    override fun getItemCount(): Int {
        // Index 0 of the list backs the stories row, so the row count equals the list size rather
        // than the size plus one.
        return conversations?.size ?: 0
    }

    /**
     * Replaces the contents of the constructor's list in place. A null argument or a null backing
     * list changes nothing. No notification is sent here, so the caller has to notify the adapter
     * afterwards.
     */
    fun setConversations(conversations: List<ConversationItem>?) {
        conversations?.let {
            this.conversations?.clear()
            this.conversations?.addAll(it)
        }
    }

    // Position 0 is the stories row, every other position is a conversation
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    /**
     * This is the common base type, which lets one adapter return both row kinds from
     * onCreateViewHolder.
     */
    abstract inner class ConversationBaseViewHolder(v: View) : RecyclerView.ViewHolder(v)

    inner class ConversationViewHolder(v: View) : ConversationBaseViewHolder(v) {
        val nameView: TextView = v.findViewById(R.id.tvName)
        val lastMessageView: TextView = v.findViewById(R.id.tvLastMessage)
        val timeView: TextView = v.findViewById(R.id.tvTime)
        val unreadIndicator: CircleImageView = v.findViewById(R.id.ivUnread)
        val profilePic: CircleImageView = v.findViewById(R.id.civProfilePic)
        val groupProfilePic1: CircleImageView = v.findViewById(R.id.civProfilePicGroup1)
        val groupProfilePic2: CircleImageView = v.findViewById(R.id.civProfilePicGroup2)
        val groupPicContainer: RelativeLayout = v.findViewById(R.id.rlGroupProfilePicContainer)
        val thumbsUpView: ImageView = v.findViewById(R.id.ivThumbsUp)
        /**
         * This view is nullable because the layout may not contain it, in which case findViewById
         * returns null.
         */
        val onlineIndicator: RelativeLayout? = v.findViewById(R.id.rlOnlineIndicatorNew)

        constructor(v: View, onClickListener: View.OnClickListener) : this(v)
    }

    /**
     * Holds the horizontal stories list and the optional search box of row 0.
     */
    inner class StoriesViewHolder(
        v: View,
        onClickListener: View.OnClickListener
    ) : ConversationBaseViewHolder(v) {
        val storiesList: RecyclerView = v.findViewById(R.id.rvStories)
        /**
         * This view is nullable for the same reason as onlineIndicator: the inflated layout may
         * not contain it.
         */
        val searchContainer: RelativeLayout? = v.findViewById(R.id.rlSearchContainerNew)
    }

}
