/*
 * Creates a new group conversation or edits one passed in under the "CONTACT" extra, collecting a
 * name, two profile images, a conversation theme and a member list. onCreate reads the tutorial
 * flags and the contact, builds the views, and for an edit binds its fields and loads its members
 * once from the database. Image picks start in pickImage and come back through onActivityResult or
 * resetMediaRequest. They land in setProfileImage, where pickingFirstImage chooses the slot.
 * Members arrive through onMemberAdded into members and selectedMembers. saveGroup writes
 * everything and returns the contact to the caller, while back deletes image files that were
 * picked but not saved.
 */
package com.tellavio.fakechat.fakenger

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.tellavio.fakechat.fakenger.adapters.GroupMemberAdapter
import com.tellavio.fakechat.fakenger.adapters.ThemeListAdapter
import com.tellavio.fakechat.fakenger.dialogs.BaseDialog
import com.tellavio.fakechat.fakenger.dialogs.DarkAwareAlertBuilder
import com.tellavio.fakechat.fakenger.dialogs.SelectionDialogFragment
import com.tellavio.fakechat.fakenger.managers.AnalyticsTracker
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.PermissionManager
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.managers.ShowcaseHelper
import com.tellavio.fakechat.fakenger.models.ConversationTheme
import com.tellavio.fakechat.fakenger.models.MediaRequest
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.Companion.ImageType
import com.tellavio.fakechat.fakenger.utils.ImagePicker
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.PermissionHelper
import com.tellavio.fakechat.fakenger.utils.ShareUtils
import com.tellavio.fakechat.fakenger.utils.ThemeRegistry
import com.tellavio.fakechat.fakenger.utils.WrapContentGridLayoutManager
import kotlinx.android.synthetic.main.activity_add_group.*

class AddGroupActivity : BaseActivity(), View.OnClickListener, SelectionDialogFragment.DialogCallbacks, ShowcaseHelper.ShowcaseListener {

    // Every member shown in the list, both those loaded for an edited group and those added on
    // this screen; updateMemberViews must run after each change so the list and the empty label
    // stay in step.
    private val members: MutableList<GroupMemberEntity> = ArrayList()
    // Members added on this screen. A non-empty list makes saveGroup call insertGroup with them;
    // the contains check guards against duplicates only on the isSelected path of onMemberAdded.
    private val selectedMembers: ArrayList<GroupMemberEntity> = ArrayList()
    private lateinit var membersAdapter: GroupMemberAdapter
    // Last image picked on this screen for the first slot; setProfileImage deletes its file when a
    // newer pick replaces it. It starts null, so the contact's stored image is never deleted
    // through this field.
    private var previousProfilePath: String? = null
    // Same role as previousProfilePath, for the second image slot.
    private var previousProfilePath2: String? = null
    // Current path for the first image slot, null or empty when none is set; saveGroup stores it
    // as contact.profilePath.
    private var profileImagePath: String? = null
    private var profileImagePath2: String? = null
    // Group being edited, read from the "CONTACT" intent extra; null means saveGroup creates a new
    // contact.
    private var contact: ContactEntity? = null
    private lateinit var themeBottomSheetBehavior: BottomSheetBehavior<NestedScrollView>
    // Set by pickImage before an asynchronous pick so that setProfileImage and the permission
    // retry both target the same slot.
    private var pickingFirstImage = false
    // True while ProFeatures has not recorded the add-group tutorial as shown when onCreate runs.
    private var showGroupTutorial = false
    private var showContactTutorial = false
    // Lets onActivityResult start the add-members showcase at most once per screen.
    private var tutorialPending = true
    // Set on the first save tap that asks for permission, so later taps save without asking again.
    private var permissionRequested = false
    // Theme key of the chosen color; it is looked up in ThemeRegistry.themesById and stored as
    // contact.color.
    private var selectedColorRes = R.color.conversation_color_1

    private fun expandThemeSheet() {
        themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    // Wires the four-column theme grid and the member list, and routes the screen's clickable
    // views to onClick. Theme items and member buttons are also handled in onClick, which reads
    // their data from the view tag.
    private fun setupViews() {
        val gridLayoutManager = WrapContentGridLayoutManager(this, 4)
        rvConversationTheme.layoutManager = gridLayoutManager
        rvConversationTheme.adapter = ThemeListAdapter(ThemeRegistry.themeList, this)

        // themeBottomSheetBehavior is lateinit and is read by expandThemeSheet, onBackPressed and
        // onClick, so it must be set here before any of them run.
        themeBottomSheetBehavior = BottomSheetBehavior.from(colorPickerView)
        try {
            rvGroupMembers.isNestedScrollingEnabled = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        rvGroupMembers?.layoutManager = LinearLayoutManager(this)
        membersAdapter = GroupMemberAdapter(true, this)
        membersAdapter.setItems(members)
        rvGroupMembers?.adapter = membersAdapter

        tvSave.setOnClickListener(this)
        tvSave2.setOnClickListener(this)
        rlColorView.setOnClickListener(this)
        tvAddMembers.setOnClickListener(this)
        tvNoMembers.setOnClickListener(this)
        civProfilePic.setOnClickListener(this)
        civProfilePic2.setOnClickListener(this)
        rlAddImage1.setOnClickListener(this)
        rlAddImage2.setOnClickListener(this)
        tvInstallWhatsFun.setOnClickListener(this)
        ivThemeSheetClose.setOnClickListener(this)
        tvInstallWhatsFun.visibility = View.GONE
    }

    // Refreshes the adapter and shows tvNoMembers only when members is empty. Running through
    // runOnUiThread keeps the view work on the main thread whichever thread calls it.
    private fun updateMemberViews() {
        runOnUiThread {
            membersAdapter.notifyDataSetChanged()
            if (members.size != 0) {
                if (tvNoMembers != null) {
                    tvNoMembers.visibility = View.GONE
                }
            } else if (tvNoMembers != null) {
                tvNoMembers.visibility = View.VISIBLE
            }
        }
    }

    // Fills the form for an edit: an empty name falls back to "Group", each non-empty image path
    // switches its slot's icon to delete, and the theme comes from contact.color.
    private fun bindContactData() {
        tvCreateGroup.text = getString(R.string.edit_group)
        if (!TextUtils.isEmpty(contact?.name)) {
            etName.append(contact?.name ?: "")
        } else {
            etName.append("Group")
        }
        profileImagePath = contact?.profilePath
        ImageLoader.load(profileImagePath, null, ImageType.PROFILE, R.drawable.default_user, civProfilePic, true)
        profileImagePath2 = contact?.profilePath2
        ImageLoader.load(profileImagePath2, null, ImageType.PROFILE, R.drawable.default_user, civProfilePic2, true)
        if (!TextUtils.isEmpty(profileImagePath)) {
            ivAddImage1.setImageResource(R.drawable.ic_delete_black_24dp)
        }
        if (!TextUtils.isEmpty(profileImagePath2)) {
            ivAddImage2.setImageResource(R.drawable.ic_delete_black_24dp)
        }
        selectedColorRes = contact?.color ?: R.color.conversation_color_1
        // When contact.color is not a key in themesById, it is applied as a raw color value with
        // setBackgroundColor instead of a theme background.
        val conversationTheme = ThemeRegistry.themesById[selectedColorRes]
        if (conversationTheme != null) {
            colorView.setBackgroundResource(conversationTheme.backgroundRes)
        } else if (contact != null) {
            colorView.setBackgroundColor(contact?.color ?: 0)
        }
    }

    // The showcase is posted to the container's queue so it runs after onCreate returns, and this
    // activity receives its target callbacks.
    private fun showImageShowcase() {
        try {
            rlImageContainer?.post {
                try {
                    if (rlImageContainer != null) {
                        ShowcaseHelper.getInstance().showShowcase(this@AddGroupActivity, rlImageContainer, getString(R.string.add_image), "", true, false, false, this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns false without saving when the name is empty. Otherwise it fills a new or existing
    // contact, writes it, deletes stored image files that were replaced, and sets RESULT_OK.
    private fun saveGroup(): Boolean {
        if (TextUtils.isEmpty(etName.text)) {
            Logger.showToast(applicationContext, "Enter a name")
            return false
        }
        // The stored paths are read before the fields are overwritten so they can be compared with
        // the new ones afterwards.
        var profilePath: String? = null
        var profilePath2: String? = null
        val contact = this.contact ?: ContactEntity()
        if (this.contact != null) {
            profilePath = contact.profilePath
            profilePath2 = contact.profilePath2
        }
        contact.lastUpdated = System.currentTimeMillis()
        contact.name = etName.text.toString()
        contact.isGroup = true
        contact.profilePath = profileImagePath
        contact.profilePath2 = profileImagePath2
        AppPreferences.getInstance().setThemeColor(selectedColorRes)
        contact.color = selectedColorRes
        // New members go with insertGroup; without them a contact with id 0 is inserted and any
        // other is updated.
        if (selectedMembers.isNotEmpty()) {
            AppDatabase.insertGroup(application, contact, selectedMembers)
        } else if (contact.id == 0L) {
            AppDatabase.insertContact(applicationContext, contact)
        } else {
            AppDatabase.updateContact(applicationContext, contact)
        }
        // Example: stored "a.jpg" and picked "b.jpg" delete "a.jpg"; a cleared slot leaves
        // profileImagePath null, which also differs, so the stored file is deleted too.
        if (profilePath != null && profilePath != profileImagePath) {
            ImageLoader.delete(profilePath, ImageType.PROFILE)
        }
        if (profilePath2 != null && profilePath2 != profileImagePath2) {
            ImageLoader.delete(profilePath2, ImageType.PROFILE)
        }
        val intent = Intent()
        intent.putExtra("CONTACT", contact)
        // The saved contact goes back to the caller under "CONTACT".
        setResult(RESULT_OK, intent)
        return true
    }

    // Handles the ImagePicker result (6004, the code pickImage passes) and a result carrying a
    // "CONTACTS" list. Each contact becomes a red member linked by contactId and goes through
    // onMemberAdded as not selected, so it joins both lists.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (6004 == requestCode) {
            if (RESULT_OK == resultCode) {
                var imagePath: String? = null
                // Without the path extra, setProfileImage receives null, which clears the chosen
                // slot's path.
                if (data != null && data.hasExtra(ProfileImagePickerActivity.getImagePathExtraKey())) {
                    imagePath = data.getStringExtra(ProfileImagePickerActivity.getImagePathExtraKey())
                }
                setProfileImage(imagePath)
            }
        } else if (6016 == requestCode && RESULT_OK == resultCode && data != null) {
            try {
                val contactEntities = data.getParcelableArrayListExtra<ContactEntity>("CONTACTS")
                if (contactEntities != null) {
                    for (contactEntity in contactEntities) {
                        val member = GroupMemberEntity()
                        member.name = contactEntity.name
                        member.profilePath = contactEntity.profilePath
                        member.color = Color.RED
                        member.contactId = contactEntity.id
                        onMemberAdded(1, member, false)
                    }
                }
            } catch (e: Exception) {
            }
        }
        // After any result, a pending group tutorial moves on to the add-members showcase;
        // clearing tutorialPending keeps this to one time.
        if (showGroupTutorial && tutorialPending) {
            tutorialPending = false
            showAddMembersShowcase(100)
        }
    }

    // Back first collapses an open theme sheet, then handles the contact tutorial; only otherwise
    // are unsaved picked images deleted before the screen closes. Exceptions are logged so
    // super.onBackPressed still runs.
    override fun onBackPressed() {
        try {
            if (themeBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                return
            }
            if (showContactTutorial) {
                // During the first-contact tutorial, back shows the save showcase and marks that
                // tutorial done instead of leaving; the next back leaves.
                showSaveShowcase(0)
                ProFeatures.getInstance().setShown(applicationContext, AddContactActivity::class.java.simpleName, true)
                showContactTutorial = false
                return
            }
            // Delete picked images that were not saved with the contact
            var path = profileImagePath
            // Example: the contact stored "a.jpg" and the user picked "b.jpg", so "b.jpg" is
            // deleted and "a.jpg" kept; a path equal to the stored one is kept.
            if (path != null) {
                if (contact?.profilePath == null) {
                    ImageLoader.delete(path, ImageType.PROFILE)
                } else if (contact?.profilePath != path) {
                    ImageLoader.delete(path, ImageType.PROFILE)
                }
            }
            path = profileImagePath2
            if (path != null) {
                if (contact?.profilePath2 == null) {
                    ImageLoader.delete(path, ImageType.PROFILE)
                } else if (contact?.profilePath2 != path) {
                    ImageLoader.delete(path, ImageType.PROFILE)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onBackPressed()
    }

    // Dispatches by view id; member and theme views carry their entity in the view tag.
    override fun onClick(view: View?) {
        var permNeeded = false
        ClickUtils.onViewClicked(this, view)
        when (view?.id) {
            R.id.civProfilePic -> pickImage(true, true)
            R.id.ibDeleteMember -> confirmDeleteMember(view.tag as GroupMemberEntity)
            R.id.ibEditMember -> showEditMemberDialog(view.tag as GroupMemberEntity)
            R.id.ivThemeSheetClose -> themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // With an image already set, the tap clears the slot instead of picking; the file
            // itself is not deleted here.
            R.id.rlAddImage1 -> if (TextUtils.isEmpty(profileImagePath)) {
                pickImage(true, true)
            } else {
                profileImagePath = null
                civProfilePic.setImageResource(R.drawable.default_user)
                ivAddImage1.setImageResource(R.drawable.ic_camera_alt_white_24dp)
            }
            R.id.rlAddImage2 -> if (TextUtils.isEmpty(profileImagePath2)) {
                pickImage(true, false)
            } else {
                profileImagePath2 = null
                civProfilePic2.setImageResource(R.drawable.default_user)
                ivAddImage2.setImageResource(R.drawable.ic_camera_alt_white_24dp)
            }
            R.id.rlColorView -> expandThemeSheet()
            R.id.rlThemeItem -> {
                val selectedTheme = view.tag as? ConversationTheme
                if (selectedTheme != null) {
                    // The theme's color becomes selectedColorRes, which saveGroup stores as
                    // contact.color.
                    selectedColorRes = selectedTheme.getColor()
                    colorView.setBackgroundResource(selectedTheme.backgroundRes)
                    themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
            R.id.civProfilePic2 -> pickImage(true, false)
            R.id.tvAddMembers, R.id.tvNoMembers -> {
                // Request code 1 is passed on to onMemberAdded, whose body does not read it.
                val selectionDialogFragment: BaseDialog = SelectionDialogFragment.newInstance(1, this)
                selectionDialogFragment.show(supportFragmentManager, SelectionDialogFragment::class.java.simpleName)
            }
            R.id.tvInstallWhatsFun -> {
                ShareUtils.openStoreListing(this, "com.example.funapp")
                AnalyticsTracker.get().trackEvent(getString(R.string.install_funsta), AnalyticsTracker.EventAction.CLICK)
            }
            // The first tap with no tutorial showing asks for permission once. When the helper
            // reports it is needed, nothing is saved and a later tap saves without asking. A
            // successful save records finished tutorials and closes the screen.
            R.id.tvSave, R.id.tvSave2 -> {
                if (!(showContactTutorial || showGroupTutorial || permissionRequested)) {
                    permissionRequested = true
                    permNeeded = PermissionHelper.requestPermission(this)
                }
                if (!permNeeded && saveGroup()) {
                    if (showGroupTutorial) {
                        ProFeatures.getInstance().setShown(applicationContext, AddGroupActivity::class.java.simpleName, true)
                        showGroupTutorial = false
                    }
                    if (showContactTutorial) {
                        ProFeatures.getInstance().setShown(applicationContext, AddContactActivity::class.java.simpleName, true)
                        AnalyticsTracker.get().setEnabled(true)
                    }
                    finish()
                }
            }
        }
    }

    // Tutorial flags are read before the views are built. The contact tutorial takes precedence
    // over the group tutorial when both are pending.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_group)
        setStatusBarTransparent(false)
        showGroupTutorial = !ProFeatures.getInstance().isShown(applicationContext, AddGroupActivity::class.java.simpleName)
        showContactTutorial = !ProFeatures.getInstance().isShown(applicationContext, AddContactActivity::class.java.simpleName)
        val intent: Intent? = getIntent()
        if (intent != null && intent.hasExtra("CONTACT")) {
            contact = intent.getParcelableExtra("CONTACT")
        }
        setupViews()
        if (contact != null) {
            bindContactData()
            // Members are read from the database by the contact's id.
            loadMembers(contact?.id ?: 0)
        } else {
            // A new group starts named "Group" with the first theme background.
            etName?.append("Group")
            colorView.setBackgroundResource(R.drawable.shape_theme_color_1)
        }
        when {
            showContactTutorial -> {
                showImageShowcase()
            }
            showGroupTutorial -> {
                showAddMembersShowcase(0)
            }
        }
    }

    // Dismissing the image showcase by its outer circle moves a pending group tutorial on to
    // adding members.
    override fun onOuterCircleClick(targetView: View) {
        if (targetView == rlImageContainer && showGroupTutorial) {
            showAddMembersShowcase(100)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 5001 matches the code passed to requestPermission in pickImage. The retry passes
        // shouldRequestPermission false, so a denied permission is not requested again in a loop.
        if (requestCode == 5001) {
            pickImage(false, pickingFirstImage)
        }
    }

    // Same hand-off as onOuterCircleClick when the image showcase is cancelled.
    override fun onTargetCancel(targetView: View) {
        if (targetView == rlImageContainer && showGroupTutorial) {
            showAddMembersShowcase(100)
        }
    }

    // Tapping a highlighted target performs the real view's click, so it runs through the same
    // onClick path.
    override fun onTargetClick(targetView: View) {
        try {
            if (targetView == tvAddMembers) {
                tvAddMembers.performClick()
            } else if (targetView == tvSave) {
                tvSave.performClick()
            } else if (targetView == rlImageContainer) {
                civProfilePic.performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Schedules the add-members showcase after delayMs and marks the group tutorial shown at once,
    // before it appears; showGroupTutorial itself stays true.
    private fun showAddMembersShowcase(delayMs: Int) {
        try {
            tvAddMembers.postDelayed({
                try {
                    if (tvAddMembers != null) {
                        ShowcaseHelper.getInstance().showShowcase(this@AddGroupActivity, tvAddMembers, getString(R.string.showcase_title_add_member), "", true, true, false, this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delayMs.toLong())
            ProFeatures.getInstance().setShown(applicationContext, AddGroupActivity::class.java.simpleName, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Same pattern for the save button, without recording anything in ProFeatures.
    private fun showSaveShowcase(delayMs: Int) {
        try {
            tvSave.postDelayed({
                try {
                    if (tvSave != null) {
                        ShowcaseHelper.getInstance().showShowcase(this@AddGroupActivity, tvSave, getString(R.string.showcase_title_save_conversation), "", true, true, false, this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delayMs.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTargetLongClick(targetView: View) {}

    // Reads the group's members once. The observer removes itself after the first value, so later
    // database changes such as deleteMember do not replace the in-memory list. A null value leaves
    // members unchanged but still refreshes the views.
    private fun loadMembers(groupId: Long) {
        val liveData = AppDatabase.GroupMemberDao.getMembersLiveData(applicationContext, groupId)
        liveData.observe(this, object : Observer<List<GroupMemberEntity>> {
            override fun onChanged(groupMemberEntities: List<GroupMemberEntity>?) {
                if (groupMemberEntities != null) {
                    members.clear()
                    members.addAll(groupMemberEntities)
                }
                updateMemberViews()
                liveData.removeObserver(this)
            }
        })
    }

    // Asks for confirmation; only the delete button calls removeMember, and cancel does nothing.
    private fun confirmDeleteMember(member: GroupMemberEntity) {
        val builder: AlertDialog.Builder = DarkAwareAlertBuilder(this)
        builder.setCancelable(true)
        builder.setMessage(getString(R.string.are_you_sure))
        builder.setTitle(getString(R.string.delete_member))
        builder.setPositiveButton(getString(R.string.delete), DialogInterface.OnClickListener { _, _ ->
            removeMember(member)
        })
        builder.setNegativeButton(getString(R.string.cancel), NoOpClickListener())
        builder.show()
    }

    // A member with a non-zero groupId is already stored and is deleted from the database at once,
    // not on save; it is then removed from both lists by equality.
    private fun removeMember(groupMemberEntity: GroupMemberEntity) {
        try {
            if (groupMemberEntity.groupId != 0L) {
                AppDatabase.GroupMemberDao.deleteMember(applicationContext, groupMemberEntity)
            }
            selectedMembers.remove(groupMemberEntity)
            members.remove(groupMemberEntity)
            updateMemberViews()
            if (groupMemberEntity.contactId != null) {
                val profilePath = groupMemberEntity.profilePath
                val contactId = groupMemberEntity.contactId
                // Only members whose contactId is -1 and who have a profile path get that image
                // file deleted.
                if (contactId != null && contactId == -1L && profilePath != null) {
                    ImageLoader.delete(profilePath, ImageType.PROFILE)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Opens the same selection dialog used for adding, given the member to edit.
    private fun showEditMemberDialog(groupMember: GroupMemberEntity) {
        val selectionDialogFragment: BaseDialog = SelectionDialogFragment.newInstance(1, groupMember, this)
        selectionDialogFragment.show(supportFragmentManager, SelectionDialogFragment::class.java.simpleName)
    }

    private fun setProfileImage(path: String?) {
        // pickingFirstImage was set by pickImage before the async pick started. It routes the
        // result to the first or the second image slot.
        if (pickingFirstImage) {
            ImageLoader.load(path, null, ImageType.PROFILE, R.drawable.default_user, civProfilePic, true)
            profileImagePath = path
            // Each new pick in a slot deletes the file of the previous pick made on this screen.
            // Example: picking x then y deletes x and leaves previousProfilePath as y.
            val previousPath = previousProfilePath
            if (previousPath != null) {
                ImageLoader.delete(previousPath, ImageType.PROFILE)
            }
            previousProfilePath = path
            // A null or empty path leaves the slot's icon as it was.
            if (!TextUtils.isEmpty(profileImagePath)) {
                ivAddImage1.setImageResource(R.drawable.ic_delete_black_24dp)
                return
            }
            return
        }
        ImageLoader.load(path, null, ImageType.PROFILE, R.drawable.default_user, civProfilePic2, true)
        profileImagePath2 = path
        val previousPath2 = previousProfilePath2
        if (previousPath2 != null) {
            ImageLoader.delete(previousPath2, ImageType.PROFILE)
        }
        previousProfilePath2 = path
        if (!TextUtils.isEmpty(profileImagePath2)) {
            ivAddImage2.setImageResource(R.drawable.ic_delete_black_24dp)
        }
    }

    // With isSelected true, the member joins selectedMembers only if no equal member is there.
    // With false, it is added to both lists and, for an edit, gets the contact's id as groupId. In
    // both cases a pending group tutorial is recorded as shown.
    override fun onMemberAdded(requestCode: Int, groupMember: GroupMemberEntity, isSelected: Boolean) {
        if (showGroupTutorial) {
            ProFeatures.getInstance().setShown(applicationContext, AddGroupActivity::class.java.simpleName, true)
        }
        if (isSelected) {
            if (!selectedMembers.contains(groupMember)) {
                selectedMembers.add(groupMember)
            }
        } else {
            if (contact != null) {
                groupMember.groupId = contact?.id ?: 0
            }
            members.add(groupMember)
            selectedMembers.add(groupMember)
        }
        updateMemberViews()
    }

    // Result of the media picker launched by pickImage; the file name goes to the slot chosen by
    // pickingFirstImage before the base class handles the request.
    override fun resetMediaRequest(mediaRequest: MediaRequest?) {
        setProfileImage(mediaRequest?.fileName)
        super.resetMediaRequest(mediaRequest)
    }

    // With permission granted, it launches either the square media picker (result via
    // resetMediaRequest) or ImagePicker with 6004 (result via onActivityResult). Without
    // permission, it requests it under 5001 only when shouldRequestPermission is true and
    // otherwise does nothing.
    private fun pickImage(shouldRequestPermission: Boolean, isFirstImage: Boolean) {
        pickingFirstImage = isFirstImage
        if (PermissionManager.getInstance().isGranted(applicationContext)) {
            if (AppPreferences.getInstance().cameraGalleryEnabled()) {
                val mediaRequest = MediaRequest()
                mediaRequest.requestType = MediaRequest.MediaRequestType.CAMERA_GALLERY
                mediaRequest.imageType = ImageType.PROFILE
                launchMediaPickerSquare(mediaRequest)
            } else {
                ImagePicker.pickImage(this, 6004)
            }
        } else if (shouldRequestPermission) {
            PermissionManager.getInstance().request(this, "Permission Required", 5001)
        }
    }
}
