/*
 * Runs a screen that creates a new contact or edits the one passed in the "CONTACT" intent extra.
 * With a contact it fills the form from it, otherwise it fills default values. The user can pick a
 * profile image, a gender, an online state and a theme colour from a bottom sheet grid. On save,
 * the contact is inserted or updated through AppDatabase and sent back in the result intent.
 * Picked image files are tracked through previousImageUrl and currentImageUrl so replaced or
 * unsaved images are deleted, and on first use ProFeatures-gated showcase hints point at the image
 * and save controls.
 */
package com.tellavio.fakechat.fakenger

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.tellavio.fakechat.fakenger.adapters.ThemeListAdapter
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
import com.tellavio.fakechat.fakenger.utility_activities.ProfileImagePickerActivity
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImagePicker
import com.tellavio.fakechat.fakenger.utils.PermissionHelper
import com.tellavio.fakechat.fakenger.utils.ShareUtils
import com.tellavio.fakechat.fakenger.utils.ThemeRegistry
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.WrapContentGridLayoutManager
import kotlinx.android.synthetic.main.activity_add_contact.*

class AddContactActivity : BaseActivity(), View.OnClickListener, ShowcaseHelper.ShowcaseListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    // Path of the last image set through setProfileImage, deleted when a newer pick replaces it.
    // It starts null and populateFields does not set it, so a contact's stored image is only
    // removed by saveContact.
    private var previousImageUrl: String? = null
    // Image shown and saved as profilePath. While it is null or empty, the gender radio buttons
    // swap the default avatar.
    private var currentImageUrl: String? = null
    // Contact received from the intent. Null means a new contact. When it is non-null, saveContact
    // changes this same object and updates it rather than inserting.
    private var contact: ContactEntity? = null
    // True until this screen's showcase is recorded as shown. While true, the save click skips the
    // permission request and the first back press shows the save hint instead of leaving.
    private var showShowcase: Boolean = false
    private var permissionRequested = false

    // Assigned in setupViews, so setupViews must run before onBackPressed or any click reads it.
    private lateinit var themeBottomSheetBehavior:BottomSheetBehavior<NestedScrollView>
    // Colour resource saved as the contact's color and as the theme preference. It is also the key
    // into ThemeRegistry.themesById.
    private var selectedColorRes = R.color.conversation_color_1


    // Posted with a delay so tvSave has been laid out. The inner try and null check guard the
    // callback, which runs later than the call.
    private fun showSaveShowcaseDelayed(delay: Long) {
        try {
            tvSave.postDelayed({
                try {
                    if (tvSave != null) {
                        ShowcaseHelper.getInstance().showShowcase(
                                this, tvSave,
                                getString(R.string.showcase_title_save_conversation),
                                "",
                                true,
                                true,
                                false,
                                this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Picking A and then B works like this: after A, previousImageUrl is A; on B, A is deleted and
    // previousImageUrl becomes B. A null path shows the default avatar and clears currentImageUrl.
    private fun setProfileImage(path: String?) {
        ImageLoader.load(
                path,
                null,
                ImageLoader.Companion.ImageType.PROFILE,
                R.drawable.default_user,
                civProfilePic,
                true)
        currentImageUrl = path
        // Delete the previous image
        ImageLoader.delete(previousImageUrl, ImageLoader.Companion.ImageType.PROFILE)
        previousImageUrl = path
    }

    // Receives the result of the in-app camera or gallery picker started in pickProfileImage and
    // applies its fileName before passing the request on to the base class.
    override fun resetMediaRequest(mediaRequest: MediaRequest?) {
        setProfileImage(mediaRequest?.fileName)
        super.resetMediaRequest(mediaRequest)
    }

    // With permission granted, it starts either the square media picker, whose result arrives in
    // resetMediaRequest, or ImagePicker with code 6004, whose result arrives in onActivityResult.
    // Without permission it requests it with code 5001 only when asked to. The retry from
    // onRequestPermissionsResult passes false, so a denial does not request again.
    private fun pickProfileImage(shouldRequestPermission: Boolean) {
        if (PermissionManager.getInstance().isGranted(applicationContext)) {
            if (AppPreferences.getInstance().cameraGalleryEnabled()) {
                val mediaRequest = MediaRequest()
                mediaRequest.requestType = MediaRequest.MediaRequestType.CAMERA_GALLERY
                mediaRequest.imageType = ImageLoader.Companion.ImageType.PROFILE
                launchMediaPickerSquare(mediaRequest)
            } else {
                ImagePicker.pickImage(this, 6004)
            }
        } else {
            if (shouldRequestPermission) {
                PermissionManager.getInstance().request(this, "Permission Required", 5001)
            }
        }
    }

    private fun expandColorPicker() {
        themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }


    private fun setupViews(){
        val gridLayoutManager = WrapContentGridLayoutManager(this, 4)
        rvConversationTheme.layoutManager = gridLayoutManager
        // The grid shows ThemeRegistry.themeList in four columns. onClick handles views with id
        // rlThemeItem by reading a ConversationTheme from their tag.
        val themeAdapter = ThemeListAdapter(ThemeRegistry.themeList,this)
        rvConversationTheme.adapter = themeAdapter
        themeBottomSheetBehavior = BottomSheetBehavior.from(colorPickerView)
        rlImageContainer.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        tvSave2.setOnClickListener(this)
        rlColorView.setOnClickListener(this)
        civProfilePic.setOnClickListener(this)
        tvInstallWhatsFun.setOnClickListener(this)
        rgGender.setOnCheckedChangeListener(this)
        ivThemeSheetClose.setOnClickListener(this)
        cbOnline.setOnCheckedChangeListener(this)
        // The install view is hidden, although its click handler remains wired.
        tvInstallWhatsFun.visibility = View.GONE
        // Default colour for a new contact. populateFields replaces it with the stored colour.
        selectedColorRes = R.color.conversation_color_1
    }

    // Empty optional fields are saved as "", and the elvis fallbacks apply only to null. So a
    // contact saved with an empty about field reopens with that field empty, not with the lives_in
    // text.
    private fun populateFields(){
        tvCreateUser.text = getString(R.string.edit_contact)
        if (!TextUtils.isEmpty(contact?.name)) {
            etName.append(contact?.name)
        } else {
            etName.append("User")
        }
        etAbout.append(contact?.about ?: getString(R.string.lives_in))
        etStatus.append(contact?.status ?: getString(R.string.you_re_friends_on_facebook))

        // Setting the checkbox fires the CompoundButton listener only when the state changes, and
        // that listener rewrites etActiveStatus. The stored onlineStatus is applied after it, so
        // non-empty saved text wins.
        cbOnline.isChecked = (contact?.activeState == ContactEntity.ContactActivityState.ACTIVE_NOW)

        val activeStatus = contact?.onlineStatus

        if (!TextUtils.isEmpty(activeStatus)) {
            etActiveStatus.text?.clear()
            etActiveStatus.append(activeStatus)
        }

        // A false or null isMale selects female. While currentImageUrl is still unset, the gender
        // listener first draws a default avatar, which the load below then replaces.
        if (contact?.isMale == true) {
            rbMale.isChecked = true
        } else {
            rbFemale.isChecked = true
        }
        // Load the current profile image
        currentImageUrl = contact?.profilePath
        ImageLoader.load(
                currentImageUrl,
                null,
                ImageLoader.Companion.ImageType.PROFILE,
                R.drawable.default_user,
                civProfilePic,
                true)
        selectedColorRes = contact?.color ?: R.color.conversation_color_1
        // A colour found in the registry uses that theme's background drawable. Otherwise the
        // stored int is applied directly as a colour value.
        val themeItem = ThemeRegistry.themesById[selectedColorRes]
        if(themeItem != null){
            colorView.setBackgroundResource(themeItem.backgroundRes)
        }else{
            contact?.let{
                val color = it.color
                colorView.setBackgroundColor(color)
            }
        }
    }


    // Posted so the hint is placed after civProfilePic has been laid out. The booleans are the
    // same kind of flags used for the save hint.
    private fun showAddImageShowcase() {
        try {
            civProfilePic.post {
                try {
                    if (civProfilePic != null) {
                        ShowcaseHelper.getInstance().showShowcase(
                                this,
                                civProfilePic,
                                getString(R.string.add_image), "",
                                true,
                                false,
                                false,
                                this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns false and shows a toast, changing nothing, when the name is empty. Otherwise it
    // writes the contact and sets the result, returning true so onClick can finish the screen.
    private fun saveContact(): Boolean {
// Validate Name
        var result = false
        if(TextUtils.isEmpty(etName.text)){
            Logger.showToast(applicationContext, getString(R.string.username_required))
        }else{
            // The local copy fixes the contact for this save. this.contact == null below still
            // decides between insert and update.
            val contact = contact
// Existing Image
            val previousUrl = contact?.profilePath
            val contactNew = contact ?: ContactEntity()
            contactNew.lastUpdated = System.currentTimeMillis()
            contactNew.name = etName.text.toString()
            contactNew.isMale = rbMale.isChecked
            contactNew.profilePath = currentImageUrl
            if (cbOnline.isChecked) {
                contactNew.activeState = ContactEntity.ContactActivityState.ACTIVE_NOW
            } else {
                contactNew.activeState = ContactEntity.ContactActivityState.NONE
            }
            contactNew.onlineStatus = if(!TextUtils.isEmpty(etActiveStatus.text)){
                etActiveStatus.text.toString()
            }else{
                ""
            }
            contactNew.status = if(!TextUtils.isEmpty(etStatus.text)){
                etStatus.text.toString()
            }else{
                ""
            }
            contactNew.about = if(!TextUtils.isEmpty(etAbout.text)){
                etAbout.text.toString()
            }else{
                ""
            }

            // The chosen colour is stored both as an app-wide preference and on the contact.
            AppPreferences.getInstance().setThemeColor(selectedColorRes)
            contactNew.color = selectedColorRes
            if (this.contact == null) {
// New | Insert
                AppDatabase.insertContact(applicationContext, contactNew)
            } else {
// Update
                AppDatabase.updateContact(applicationContext, contactNew)
            }
// Delete previous Profile Image if updated
            if (previousUrl != null && previousUrl != currentImageUrl) {
                ImageLoader.delete(previousUrl, ImageLoader.Companion.ImageType.PROFILE)
            }
            // The caller receives the saved entity under the same "CONTACT" key this screen reads
            // in onCreate. setResult must happen before finish.
            val i = Intent()
            i.putExtra("CONTACT",contactNew)
            setResult(Activity.RESULT_OK, i)

            result = true
        }
        return result

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 6004 comes only from the ImagePicker branch of pickProfileImage. A missing extra
        // gives null, which resets the avatar to the default and deletes the previously picked
        // file.
        if (requestCode == 6004
                && resultCode == Activity.RESULT_OK) {
// Process Image Url
            val key = ProfileImagePickerActivity.getImagePathExtraKey()
            var imageUrl: String? = null
            if (data != null && data.hasExtra(key)) {
                imageUrl = data.getStringExtra(key)
            }
            setProfileImage(imageUrl)
        }
    }


    override fun onBackPressed() {
        try {
            // Back first closes an open theme sheet, and on the first run shows the save hint once
            // instead of leaving. Both paths return without finishing.
            if (themeBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                return
            }else if (showShowcase) {
                showSaveShowcaseDelayed(0)
                if (showShowcase) {
                    ProFeatures.getInstance().setShown(applicationContext, AddContactActivity::class.java.simpleName, true)
                    showShowcase = false
                }
                return
            }else{
                // Leaving without saving deletes the image picked during this visit. The contact's
                // own stored image is kept when it is still the current one.
                val currentUrl = currentImageUrl
                if (currentUrl != null) {
                    if(contact?.profilePath == null || contact!!.profilePath != currentUrl){
                        ImageLoader.delete(currentUrl, ImageLoader.Companion.ImageType.PROFILE)
                    }
                }
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
        // Still reached after an exception in the block above, so a failure there never prevents
        // leaving.
        super.onBackPressed()

    }

    // Swaps only the default avatar to match the gender. A chosen image is left as is.
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        if(group == rgGender){
            if(TextUtils.isEmpty(currentImageUrl)){
                if(rbMale.isChecked){
                    civProfilePic.setImageResource(R.drawable.default_user)
                }else{
                    civProfilePic.setImageResource(R.drawable.default_user_female)
                }
            }
        }
    }

    override fun onClick(view: View?) {
        // Every click is reported to ClickUtils before it is dispatched.
        ClickUtils.onViewClicked(this, view)
        when (view?.id) {
            R.id.tvSave , R.id.tvSave2  -> {
                // permissionRequested is set before the check, so PermissionHelper.requestPermission
                // runs at most once per screen and never while the showcase is pending. When it
                // returns true this click does not save; the next click saves without checking
                // again.
                val shouldReturn = if(!showShowcase && !permissionRequested){
                    permissionRequested = true
                    PermissionHelper.requestPermission(this)
                } else{
                    false
                }
                if(!shouldReturn){
                    // An empty name leaves the screen open. On the first run, a successful save
                    // also marks the showcase as shown and turns analytics off.
                    if(saveContact()){
                        if(showShowcase){
                            ProFeatures.getInstance().setShown(applicationContext, AddContactActivity::class.java.simpleName, true)
                            AnalyticsTracker.get().setEnabled(false)
                        }
                        finish()
                    }
                }
            }
            // Passes true so a missing permission is requested.
            R.id.civProfilePic, R.id.rlImageContainer -> pickProfileImage(true)
            R.id.tvInstallWhatsFun -> {
                ShareUtils.openStoreListing(this, "com.example.chatdemo.lite")
                AnalyticsTracker.get().trackEvent(getString(R.string.install_whatsfun), AnalyticsTracker.EventAction.CLICK)
            }
            R.id.rlColorView -> expandColorPicker()
            R.id.ivThemeSheetClose -> themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            R.id.rlThemeItem -> {
                val themeItem = view?.tag as? ConversationTheme
                themeItem?.let{
                    // Only the selection and preview change here. Nothing is stored until
                    // saveContact.
                    selectedColorRes = it.getColor()
                    colorView.setBackgroundResource(it.backgroundRes)
                    themeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }

            }
        }
    }

    // The order matters. showShowcase is read first because setupViews and the click handlers
    // depend on it. setupViews runs before populateFields because it assigns the bottom sheet and
    // resets selectedColorRes. Checking rbMale for a new contact also fires the gender listener,
    // which draws the male default avatar.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarTransparent(false)
        showShowcase = !ProFeatures.getInstance().isShown(applicationContext, AddContactActivity::class.java.simpleName)
        setContentView(R.layout.activity_add_contact)
        if(intent != null){
            if(intent.hasExtra("CONTACT")){
                contact = intent.getParcelableExtra("CONTACT")
            }
        }
        setupViews()
        if(contact != null){
            populateFields()
        }else{
            // Apply Defaults
            etName.append("User")
            etAbout.append(getString(R.string.lives_in))
            etStatus.append(getString(R.string.you_re_friends_on_facebook))
            rbMale.isChecked = true
            colorView.setBackgroundResource(R.drawable.shape_theme_color_1)
        }

        if(showShowcase){
            showAddImageShowcase()
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries the pick after the permission dialog without requesting again, so a denial ends
        // silently.
        if (requestCode == 5001) {
            pickProfileImage(shouldRequestPermission = false)
        }
    }

    // Replaces the active status text with the active-now or hours-ago string and shows or hides
    // the indicator. It also runs from populateFields when the stored state changes the checkbox.
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        etActiveStatus.text?.clear()
        if(isChecked){
            etActiveStatus.text?.append(getString(R.string.active_now))
            onlineIndicator.visibility = View.VISIBLE
        }else{
            etActiveStatus.text?.append(getString(R.string.active_hours_ago))
            onlineIndicator.visibility = View.GONE
        }

        etActiveStatus.requestFocus()

    }

    // Forwards a tap on the highlighted showcase target as a click on the real view, so the hint
    // leads to the image picker or the save path.
    override fun onTargetClick(view: View) {
        try {
            if (view === civProfilePic) {
                civProfilePic.performClick()
            } else if (view === tvSave) {
                tvSave.performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // The remaining showcase callbacks need no action on this screen.
    override fun onOuterCircleClick(view: View) {

    }

    override fun onTargetCancel(view: View) {

    }

    override fun onTargetLongClick(view: View) {

    }
}
