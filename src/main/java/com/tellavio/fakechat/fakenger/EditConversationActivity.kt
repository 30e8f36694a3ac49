/*
 * Shows a screen for editing one chat message entry, then saves the changes back to the database
 * or deletes the entry. The entry and its neighbours come in as intent extras, or an auto
 * conversation is loaded by id through a LiveData observer; in both paths `setupListeners` and
 * `populateFields` run once the entity is present. Saving copies the view state onto the entity
 * and recomputes `isGroupedWithPrevious` against the previous and next entries before writing. A
 * picked media file is held in `mediaPath` until save, and is deleted if it is replaced or the
 * user backs out. The dialogs report the group member and like changes back through listener
 * callbacks.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.dialogs.ConversationEditDialog
import com.tellavio.fakechat.fakenger.dialogs.DarkAwareAlertBuilder
import com.tellavio.fakechat.fakenger.dialogs.LikesEditDialog
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.PermissionManager
import com.tellavio.fakechat.fakenger.models.MediaRequest
import com.tellavio.fakechat.fakenger.models.MediaRequest.MediaRequestType
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.AutoConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageDirection
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity.MessageType
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.Companion.ImageType
import com.tellavio.fakechat.fakenger.utils.ImagePicker
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.PermissionHelper
import kotlinx.android.synthetic.main.activity_edit_conversation.*
import java.util.Calendar

/**
 * The activity is itself the click, radio and dialog listener, so every view and dialog callback
 * returns to these overrides and acts on the shared fields.
 */
class EditConversationActivity : BaseActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener, ConversationEditDialog.Listener, LikesEditDialog.Listener {

    /**
     * This is the entry being edited. When only an id is passed, it stays null until the observer
     * in `loadConversation` delivers the entity.
     */
    private var conversation: ConversationEntity? = null
    private var contact: ContactEntity? = null
    /**
     * The previous and next neighbours are only read on save, to decide whether each entry is
     * grouped with the one before it.
     */
    private var prevConversation: ConversationEntity? = null
    private var nextConversation: ConversationEntity? = null
    /**
     * This is set in `populateFields` and written to `createdAt` on save.
     */
    private var editTime: Calendar? = null
    /**
     * This is a file picked in this session but not yet saved. It is deleted if another pick
     * replaces it or the user presses back.
     */
    private var mediaPath: String? = null
    /**
     * This member becomes the `senderId` of incoming group messages on save.
     */
    private var groupMember: GroupMemberEntity? = null
    private var isGroup = false
    private var isAutoConversation = false
    /**
     * This stays true after the first save tap, so the permission request is made at most once per
     * screen.
     */
    private var permissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_conversation)
        val intent = getIntent()
        // The value -1 means no id was passed. A full `CONVERSATION` extra wins over
        // `CONVERSATION_ID`, because the id is read only when that extra is absent.
        var conversationId: Long = -1
        if (intent != null) {
            if (intent.hasExtra("CONTACT")) {
                contact = intent.getParcelableExtra("CONTACT")
            }
            if (intent.hasExtra("CONVERSATION")) {
                conversation = intent.getParcelableExtra("CONVERSATION")
            } else if (intent.hasExtra("CONVERSATION_ID")) {
                conversationId = intent.getLongExtra("CONVERSATION_ID", -1)
            }

            if (intent.hasExtra("PREV_CONVERSATION")) {
                prevConversation = intent.getParcelableExtra("PREV_CONVERSATION")
            }

            if (intent.hasExtra("NEXT_CONVERSATION")) {
                nextConversation = intent.getParcelableExtra("NEXT_CONVERSATION")
            }
            if (intent.hasExtra("IS_GROUP")) {
                isGroup = intent.getBooleanExtra("IS_GROUP", false)
            }
            if (intent.hasExtra("IS_AUTO_CONVERSATION")) {
                isAutoConversation = intent.getBooleanExtra("IS_AUTO_CONVERSATION", false)
            }

            // `IS_GROUP` is read first, so a member extra is ignored for non-group entries.
            if (isGroup && intent.hasExtra("GROUP_MEMBER")) {
                groupMember = intent.getParcelableExtra("GROUP_MEMBER")
            }
        }
        // The id path sets up the views asynchronously in the observer. A passed entity sets them
        // up at once, and having neither closes the screen.
        if (conversationId != -1L) {
            loadConversation(conversationId)
        } else if (conversation != null) {
            setupListeners()
            populateFields()
        } else {
            Logger.echoText(applicationContext, "Cannot edit empty conversationEntity...")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This branch reopens the image picker only when the result is OK and `PermissionManager`
        // reports the permission as granted.
        if (requestCode == 5001) {
            if (resultCode == RESULT_OK && PermissionManager.getInstance().isGranted(applicationContext)) {
                ImagePicker.pickImage(this, buildMediaBundle())
            }
        } else if (requestCode == 6003) {
            // A picked image comes back by name in the result intent and replaces any earlier
            // unsaved pick.
            if (resultCode == Activity.RESULT_OK) {
                handleImageIntent(data)
            }
        } else if (requestCode == 6016) {
            // The returned contacts are saved as group members of `contact`. Any exception is
            // swallowed, so a bad result leaves the members unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    val selectedContacts = data.getParcelableArrayListExtra<ContactEntity>("CONTACTS")
                    if (selectedContacts != null) {
                        ClickUtils.saveGroupMembers(applicationContext, contact, selectedContacts)
                    }
                } catch (e: Exception) {
                    // there was an error don't throw/log this
                }
            }
        }
    }

    override fun onBackPressed() {
        // A file picked but never saved is removed from the contact's media folder before leaving.
        mediaPath?.let {
            ImageLoader.delete(it, ImageType.MEDIA, contact?.id.toString())
        }
        super.onBackPressed()
    }

    private fun showEditDialog() {
        conversation?.let {
            // The dialog cannot be cancelled. The chosen member comes back through
            // `onMemberSelected`.
            val editDialog = ConversationEditDialog.newInstance(1, it, false, this)
            editDialog.isCancelable = false
            editDialog.show(supportFragmentManager, ConversationEditDialog::class.java.simpleName)
        }

    }

    private fun showDeleteDialog() {
        val alertDialogBuilder = DarkAwareAlertBuilder(this)
        alertDialogBuilder.setCancelable(true)
        alertDialogBuilder.setTitle(R.string.remove_conversation)
        alertDialogBuilder.setMessage(R.string.are_you_sure)
        // Only the positive button deletes. Deleting also closes the screen.
        alertDialogBuilder.setPositiveButton(R.string.yes) { dialog, which -> deleteConversation() }
        alertDialogBuilder.setNegativeButton(R.string.no, NoOpClickListener.Instance)
        alertDialogBuilder.show()
    }

    /**
     * This copies the view state onto the entity in a fixed order: type, then media, then sender,
     * then status, then grouping. The database write comes last and the screen always closes. Only
     * the empty-text case returns early, and it closes through `deleteConversation`.
     */
    private fun saveConversation() {
        conversation?.let {
            // Clearing a text message's text counts as removing it, so the entry is deleted
            // instead of being saved empty.
            if (it.type == MessageType.TEXT) {
                if (TextUtils.isEmpty(etMessage.text.toString())) {
                    deleteConversation()
                    return
                }
            }

            it.text = etMessage.text.toString()
            it.direction = getSelectedDirection()
            // `editTime` is always set before any save, because `populateFields` runs in the same
            // step that wires the save button.
            it.createdAt = editTime?.time

            // The radio buttons can only express TEXT, IMAGE or VIDEO, so favourite and audio
            // entries keep their type.
            if (it.type != MessageType.FAVOURITE && it.type != MessageType.AUDIO) {
                it.type = getSelectedMediaType()
            }

            // A new pick replaces `fileName` only when the final type is image or video. The old
            // file is deleted first so it is not left behind.
            mediaPath?.let { newImage ->
                if (it.type == MessageType.VIDEO || it.type == MessageType.IMAGE) {
                    it.fileName?.let { oldImage ->
                        ImageLoader.delete(oldImage, ImageType.MEDIA, contact?.id.toString())
                    }
                    it.fileName = newImage
                }
            }

            // Incoming group messages take the chosen member's id, and outgoing ones get -1. If no
            // member was chosen, an incoming message keeps its old `senderId`.
            if (isGroup) {
                if (it.direction == ConversationEntity.MessageDirection.INCOMING) {
                    groupMember?.let { groupMember ->
                        it.senderId = groupMember.id
                    }
                } else {
                    it.senderId = -1
                }
            }

            // Any state other than sent or delivered, including none checked, is saved as SEEN.
            it.deliveryStatus = if (rbSent.isChecked) {
                ConversationEntity.DeliveryStatus.SENT
            } else if (rbDelivered.isChecked) {
                ConversationEntity.DeliveryStatus.DELIVERED
            } else {
                ConversationEntity.DeliveryStatus.SEEN
            }
            // Example: the previous entry is OUTGOING and the edited entry is flipped to INCOMING,
            // so it gets `isGroupedWithPrevious` false. A next entry that is INCOMING becomes
            // grouped with it and is written in the same update.
            if (!isAutoConversation) {
                val conversationList = arrayListOf<ConversationEntity>()

                prevConversation?.let { prevConversation ->
                    it.isGroupedWithPrevious = it.direction == prevConversation.direction
                }

                nextConversation?.let { nextConversation ->
                    nextConversation.isGroupedWithPrevious = it.direction == nextConversation.direction
                    conversationList.add(nextConversation)
                }

                conversationList.add(it)
                setResult(Activity.RESULT_OK)

                AppDatabase.updateConversations(applicationContext, conversationList)
            } else {
                (conversation as? AutoConversationEntity)?.let { autoConversation ->
                    val conversationList = arrayListOf<AutoConversationEntity>()
                    conversationList.add(autoConversation)
                    setResult(Activity.RESULT_OK)
                    AppDatabase.AutoConversations.saveAutoConversations(applicationContext, conversationList)
                }
            }
        }
        finish()
    }

    private fun updateGroupMemberName() {
        // With no member chosen, the label is left as it is.
        groupMember?.let {
            if (rbIncoming.isChecked) {
                tvSelectedGroupMemberName.text = it.name
                tvSelectedGroupMemberName.visibility = View.VISIBLE
            } else {
                tvSelectedGroupMemberName.text = ""
                tvSelectedGroupMemberName.visibility = View.GONE
            }
        }
    }

    /**
     * The time defaults to now when `createdAt` is null. `append` puts the cursor after the
     * existing text.
     */
    private fun populateFields() {
        editTime = Calendar.getInstance()
        if (conversation?.createdAt != null) {
            editTime?.time = conversation?.createdAt
        }
        tvEditTime.text = ClickUtils.formatTime(editTime?.time)
        if (!TextUtils.isEmpty(conversation?.text)) {
            etMessage.append(conversation?.text)
        }

        // Favourite and audio entries show a fixed icon and hide the like editor. Image and video
        // entries make the preview tappable to pick new media. All other types hide the image
        // container.
        if (conversation?.type == MessageType.FAVOURITE) {
            rlMessageContainer.visibility = View.GONE
            rlImageContainer.visibility = View.VISIBLE
            rlEditLike.visibility = View.GONE
            ivImage.setImageResource(R.drawable.thumbs_up_icon)
            ivImage.setColorFilter(ContextCompat.getColor(applicationContext, R.color.messenger_blue), PorterDuff.Mode.SRC_IN)
        } else if (conversation?.type == MessageType.VIDEO) {
            ivImage.setOnClickListener(this)
            rbVideo.isChecked = true
            rlMessageContainer.visibility = View.GONE
            rlMediaContainer.visibility = View.VISIBLE
        } else if (conversation?.type == MessageType.IMAGE) {
            ivImage.setOnClickListener(this)
            rbImage.isChecked = true
            rlMessageContainer.visibility = View.GONE
            rlMediaContainer.visibility = View.VISIBLE
        } else if (conversation?.type == MessageType.AUDIO) {
            rlMessageContainer.visibility = View.GONE
            rlImageContainer.visibility = View.VISIBLE
            rlEditLike.visibility = View.GONE
            ivImage.setImageResource(R.drawable.mic_icon)
        } else {
            rlImageContainer.visibility = View.GONE
        }

        conversation?.direction?.let {
            if (it == ConversationEntity.MessageDirection.INCOMING) {
                rbIncoming.isChecked = true
            } else if (it == ConversationEntity.MessageDirection.OUTGOING) {
                rbOutgoing.isChecked = true
            }
        }

        conversation?.deliveryStatus?.let {
            if (it == ConversationEntity.DeliveryStatus.SENT) {
                rbSent.isChecked = true
            } else if (it == ConversationEntity.DeliveryStatus.DELIVERED) {
                rbDelivered.isChecked = true
            } else if (it == ConversationEntity.DeliveryStatus.SEEN) {
                rbSeen.isChecked = true
            }
        }

        // The radio listeners are attached only after the checked states are restored. Otherwise
        // restoring an incoming group entry would fire `onCheckedChanged` and open the member
        // dialog.
        rgFrom.setOnCheckedChangeListener(this)
        rgMediaType.setOnCheckedChangeListener(this)
        rgStatus.setOnCheckedChangeListener(this)
        loadMediaPreview()
        updateGroupMemberName()
        // The position and count arguments are ignored. The total is recomputed from the entity.
        updateLikeCount(0, conversation, 0)
    }

    /**
     * A null path is ignored. Only the newest unsaved pick is kept, and the entity's saved
     * `fileName` is not touched until save.
     */
    private fun setMediaPath(mediaPath: String?) {
        mediaPath?.let {
            loadImage(it)
            this.mediaPath?.let { oldImage ->
                ImageLoader.delete(oldImage, ImageType.MEDIA, contact?.id.toString())
            }
            this.mediaPath = it
        }
    }

    private fun deleteConversation() {
        conversation?.let {
            val deleteList = arrayListOf<ConversationEntity>()
            deleteList.add(it)
            AppDatabase.deleteConversations(applicationContext, deleteList)
        }
        finish()
    }

    /**
     * With neither the image nor the video button checked, the type falls back to TEXT.
     */
    private fun getSelectedMediaType(): MessageType {
        var messageType = MessageType.TEXT
        if (rbImage.isChecked) {
            messageType = MessageType.IMAGE
        } else if (rbVideo.isChecked) {
            messageType = MessageType.VIDEO
        }
        return messageType
    }

    private fun buildMediaBundle(): Bundle {
        val bundle = Bundle()
        // The contact id doubles as the media subfolder name, which ImageLoader uses when
        // deleting or displaying.
        bundle.putString("SUB_DIR", contact?.id.toString())
        return bundle
    }

    /**
     * Media is stored in a folder named after the contact id, the same one `buildMediaBundle`
     * passes.
     */
    private fun buildMediaRequest(): MediaRequest {
        val mediaRequest = MediaRequest(directoryName = contact?.id.toString())
        mediaRequest.mediaType = MediaPickerActivity.MediaType.IMAGE
        return mediaRequest
    }

    /**
     * Anything other than incoming, including no selection, counts as OUTGOING.
     */
    private fun getSelectedDirection(): MessageDirection {
        if (rbIncoming.isChecked) {
            return MessageDirection.INCOMING
        }
        return MessageDirection.OUTGOING
    }

    /**
     * For auto conversations the direction buttons and the time row are hidden, so the loaded
     * direction is saved unchanged. The preview click is wired separately in `populateFields`, and
     * only for media types.
     */
    private fun setupListeners() {
        ibDelete.setOnClickListener(this)
        ibSave.setOnClickListener(this)
        rlEditLike.setOnClickListener(this)
        tvSelectedGroupMemberName.setOnClickListener(this)
        if (isAutoConversation) {
            rbIncoming.visibility = View.GONE
            rbOutgoing.visibility = View.GONE
            rlTimeContainer.visibility = View.GONE
        }
    }

    /**
     * This runs for all three radio groups. The member dialog opens only when the sender group
     * switches to incoming in a group.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        updateGroupMemberName()
        if (radioGroup == rgFrom && isGroup && rbIncoming.isChecked) {
            showEditDialog()
        }
    }

    override fun onClick(view: View?) {
        ClickUtils.onViewClicked(this, view)
        when (view?.id) {
            R.id.ibDelete -> showDeleteDialog()
            R.id.ibSave -> {
                var requesting = false
                // On the first tap, a pending permission request skips the save. Any later tap
                // saves directly.
                if (!permissionRequested) {
                    permissionRequested = true
                    requesting = PermissionHelper.requestPermission(this)
                }
                if (!requesting) {
                    saveConversation()
                }
            }
            R.id.ivImage -> {
                // The camera/gallery preference picks the media picker. Its result returns through
                // `resetMediaRequest`, while `ImagePicker` returns through `onActivityResult`.
                if (AppPreferences.getInstance().cameraGalleryEnabled()) {
                    val mediaRequest = buildMediaRequest()
                    mediaRequest.requestType = MediaRequestType.CAMERA_GALLERY
                    launchMediaPicker(mediaRequest)
                } else {
                    ImagePicker.pickImage(this, buildMediaBundle())
                }
            }
            R.id.tvSelectedGroupMemberName -> {
                if (isGroup && rbIncoming.isChecked) {
                    showEditDialog()
                }
            }
            R.id.rlEditLike -> {
                conversation?.let {
                    // Like changes return through `updateLikeCount`.
                    val likesEditDialog = LikesEditDialog.newInstance(1, it, 0, isGroup, this)
                    likesEditDialog.show(supportFragmentManager, ConversationEditDialog::class.java.simpleName)
                }
            }
        }
    }

    private fun handleMediaResult(mediaRequest: MediaRequest?) {
        // A null request means nothing was picked, so the current media is kept.
        if (mediaRequest == null) {
            return
        }
        setMediaPath(mediaRequest.fileName)
    }

    private fun loadImage(imagePath: String?) {
        // The image is loaded from the contact's media subfolder, with a placeholder shown until
        // it loads.
        ImageLoader.load(imagePath,
                contact?.id.toString(),
                ImageType.MEDIA,
                R.drawable.conversation_placeholder,
                ivImage, true)
    }

    private fun loadMediaPreview() {
        // Only image and video entries have a file to preview.
        when (conversation?.type) {
            MessageType.IMAGE, MessageType.VIDEO -> loadImage(conversation?.fileName)
            else -> {}
        }
    }

    private fun loadConversation(conversationId: Long) {
        // The observer runs on every emission for this id, but only the first fills the fields. A
        // null result, such as a missing or deleted row, closes the screen.
        AppDatabase.AutoConversations.getById(conversationId, applicationContext).observe(this, Observer<AutoConversationEntity> {
            // `loaded` is captured before the field is overwritten, so only the first non-null
            // emission wires and fills the views. Later emissions still replace the entity that
            // save writes.
            val loaded = conversation != null
            conversation = it
            if (conversation == null) {
                finish()
                return@Observer

            }
            if (!loaded) {
                setupListeners()
                populateFields()
            }
        })
    }

    private fun handleImageIntent(data: Intent?) {
        // The picker returns the stored file name under `IMAGE_NAME`. A missing extra is ignored
        // by `setMediaPath`.
        setMediaPath(data?.getStringExtra("IMAGE_NAME"))
    }

    override fun resetMediaRequest(mediaRequest: MediaRequest?) {
        // The picked file is taken before the base class resets the request.
        handleMediaResult(mediaRequest)
        super.resetMediaRequest(mediaRequest)
    }

    /**
     * Example: a group entry with `isLiked` true and `groupLikeCount` 3 shows 4. A non-group entry
     * counts at most 2, one for `isLiked` and one for `hasExtraLike`.
     */
    override fun updateLikeCount(position: Int, conversationEntity: ConversationEntity?, likedCount: Int) {
        conversationEntity?.let {
            var likedCount = 0
            if (it.isLiked) {
                likedCount++
            }
            if (!isGroup) {
                if (it.hasExtraLike) {
                    likedCount++
                }
            } else {
                likedCount += it.groupLikeCount
            }
            tvLikeCount.text = String.format(getString(R.string.likes), likedCount)
        }
    }

    override fun onMemberSelected(position: Int, groupMember: GroupMemberEntity?, conversationEntity: ConversationEntity?) {
        // A null member is stored too, and the label then stays as it is. Save reads this field
        // for the `senderId`.
        this.groupMember = groupMember
        updateGroupMemberName()
    }

    /**
     * This shared listener does nothing, so the negative button only closes the dialog.
     */
    private class NoOpClickListener : DialogInterface.OnClickListener {
        companion object {
            val Instance = NoOpClickListener()
        }

        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }
}
