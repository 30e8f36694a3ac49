/*
 * Shows a list of ConversationEntity rows as a RecyclerView chat thread and plays audio messages
 * through one shared MediaPlayer. getItemViewType maps each row to a view type from its position,
 * message type and direction. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it, choosing bubble shapes, padding and avatars by comparing each row
 * with its neighbours. Playback state lives in mediaPlayer, currentAudioHolder and
 * playingPosition: AudioConversationHolder.onClick changes it, preparePlayer starts asynchronous
 * preparation, and the prepared and completion listeners update the play icon. stopPlayback and
 * onViewRecycled let the owner and RecyclerView tear that state down.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.DensityConverter
import com.tellavio.fakechat.fakenger.utils.ThemeRegistry
import com.tellavio.fakechat.fakenger.views.CircleImageView
import java.io.File

/**
 * The adapter only reads the conversation list, and a null list yields zero items. groupMembers is
 * keyed by sender id. The contact can be swapped later through setContact. The two listeners go on
 * row views and on inner views such as images and reply text.
 */
class ConversationAdapter(private val context: Context,
                          private val conversations: List<ConversationEntity>?,
                          private var contact: ContactEntity?,
                          private val groupMembers: LongSparseArray<GroupMemberEntity>?,
                          private val itemClickListener: View.OnClickListener,
                          private val itemLongClickListener: View.OnLongClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * There is at most one player at a time. preparePlayer creates a fresh instance each time it
     * prepares, and releasePlayer releases it and sets this back to null.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Media is capped at 65% of the screen width (ClickUtils.getScreenWidth) and 50% of its height. With 1080 ×
     * 1920 that is 702 × 960, truncated by toInt().
     */
    private val maxMediaWidth: Float = ClickUtils.getScreenWidth() * 0.65f
    private val maxMediaHeight: Float = ClickUtils.getScreenHeight() * 0.5f

    /**
     * The holder whose play button mirrors the player. It is cleared on completion and when that
     * holder is recycled, so later icon updates never reach a view that was reused for another
     * row.
     */
    private var currentAudioHolder: AudioConversationHolder? = null
    /**
     * The adapter position of the audio row last tapped to play. Only completion resets it to
     * NO_POSITION. onBindViewHolder compares against it, so a row rebound at this position shows
     * pause while the player is still playing.
     */
    private var playingPosition = RecyclerView.NO_POSITION

    /**
     * These four hold drawable ids for incoming bubbles. They are filled in init from theme
     * attributes, with built-in shapes as the fallback.
     */
    @DrawableRes private val incomingBubbleDrawable: Int
    @DrawableRes private val incomingTopDrawable: Int
    @DrawableRes private val incomingCenterDrawable: Int
    @DrawableRes private val incomingBottomDrawable: Int

    /**
     * getItemViewType returns these codes for media and favourite rows and MessageDirection
     * ordinals for all other rows. onCreateViewHolder tells the two kinds apart purely by value.
     */
    companion object {
        private val OUTGOING_MEDIA_TYPE = 50
        private val INCOMING_MEDIA_TYPE = 51

        private val OUTGOING_FAVOURITE_TYPE = 52
        private val INCOMING_FAVOURITE_TYPE = 53

        /**
         * Exposes the outgoing favourite view-type code to code outside the adapter.
         */
        fun getOutgoingFavouriteType(): Int = OUTGOING_FAVOURITE_TYPE
    }

    /**
     * Each lookup uses a fresh TypedValue and resolveRefs = true, so a theme attribute that points
     * at a drawable yields that drawable's resource id. If the current theme does not define the
     * attribute, resolveAttribute returns false and the matching built-in shape is used.
     */
    init {
        var typedValue: TypedValue

        var theme = context.theme

        typedValue = TypedValue()
        this.incomingBubbleDrawable = if (theme.resolveAttribute(R.attr.chatBubbleIncomingNormal, typedValue, true))
            typedValue.resourceId
        else
            R.drawable.shape_incoming_message

        typedValue = TypedValue()
        this.incomingTopDrawable = if (theme.resolveAttribute(R.attr.chatBubbleIncomingTop, typedValue, true))
            typedValue.resourceId
        else
            R.drawable.shape_incoming_message_top

        typedValue = TypedValue()
        this.incomingCenterDrawable = if (theme.resolveAttribute(R.attr.chatBubbleIncomingCenter, typedValue, true))
            typedValue.resourceId
        else
            R.drawable.shape_incoming_message_center

        typedValue = TypedValue()
        this.incomingBottomDrawable = if (theme.resolveAttribute(R.attr.chatBubbleIncomingBottom, typedValue, true))
            typedValue.resourceId
        else
            R.drawable.shape_incoming_message_bottom
    }

    /**
     * The player is not stopped here. Only the icon is reset and the holder reference dropped, so
     * playback continues while the row is off screen. playingPosition is kept, so the row shows
     * the right icon when it is bound again.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is AudioConversationHolder && this.playingPosition == holder.adapterPosition) {
            showPlayIcon(this.currentAudioHolder)
            this.currentAudioHolder = null
        }
    }

    /**
     * Resets the current row's icon and then releases the player. playingPosition and
     * currentAudioHolder keep their values. A later tap on that row is therefore treated as the
     * same row, finds no player, and preparePlayer starts the clip again from the beginning. Any
     * exception is swallowed.
     */
    fun stopPlayback() {
        try {
            if (this.currentAudioHolder != null) {
                showPlayIcon(this.currentAudioHolder)
            }

            this.releasePlayer()
        } catch (e: Exception) {

        }
    }

    /**
     * Plain incoming and outgoing rows both get an AudioConversationHolder, because that holder
     * serves text and audio messages alike and onBindViewHolder decides which part to show. Any
     * view type not matched here falls through to the date layout. This includes every
     * MessageDirection ordinal other than INCOMING, OUTGOING and HEADER.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == ConversationEntity.MessageDirection.INCOMING.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_incoming, null)
            view.setOnClickListener(this.itemClickListener)
            view.setOnLongClickListener(this.itemLongClickListener)
            viewHolder = AudioConversationHolder(view, this.itemClickListener, this.itemLongClickListener)
        } else if (viewType == ConversationEntity.MessageDirection.OUTGOING.ordinal) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_outgoing, null)
            view.setOnClickListener(this.itemClickListener)
            view.setOnLongClickListener(this.itemLongClickListener)
            viewHolder = AudioConversationHolder(view, this.itemClickListener, this.itemLongClickListener)
        } else if (viewType == INCOMING_MEDIA_TYPE) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_incoming_media, null)
            view.setOnLongClickListener(this.itemLongClickListener)
            view.setOnClickListener(this.itemClickListener)
            viewHolder = MediaConversationHolder(view, this.itemClickListener, this.itemLongClickListener)
        } else if (viewType == OUTGOING_MEDIA_TYPE) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_outgoing_media, null)
            view.setOnLongClickListener(this.itemLongClickListener)
            view.setOnClickListener(this.itemClickListener)
            viewHolder = MediaConversationHolder(view, this.itemClickListener, this.itemLongClickListener)
        } else if (viewType == INCOMING_FAVOURITE_TYPE) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_incoming_favourite, null)
            view.setOnLongClickListener(this.itemLongClickListener)
            view.setOnClickListener(this.itemClickListener)
            viewHolder = FavouriteConversationHolder(view)
        } else if (viewType == OUTGOING_FAVOURITE_TYPE) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_outgoing_favourite, null)
            view.setOnLongClickListener(this.itemLongClickListener)
            view.setOnClickListener(this.itemClickListener)
            viewHolder = FavouriteConversationHolder(view)
        } else if (viewType == ConversationEntity.MessageDirection.HEADER.ordinal) {
            // The header row's click listener is set inside HeaderConversationHolder's init. It
            // gets no long-click listener.
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_header, null)
            viewHolder = HeaderConversationHolder(view, this.itemClickListener)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_date, null)
            view.setOnClickListener(this.itemClickListener)
            view.setOnLongClickListener(this.itemLongClickListener)
            // DateConversationHolder is not a BaseConversationHolder, so none of the avatar,
            // status or padding bindings apply to date rows.
            viewHolder = DateConversationHolder(view)
        }

        return viewHolder
    }

    /**
     * Only the field is replaced. Nothing is notified, so visible rows show the new contact only
     * after they are bound again.
     */
    fun setContact(contact: ContactEntity?) {
        this.contact = contact
    }

    /**
     * The stored preference value is first used as a key into ThemeRegistry.themesById. If a theme
     * matches, its colorRes is resolved into a colour. Otherwise the stored int itself is returned
     * and used directly as the colour.
     */
    private fun getThemeColor(context: Context): Int {
        var color = AppPreferences.getInstance().getThemeColor()
        val theme = ThemeRegistry.themesById.get(color)
        if (theme != null) {
            color = ContextCompat.getColor(context, theme.colorRes)
        }

        return color

    }

    override fun getItemCount(): Int {
        return this.conversations?.size ?: 0
    }

    /**
     * Returns true only when a new player was created and prepareAsync was started; playback
     * itself begins later in the prepared listener. releasePlayer reports true only when it
     * stopped a playing player, and in that case nothing new is prepared. A paused player, by
     * contrast, is released and replaced, so resuming restarts the clip. The path comes from
     * ImageLoader.resolvePath with the contact id, or 0 when there is no contact. An empty path
     * returns false without creating a player.
     */
    private fun preparePlayer(context : Context, conversation: ConversationEntity): Boolean {
        try {
            if (!this.releasePlayer()) {
                val path:String? = ImageLoader.resolvePath(conversation.fileName, (contact?.id ?: 0L).toString(), ImageLoader.Companion.ImageType.MEDIA, forceNew = false)
                if (!TextUtils.isEmpty(path)) {
                    // an unprepared player is needed so that prepareAsync() reaches the prepared listener
                    this.mediaPlayer = MediaPlayer()
                    mediaPlayer?.setDataSource(context, Uri.parse(path))
                    mediaPlayer?.setOnPreparedListener { _: MediaPlayer ->
                        try {
                            mediaPlayer?.start()
                            refreshPlayIcon()
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // On completion the player is released and the icon reset. Both pieces of
                    // tracking state are then cleared, so the next tap on any row, including this
                    // one, counts as a new selection.
                    mediaPlayer?.setOnCompletionListener { _: MediaPlayer ->
                        releasePlayer()
                        if (currentAudioHolder != null) {
                            showPlayIcon(currentAudioHolder)
                        }

                        playingPosition = RecyclerView.NO_POSITION
                        currentAudioHolder = null
                    }

                    mediaPlayer?.prepareAsync()
                    return true
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Changes only the button image and leaves the player untouched. A null holder or a holder
     * without a play button is ignored.
     */
    private fun showPlayIcon(holder: AudioConversationHolder?) {
        try {
            if (holder != null) {
                val audioPlayButton = holder.audioPlayButton
                audioPlayButton?.setImageResource(R.drawable.ic_play_arrow_black_24dp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Position 0 is the header whatever its entity holds. Image and video rows map to a media
     * type. Favourite rows map to a favourite type. All other rows use their direction's ordinal.
     * A media or favourite row whose direction is null or anything but INCOMING gets the outgoing
     * variant. A non-media, non-favourite row with a null direction keeps type 0.
     */
    override fun getItemViewType(position: Int): Int {
        var type = 0
        if (conversations != null) {
            val conversationEntity = conversations[position]
            if (position == 0) {
                type = ConversationEntity.MessageDirection.HEADER.ordinal
            } else if (conversationEntity.type != ConversationEntity.MessageType.IMAGE && conversationEntity.type != ConversationEntity.MessageType.VIDEO) {
                if (conversationEntity.type == ConversationEntity.MessageType.FAVOURITE) {
                    type = if (conversationEntity.direction == ConversationEntity.MessageDirection.INCOMING) {
                        INCOMING_FAVOURITE_TYPE
                    } else {
                        OUTGOING_FAVOURITE_TYPE
                    }
                } else if (conversationEntity.direction != null) {
                    type = conversationEntity.direction!!.ordinal
                }
            } else {
                type = if (conversationEntity.direction == ConversationEntity.MessageDirection.INCOMING) {
                    INCOMING_MEDIA_TYPE
                } else {
                    OUTGOING_MEDIA_TYPE
                }
            }
        }

        return type
    }

    /**
     * Every view a holder might show is reset first, because recycled holders keep state from
     * earlier rows. Binding runs inside one try block, so a failure part-way through leaves the
     * row partly bound. The conversation and position tags are still set afterwards.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(conversations != null) {
            val conversationEntity = this.conversations[position]

            val itemView = holder.itemView
            val context = itemView.context

            // With no contact, the id falls back to 0, isGroup to false and isMale to true, and
            // the header texts fall back to string resources.
            val contactId = contact?.id ?: 0L
            val contactName = contact?.name
            val contactProfilePictureUrl = contact?.profilePath
            val contactFriendsText = contact?.status ?: context.getString(R.string.you_re_friends_on_facebook)
            val contactLivesInText = contact?.about ?: context.getString(R.string.lives_in)

            var contactIsGroup = contact?.isGroup ?: false
            val contactIsMale = contact?.isMale ?: true

            try {
                // The female default avatar is used only for a one-to-one contact marked as not
                // male. Groups and unknown contacts get the default user image.
                var defaultAvatarResId = if (contactIsGroup || contactIsMale) R.drawable.default_user else R.drawable.default_user_female

                // This branch covers text/audio, media and favourite rows. Header and date holders
                // skip it.
                if (holder is BaseConversationHolder) {
                    holder.avatar?.setImageResource(defaultAvatarResId)
                    holder.seenAvatar?.setImageResource(defaultAvatarResId)

                    holder.seenAvatar?.visibility = View.INVISIBLE
                    holder.groupMemberName?.visibility = View.GONE

                    holder.bottomPadding?.visibility = View.GONE

                    // The spacer shows under the last row, under a row whose next row has a
                    // different direction, and under a favourite followed by a non-favourite. For
                    // example, with rows OUT, OUT, IN, only the second OUT row gets the spacer.
                    if (position == this.conversations.size - 1) {
                        holder.bottomPadding?.visibility = View.VISIBLE
                    } else if (position + 1 < this.conversations.size) {
                        val nextConversation = this.conversations[position + 1]
                        if (nextConversation.direction != conversationEntity.direction) {
                            holder.bottomPadding?.visibility = View.VISIBLE
                        } else if (conversationEntity.type == ConversationEntity.MessageType.FAVOURITE && nextConversation.type != ConversationEntity.MessageType.FAVOURITE) {
                            holder.bottomPadding?.visibility = View.VISIBLE
                        }
                    }

                    if (conversationEntity.direction == ConversationEntity.MessageDirection.INCOMING) {
                        // contactIsGroup picks the path here. False loads the contact's own avatar.
                        // True takes the avatar and name from groupMembers by senderId.
                        if (!contactIsGroup) {
                            ImageLoader.load(contactProfilePictureUrl, null, ImageLoader.Companion.ImageType.PROFILE, defaultAvatarResId, holder.avatar, true)
                        } else {
                            holder.avatar?.setImageResource(defaultAvatarResId)

                            //show group user name and avatar here
                            var groupMember = this.groupMembers?.get(conversationEntity.senderId)
                            // When the sender is not in groupMembers, the default avatar set just
                            // above stays in place and no name is shown.
                            if (groupMember != null) {
                                ImageLoader.load(groupMember.profilePath, null, ImageLoader.Companion.ImageType.PROFILE, defaultAvatarResId, holder.avatar, true)
                            }

                            val senderId = conversationEntity.senderId
                            var shouldShowName = false
                            // Position 0 is the header, so position 1 is the first message and
                            // shows the name. From position 2 on, the name is shown unless the
                            // previous row is also incoming from the same sender. For example,
                            // rows 2 and 3 both from sender 7: row 2 shows the name if row 1
                            // differs, and row 3 hides it.
                            if (position > 1) {
                                val priorConversationEntity = this.conversations[position - 1]
                                if (!(priorConversationEntity.direction == ConversationEntity.MessageDirection.INCOMING && priorConversationEntity.senderId == senderId)) {
                                    shouldShowName = true
                                }
                            } else if (conversationEntity.direction == ConversationEntity.MessageDirection.INCOMING) {
                                shouldShowName = true
                            }

                            if (shouldShowName) {
                                val groupMemberName = groupMember?.name
                                // An empty or null member name leaves the label hidden even when
                                // shouldShowName is true.
                                if (!TextUtils.isEmpty(groupMemberName)) {
                                    holder.groupMemberName?.visibility = View.VISIBLE
                                    holder.groupMemberName?.text = groupMemberName
                                }
                            }
                        }


                        // The avatar is hidden when the next row is grouped with this one. The
                        // last row always keeps it visible.
                        if (position + 1 < conversations.size && conversations[position + 1].isGroupedWithPrevious) {
                            holder.avatar?.visibility = View.INVISIBLE
                        } else {
                            holder.avatar?.visibility = View.VISIBLE
                        }
                    }

                    // The like count is hidden on every row. The status icon is hidden unless the
                    // delivery status below is SENT or DELIVERED.
                    holder.likeCount?.visibility = View.GONE

                    holder.statusIcon?.visibility = View.GONE
                    val statusColor = getThemeColor(context)

                    // SENT shows an outlined circle whose stroke and icon take the theme colour.
                    // DELIVERED shows a filled circle in the theme colour with a white icon. If
                    // the background is not a GradientDrawable, the cast throws and the drawable
                    // keeps its own colours.
                    if (conversationEntity.deliveryStatus == ConversationEntity.DeliveryStatus.SENT) {
                        holder.statusIcon?.visibility = View.VISIBLE
                        holder.statusIcon?.setBackgroundResource(R.drawable.shape_circle_messenger_blue_border)
                        holder.statusIcon?.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN)

                        try {
                            val gradientDrawable = holder.statusIcon?.background as GradientDrawable
                            gradientDrawable.setStroke(1, statusColor)
                        } catch (ignored: Exception) {
                        }

                    } else if (conversationEntity.deliveryStatus == ConversationEntity.DeliveryStatus.DELIVERED) {
                        holder.statusIcon?.visibility = View.VISIBLE
                        holder.statusIcon?.setBackgroundResource(R.drawable.shape_circle_messenger_blue_for_color_change_fix)
                        holder.statusIcon?.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
                        try {
                            val gradientDrawable = holder.statusIcon?.background as GradientDrawable
                            gradientDrawable.setColor(statusColor)
                        } catch (ignored: Exception) {
                        }

                    }

                    // The seen avatar appears only on the final row of a one-to-one chat, and only
                    // when that row is outgoing and marked SEEN.
                    if (!contactIsGroup && position == conversations.size - 1 && conversationEntity.direction == ConversationEntity.MessageDirection.OUTGOING && conversationEntity.deliveryStatus == ConversationEntity.DeliveryStatus.SEEN) {
                        holder.seenAvatar?.visibility = View.VISIBLE
                        holder.seenAvatar?.setImageResource(defaultAvatarResId)

                        if (!TextUtils.isEmpty(contactProfilePictureUrl)) {
                            ImageLoader.load(contactProfilePictureUrl, null, ImageLoader.Companion.ImageType.PROFILE, defaultAvatarResId, holder.seenAvatar, true)
                        }
                    }
                }

                // The branches below are exclusive. Audio holders take the else branch; media,
                // date, favourite and header holders each have their own case.
                if (holder !is AudioConversationHolder) {
                    if (holder is MediaConversationHolder) {
                        // The play overlay is shown for every media row that is not an IMAGE,
                        // which in getItemViewType means VIDEO.
                        if (conversationEntity.type == ConversationEntity.MessageType.IMAGE) {
                            holder.playVideoButton?.visibility = View.GONE

                        } else {
                            holder.playVideoButton?.visibility = View.VISIBLE
                        }

                        if (conversationEntity.fileName != null) {
                            val image = holder.image
                            if (image != null) {
                                try {
                                    // override() asks Glide to decode no larger than the media cap
                                    // from the fields above, and ALL caches both the source and
                                    // the resized result on disk. A null path throws inside File,
                                    // and the catch lets binding continue.
                                    val path:String? = ImageLoader.resolvePath(conversationEntity.fileName, contactId.toString(), ImageLoader.Companion.ImageType.MEDIA, forceNew = false)
                                    Glide.with(context)
                                            .load(File(path))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .apply(RequestOptions().placeholder(R.drawable.conversation_placeholder).override(maxMediaWidth.toInt(), maxMediaHeight.toInt()))
                                            .into(image)
                                } catch (e: Exception) {
                                }
                            }

                        } else {
                            holder.image?.setImageResource(R.drawable.conversation_placeholder)
                        }

                        // The entity is also tagged on the image view because the image has its
                        // own click listeners, separate from the row's.
                        holder.image?.setTag(R.id.conversation, conversationEntity)
                    } else if (holder is DateConversationHolder) {
                        // For date rows the label is the entity's text as stored; no date
                        // formatting happens here.
                        holder.dateView?.text = conversationEntity.text
                    } else if (holder is FavouriteConversationHolder) {
                        // Only the main favourite icon is tinted with the theme colour.
                        // favouriteInverseIcon is not touched here.
                        DensityConverter.setTint(holder.favouriteIcon, getThemeColor(context))
                    } else if (holder is HeaderConversationHolder) {
                        // For groups the whole header container is hidden. Otherwise it shows the
                        // avatar, an online dot for ACTIVE_NOW, the name, and two info lines.
                        if (!contactIsGroup) {
                            if (!TextUtils.isEmpty(contactProfilePictureUrl)) {
                                ImageLoader.load(contactProfilePictureUrl, null, ImageLoader.Companion.ImageType.PROFILE, defaultAvatarResId, holder.headerAvatar, true)
                            } else {
                                holder.headerAvatar?.setImageResource(defaultAvatarResId)
                            }

                            if (contact?.activeState === ContactEntity.ContactActivityState.ACTIVE_NOW) {
                                holder.onlineIndicator?.visibility = View.VISIBLE
                            } else {
                                holder.onlineIndicator?.visibility = View.GONE
                            }

                            holder.nameView?.text = contactName

                            // A null status falls back to the string resource, but an empty status
                            // hides the line. contactLivesInText below follows the same rule with
                            // about.
                            if (TextUtils.isEmpty(contactFriendsText)) {
                                holder.aboutView?.visibility = View.GONE
                            } else {
                                holder.aboutView?.visibility = View.VISIBLE
                                holder.aboutView?.text = contactFriendsText
                            }

                            if (TextUtils.isEmpty(contactLivesInText)) {
                                holder.aboutDataView?.visibility = View.GONE
                            } else {
                                holder.aboutDataView?.visibility = View.VISIBLE
                                holder.aboutDataView?.text = contactLivesInText
                            }
                        } else {
                            holder.containerLayout?.visibility = View.GONE
                        }

                    }
                } else {
                    // One holder serves both kinds of message. Audio rows hide the text and show
                    // the player strip, and text rows do the reverse. The message text is left
                    // INVISIBLE rather than GONE.
                    if (conversationEntity.type == ConversationEntity.MessageType.AUDIO) {
                        holder.audioContainer?.visibility = View.VISIBLE
                        holder.messageText?.text = ""
                        holder.messageText?.visibility = View.INVISIBLE

                        // Only the row at playingPosition can show pause, and only while the
                        // player is actually playing. Every other row shows play.
                        if (position == this.playingPosition) {
                            if (this.isPlaying()) {
                                holder.audioPlayButton?.setImageResource(R.drawable.ic_pause_black_24dp)
                            } else {
                                holder.audioPlayButton?.setImageResource(R.drawable.ic_play_arrow_black_24dp)
                            }
                        } else {
                            holder.audioPlayButton?.setImageResource(R.drawable.ic_play_arrow_black_24dp)
                        }

                        holder.audioLength?.text = conversationEntity.duration
                    } else {
                        holder.messageText?.visibility = View.VISIBLE
                        holder.audioContainer?.visibility = View.GONE
                        holder.messageText?.text = conversationEntity.text
                    }

                    // The incoming shape follows the run of consecutive incoming rows. Take rows
                    // OUT, IN, IN, IN, OUT at positions 1 to 5: row 2 is top, row 3 center, row 4
                    // bottom. A lone incoming row between outgoing ones gets the full bubble.
                    // TYPING rows always use the full bubble, and position 0 uses top. Reading
                    // position - 1 is safe because position 0 is handled first.
                    if (conversationEntity.direction == ConversationEntity.MessageDirection.INCOMING) {
                        var background = if (position == 0) {
                            this.incomingTopDrawable
                        } else {
                            if (conversationEntity.type == ConversationEntity.MessageType.TYPING) {
                                this.incomingBubbleDrawable
                            } else if (this.conversations[position - 1].direction != ConversationEntity.MessageDirection.INCOMING) {
                                if (position + 1 < this.conversations.size) {
                                    if (this.conversations[position + 1].direction != ConversationEntity.MessageDirection.INCOMING) {
                                        this.incomingBubbleDrawable
                                    } else {
                                        this.incomingTopDrawable
                                    }
                                } else {
                                    this.incomingBubbleDrawable
                                }
                            } else {
                                if (position + 1 < this.conversations.size) {
                                    if (this.conversations[position + 1].direction != ConversationEntity.MessageDirection.INCOMING) {
                                        this.incomingBottomDrawable
                                    } else {
                                        this.incomingCenterDrawable
                                    }
                                } else {
                                    this.incomingBottomDrawable
                                }
                            }
                        }

                        holder.messageText?.setBackgroundResource(background)
                        holder.audioContainer?.setBackgroundResource(background)
                    } else if (conversationEntity.direction == ConversationEntity.MessageDirection.OUTGOING) {
                        // The outgoing shape follows the same run logic as incoming, with top as
                        // the default that position 0 keeps. The last row of a run, or the end of
                        // the list, ends in bottom. A single row not preceded by an outgoing row
                        // gets the full bubble.
                        var background = R.drawable.shape_outgoing_message_top
                        if (position != 0) {
                            if (this.conversations[position - 1].direction != ConversationEntity.MessageDirection.OUTGOING) {
                                if (position + 1 >= this.conversations.size || this.conversations[position + 1].direction != ConversationEntity.MessageDirection.OUTGOING) {
                                    background = R.drawable.shape_outgoing_message
                                } else {
                                    background = R.drawable.shape_outgoing_message_top
                                }
                            } else {
                                if (position + 1 < this.conversations.size && this.conversations[position + 1].direction == ConversationEntity.MessageDirection.OUTGOING) {
                                    background = R.drawable.shape_outgoing_message_center
                                } else {
                                    background = R.drawable.shape_outgoing_message_bottom
                                }
                            }
                        }

                        // The four booleans follow the shape: full bubble is all true, bottom
                        // clears index 1, center clears indexes 1 and 2, and top clears index 2.
                        // The array is attached as a tag to both the text and the audio views.
                        var flags = booleanArrayOf(true, true, true, true)

                        if (background == R.drawable.shape_outgoing_message_bottom) {
                            flags = booleanArrayOf(true, false, true, true)
                        } else if (background == R.drawable.shape_outgoing_message_center) {
                            flags = booleanArrayOf(true, false, false, true)
                        } else if (background == R.drawable.shape_outgoing_message_top) {
                            flags = booleanArrayOf(true, true, false, true)
                        }

                        holder.messageText?.setTag(R.id.round_corner_flags, flags)
                        holder.audioContainer?.setTag(R.id.round_corner_flags, flags)

                        holder.messageText?.setBackgroundResource(background)
                        holder.audioContainer?.setBackgroundResource(background)

                        // Both outgoing backgrounds are recoloured with the theme colour. If
                        // either is not a GradientDrawable, the cast throws and the rest is
                        // skipped silently. Incoming bubbles are not recoloured here.
                        try {
                            val context = holder.itemView.context
                            val color = getThemeColor(context)
                            val gradientDrawable = holder.messageText?.background as GradientDrawable
                            gradientDrawable.setColor(color)

                            val audioDrawable = holder.audioContainer?.background as GradientDrawable
                            audioDrawable.setColor(color)
                        } catch (e: Exception) {
                        }
                    }

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // These tags are set outside the try, so they are present even when binding above
            // threw.
            holder.itemView.setTag(R.id.conversation, conversationEntity)
            holder.itemView.setTag(R.id.position, position)
        }
    }

    /**
     * Returns false when there is no player, or when isPlaying throws because the player is in an
     * unusable state.
     */
    private fun isPlaying(): Boolean {
        var isPlaying = false
        try {
            if (this.mediaPlayer != null && this.mediaPlayer!!.isPlaying) {
                isPlaying = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isPlaying
    }

    /**
     * Always releases the player and sets it to null when one exists. The result is true only if
     * the player was playing and stop() succeeded, so a paused or still-preparing player is
     * released but reports false. preparePlayer relies on this difference.
     */
    private fun releasePlayer(): Boolean {
        var stopped = false
        if (this.mediaPlayer != null) {
            try {
                if (this.mediaPlayer!!.isPlaying) {
                    this.mediaPlayer!!.stop()
                    stopped = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                this.mediaPlayer!!.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            this.mediaPlayer = null
        }

        return stopped
    }

    /**
     * This runs right after a tap and again from the prepared listener. While prepareAsync is
     * pending, isPlaying is false and the button shows play. It switches to pause once onPrepared
     * starts playback and calls this again.
     */
    private fun refreshPlayIcon() {
        try {
            if (this.currentAudioHolder != null && mediaPlayer != null) {
                val holder = this.currentAudioHolder
                if (this.isPlaying()) {
                    holder?.audioPlayButton?.setImageResource(R.drawable.ic_pause_black_24dp)
                } else {
                    holder?.audioPlayButton?.setImageResource(R.drawable.ic_play_arrow_black_24dp)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Every lookup is nullable because the text, media and favourite layouts contain different
     * subsets of these ids. The reply view, when present, forwards its clicks to the shared item
     * listener.
     */
    abstract inner class BaseConversationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: CircleImageView? = itemView.findViewById(R.id.civProfilePic)
        val likeCount: TextView? = itemView.findViewById(R.id.tvLikeCount)
        val reply: TextView? = itemView.findViewById(R.id.tvReply)
        val seenAvatar: CircleImageView? = itemView.findViewById(R.id.civSeenProfilePic)
        val statusIcon: ImageView? = itemView.findViewById(R.id.ivSentDelivered)
        val groupMemberName: TextView? = itemView.findViewById(R.id.tvGroupMemberName)
        val bottomPadding: View? = itemView.findViewById(R.id.bottomPadding)

        init {
            this.reply?.setOnClickListener(itemClickListener)
        }

    }

    /**
     * The second constructor routes the play button to this holder's own onClick, not to the item
     * listener. The listener parameters are only passed through to the call site's signature.
     */
    inner class AudioConversationHolder : BaseConversationHolder, View.OnClickListener {
        val messageText: TextView? = itemView.findViewById(R.id.tvMessage)
        val audioContainer: RelativeLayout? = itemView.findViewById(R.id.rlAudioContainer)
        val audioLength: TextView? = itemView.findViewById(R.id.tvAudioLength)
        val audioPlayButton: ImageView? = itemView.findViewById(R.id.ivAudioPlay)

        constructor(itemView: View) : super(itemView)

        constructor(itemView: View, itemClickListener: View.OnClickListener, itemLongClickListener: View.OnLongClickListener) : this(itemView) {
            this.audioPlayButton?.setOnClickListener(this)
        }

        /**
         * A tap on the current row pauses it if playing, or otherwise asks for play, and
         * preparePlayer then restarts from the start. A tap on another row resets the old row's
         * icon, releases the player, and moves currentAudioHolder and playingPosition here. For
         * example, tapping row 5 while row 3 plays gives row 3 a play icon and starts row 5's
         * clip.
         */
        override fun onClick(v: View?) {
            if (v != null) {
                if (v.id == R.id.ivAudioPlay) {
                    try {
                        var play = false
                        if (adapterPosition == playingPosition) {
                            if (isPlaying()) {
                                mediaPlayer?.pause()
                            } else {
                                play = true
                            }

                        } else {
                            if (mediaPlayer != null) {
                                if (currentAudioHolder != null) {
                                    showPlayIcon(currentAudioHolder)
                                }
                                releasePlayer()
                            }

                            currentAudioHolder = this
                            playingPosition = adapterPosition
                            play = true
                        }

                        if (play && conversations != null) {
                            // This guards against adapterPosition being NO_POSITION (-1) or past
                            // the end of the list. Rows without a file name are skipped, and
                            // refreshPlayIcon still runs.
                            if (playingPosition in 0..(conversations.size - 1)) {
                                var audio = conversations[playingPosition]

                                if (!TextUtils.isEmpty(audio.fileName)) {
                                    if (preparePlayer(v.context, audio)) {
                                        currentAudioHolder = this
                                    }
                                }
                            }
                        }

                        refreshPlayIcon()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Carries only the label. onBindViewHolder fills it with the entity's text.
     */
    inner class DateConversationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateView: TextView? = itemView.findViewById(R.id.tvDate)
    }

    /**
     * The image gets the item listeners directly, since it may consume clicks before the row does.
     * Every media image shares the same transition name.
     */
    inner class MediaConversationHolder(itemView: View, itemClickListener: View.OnClickListener, itemLongClickListener: View.OnLongClickListener) : BaseConversationHolder(itemView) {
        val image: ImageView? = itemView.findViewById(R.id.ivImage)
        val playVideoButton: ImageView? = itemView.findViewById(R.id.ibPlayVideo)

        init {
            val image = this.image
            if (image != null) {
                image.setOnClickListener(itemClickListener)
                image.setOnLongClickListener(itemLongClickListener)
                ViewCompat.setTransitionName(image, "transition_name_conversation_image")
            }
        }

    }

    /**
     * The whole header row forwards clicks to the item listener. Its views are nullable, so
     * layouts lacking them are tolerated.
     */
    inner class HeaderConversationHolder(itemView: View, itemClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        val headerAvatar: CircleImageView? = itemView.findViewById(R.id.civHeaderContactImage)
        val onlineIndicator: RelativeLayout? = itemView.findViewById(R.id.rlOnlineIndicatorNew)
        val nameView: TextView? = itemView.findViewById(R.id.tvHeaderContactName)
        val aboutView: TextView? = itemView.findViewById(R.id.tvHeaderAbout)
        val aboutDataView: TextView? = itemView.findViewById(R.id.tvHeaderAboutData)
        val containerLayout: RelativeLayout? = itemView.findViewById(R.id.rlContainer)

        init {
            itemView.setOnClickListener(itemClickListener)
        }

    }

    /**
     * Reuses the base holder's avatar, status and padding views. favouriteInverseIcon is looked up
     * but not set by onBindViewHolder.
     */
    inner class FavouriteConversationHolder : BaseConversationHolder {
        val favouriteIcon: ImageView? = itemView.findViewById(R.id.ivFavourite)
        val favouriteInverseIcon: ImageView? = itemView.findViewById(R.id.ivFavouriteInverse)

        constructor(itemView: View) : super(itemView)

    }
}
