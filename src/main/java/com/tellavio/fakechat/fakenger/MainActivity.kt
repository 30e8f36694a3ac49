/*
 * Hosts the home screen: a four-page ViewPager (messages, active, groups, calls) with a tab strip,
 * top and bottom bars, a floating action menu and a popup options menu. AppPreferences.isNewLayout
 * switches all of these between two layouts. onCreate wires the views and then runs setup steps
 * that each catch their own errors, and finally shows the changelog or a one-time tooltip. Page
 * changes go through handlePageSelected, which decides which FABs and bottom bar show. Creating a
 * contact either opens another activity or reads the system contact picker's result and stores it
 * with AppDatabase.insertContact. Permission-gated actions ask once, then rerun from
 * onRequestPermissionsResult without asking again.
 */
package com.tellavio.fakechat.fakenger

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.tellavio.apprate.AppRate
import com.tellavio.fakechat.fakenger.adapters.MainPagerAdapter
import com.tellavio.fakechat.fakenger.dialogs.BaseDialog
import com.tellavio.fakechat.fakenger.dialogs.ChangelogDialog
import com.tellavio.fakechat.fakenger.dialogs.ContactOptionsDialog
import com.tellavio.fakechat.fakenger.dialogs.DarkAwareAlertBuilder
import com.tellavio.fakechat.fakenger.dialogs.DialogResults
import com.tellavio.fakechat.fakenger.fragments.ActiveFragment
import com.tellavio.fakechat.fakenger.fragments.CallsFragment
import com.tellavio.fakechat.fakenger.fragments.GroupsFragment
import com.tellavio.fakechat.fakenger.fragments.MessagesFragment
import com.tellavio.fakechat.fakenger.managers.AdManager
import com.tellavio.fakechat.fakenger.managers.AnalyticsTracker
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.PermissionManager
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.managers.ShowcaseHelper
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImagePicker
import com.tellavio.fakechat.fakenger.utils.DensityConverter
import com.tellavio.fakechat.fakenger.utils.Logger
import com.tellavio.fakechat.fakenger.utils.PermissionHelper
import com.tellavio.fakechat.fakenger.utils.ShareUtils
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.fam.FloatingActionsMenu
import com.tellavio.fakechat.fakenger.views.fam.FloatingMenuListener
import java.io.File
import java.util.Locale

class MainActivity : BaseActivity(), View.OnClickListener, View.OnLongClickListener, ShowcaseHelper.ShowcaseListener, DialogResults.Callbacks, ChangelogDialog.Callbacks, ContactOptionsDialog.Callbacks{

    /**
     * Cleared on the first back press and never set again, so every later press goes to the
     * default back handling.
     */
    private var firstBackPress = true
    /**
     * True until the create-contact tooltip is marked shown; read by showChangelogIfNeeded and
     * cleared when the tooltip is displayed.
     */
    private var showTutorial = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdManager.get().attach(this)
        // Must come before any findViewById call in the setup methods below.
        setContentView(R.layout.activity_main)
        // Computed here because showChangelogIfNeeded, called at the end of onCreate, reads it.
        showTutorial = !ProFeatures.getInstance().isShown(applicationContext, "TUTORIAL_CREATE_CONTACT")
        setupClickListeners()
        updateTopBarVisibility()
        setBottomButtonsVisibility(View.VISIBLE)


        // Each setup step has its own try, so one failing step does not skip the rest; the pager
        // is set up before the tab strip that links to it.
        try {
            setupViewPager()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            setupTabLayout()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            setupFabMenu()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // The rating prompt is configured only while ProFeatures reports its setup as not
            // done.
            if (!ProFeatures.getInstance().isRateSetupDone) {
                setupAppRate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        showChangelogIfNeeded()
        // Starts with the secondary-tab flag off; handlePageSelected sets it again on later page
        // changes.
        setSecondaryTabSelected(false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each permission result reruns its action with needsPermissionCheck false, so a denial
        // does not trigger another request. Example: granting contacts after the FAB path leads to
        // requestContactPicker(false, true), which asks for storage with
        // REQ_PERMISSION_CONTACT_STORAGE; that result reruns with (false, false) and opens the
        // picker whether or not storage was granted.
        when (requestCode) {
            REQ_PERMISSION_SCREENSHOT -> takeScreenshot(false)

            REQ_PERMISSION_SHARE_SCREEN -> shareScreen(false)

            REQ_PERMISSION_CONTACT_STORAGE -> requestContactPicker(false, false)

            REQ_PERMISSION_GET_CONTACT -> requestContactPicker(false, true)
        }
    }

    /**
     * Routes taps on the header, bottom bars and compose icon to onClick, loads the profile
     * picture, and shows the FABs in the old layout.
     */
    private fun setupClickListeners() {
        findViewById<CircleImageView>(R.id.civProfilePic).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.civProfilePicNew).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlSettings).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlGroup).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlCamera).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlGamePad).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlChat).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlPeople).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlDiscover).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlCameraContainer).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivCompose).setOnClickListener(this)
        refreshProfilePicture()
        if (!AppPreferences.getInstance().isNewLayout) {
            setFabsVisible(true)
        }
    }

    private fun setupAppRate() {
        // launch/day/reminder thresholds for the rate prompt
        AppRate.getInstance().init(this)?.setTaps(10)?.setInterval(5)?.setSplit(2)
        AppRate.applyDesign(this)
    }

    /**
     * Expanding and collapsing the menu toggles a touch overlay; while the overlay is clickable, a
     * tap on it collapses the menu through onClick. Menu items open the contact picker, the
     * add-contact screen or the add-group screen.
     */
    private fun setupFabMenu() {
        val fam = findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu)
        fam.setOnFloatingActionsMenuUpdateListener(object : FloatingActionsMenu.UpdateListener {
            override fun onMenuExpanded() {
                findViewById<RelativeLayout>(R.id.rlTouchOverlay).isClickable = true
            }

            override fun onMenuCollapsed() {
                findViewById<RelativeLayout>(R.id.rlTouchOverlay).isClickable = false
            }
        })

        fam.setFloatingMenuListener(object : FloatingMenuListener {
            override fun onMenuItemSelected(menuItemRes: Int) {
                when (menuItemRes) {

                    R.id.fabGetContact -> requestContactPicker(true, false)
                    R.id.fabCreateAccount -> openAddContact()
                    R.id.fabCreateGroup -> openAddGroup()
                }

            }
        })
        // The three item buttons get click and long-click handlers; onClick sends them to
        // onFabMenuItemSelected.
        findViewById<FloatingActionButton>(R.id.fabSupport).setOnClickListener(this)
        setClickListenerById(R.id.fabCreateAccount)
        setClickListenerById(R.id.fabCreateGroup)
        setClickListenerById(R.id.fabGetContact)
        findViewById<RelativeLayout>(R.id.rlTouchOverlay).setOnClickListener(this)
        // The overlay does not take taps until onMenuExpanded makes it clickable.
        findViewById<RelativeLayout>(R.id.rlTouchOverlay).isClickable = false

    }

    private fun setupTabLayout() {
        val tabLayout = findViewById<TabLayout>(R.id.tlIndicator)
        val viewPager = findViewById<ViewPager>(R.id.vpMainViewPager)
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * The adapter is built from createTabFragments and tabTitles, which must stay in the same
     * order; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
     * state.
     */
    private fun setupViewPager() {
        val pager = MainPagerAdapter(supportFragmentManager, createTabFragments(), tabTitles, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        // The new layout always starts on page 1 and hides the tab strip; the old one shows the
        // tabs and starts on the saved startTab.
        if (AppPreferences.getInstance().isNewLayout) {
            pager.setStartTab(1)
            findViewById<TabLayout>(R.id.tlIndicator).visibility = View.GONE
        } else {
            findViewById<TabLayout>(R.id.tlIndicator).visibility = View.VISIBLE
            pager.setStartTab(AppPreferences.getInstance().startTab)
        }

        findViewById<ViewPager>(R.id.vpMainViewPager).adapter = pager
        findViewById<ViewPager>(R.id.vpMainViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Every page change goes through handlePageSelected, which updates the FABs, the
            // bottom bar and the secondary-tab flag.
            override fun onPageSelected(position: Int) {
                handlePageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * The changelog takes priority; its dialog result (request code 102) calls this method again,
     * so the tutorial tooltip can follow once the changelog is no longer new.
     */
    private fun showChangelogIfNeeded() {
        if (AppPreferences.getInstance().hasNewChangelog(applicationContext)) {
            val dialog = ChangelogDialog.newInstance(102, this)
            dialog.show(supportFragmentManager, "DIALOG_CHANGELOG")


        } else if (showTutorial) {
            // The tooltip is posted on rlChat with a 200 ms delay.
            showCreateContactTooltip(200)
        }
    }

    /**
     * The chosen option comes back in onOptionSelected through the ContactOptionsDialog.Callbacks
     * this activity implements.
     */
    private fun showCreateOptionsDialog() {
        val dialog = ContactOptionsDialog.newInstance(1, this)
        dialog.show(supportFragmentManager, ContactOptionsDialog::class.java.simpleName)
    }

    /**
     * Does nothing unless AdManager says to; the positive button logs a click via logMainClick,
     * and the negative button uses the do-nothing DismissClickListener.
     */
    private fun showMotivationDialog() {
        if (AdManager.get().shouldShowMotivation()) {
            val alert = DarkAwareAlertBuilder(this)
            alert.setTitle(R.string.keep_us_motivated)
            alert.setMessage(R.string.watch_a_video)
            alert.setPositiveButton(R.string.watch, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    logMainClick()
                }
            })
            alert.setNegativeButton(R.string.cancel, DismissClickListener)
            alert.show()
        }
    }

    internal fun openAddGroup() {
        val intent = Intent(this, AddGroupActivity::class.java)
        startActivity(intent)
    }

    /**
     * Resets both avatars to the launcher icon first, so the icon stays when there is no storage
     * permission or no usable saved file. Example: a 30-byte file fails the over-50-byte check and
     * the icon remains. Returns true only when the saved picture was applied; any exception gives
     * false.
     */
    private fun refreshProfilePicture(): Boolean {
        try {
            findViewById<CircleImageView>(R.id.civProfilePic).setImageResource(R.mipmap.ic_launcher)
            findViewById<CircleImageView>(R.id.civProfilePicNew).setImageResource(R.mipmap.ic_launcher)
            if (PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
                var profilePicPath = ImageLoader.resolvePath("my_profile_pic.png", null, ImageLoader.Companion.ImageType.PROFILE, false)
                if (!TextUtils.isEmpty(profilePicPath)) {
                    val profilePic = File(profilePicPath)
                    if (profilePic.exists() && profilePic.length() > 50) {
                        // Clearing first resets the view's stored URI, so setImageURI reloads the
                        // file even when the path has not changed.
                        findViewById<CircleImageView>(R.id.civProfilePic).setImageBitmap(null)
                        findViewById<CircleImageView>(R.id.civProfilePic).setImageURI(Uri.parse(profilePicPath))
                        findViewById<CircleImageView>(R.id.civProfilePicNew).setImageBitmap(null)
                        findViewById<CircleImageView>(R.id.civProfilePicNew).setImageURI(Uri.parse(profilePicPath))
                        return true

                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The new layout shows the top container and hides the search bar; the old layout does the
     * reverse.
     */
    private fun updateTopBarVisibility() {
        if (AppPreferences.getInstance().isNewLayout) {
            findViewById<RelativeLayout>(R.id.rlTopContainer).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlSearchContainer).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rlTopContainer).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlSearchContainer).visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Reapplies the layout-dependent settings whenever the activity started with this code
            // returns, whatever resultCode it gives.
            REQ_REFRESH_HOME_TAB -> try {
                updateTopBarVisibility()
                refreshProfilePicture()
                // If an adapter exists, its start tab and tab strip are updated in place and the
                // current page is handled again; otherwise the pager is built from scratch.
                if (findViewById<ViewPager>(R.id.vpMainViewPager)!!.adapter is MainPagerAdapter) {
                    if (AppPreferences.getInstance().isNewLayout) {
                        (findViewById<ViewPager>(R.id.vpMainViewPager)!!.adapter as MainPagerAdapter).setStartTab(1)
                        findViewById<TabLayout>(R.id.tlIndicator).visibility = View.GONE
                        setFabsVisible(false)
                    } else {
                        (findViewById<ViewPager>(R.id.vpMainViewPager)!!.adapter as MainPagerAdapter).setStartTab(AppPreferences.getInstance().startTab)
                        findViewById<TabLayout>(R.id.tlIndicator).visibility = View.VISIBLE
                    }
                    (findViewById<ViewPager>(R.id.vpMainViewPager)!!.adapter as MainPagerAdapter).notifyDataSetChanged()
                    handlePageSelected(findViewById<ViewPager>(R.id.vpMainViewPager)!!.currentItem)
                } else {
                    setupViewPager()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reads the picked contact row from the returned content URI and stores it as a new
            // ContactEntity; a null intent, URI or cursor, or an empty cursor, stores nothing.
            REQ_PICK_CONTACT -> {
                if (data == null) {
                    return
                }
                var cursor: Cursor? = null
                try {

                    val contentUri = data.data ?: return
                    cursor = contentResolver.query(contentUri, null, null, null, null)
                    if (cursor == null) {
                        return
                    }

                    if (cursor.moveToFirst()) {
                        // _ID is needed to open the contact's photo stream; DISPLAY_NAME becomes
                        // the entity name.
                        val id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                        val displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        var profilePicPath = ""
                        // getContactPhone queries the same URI again and can return null or an
                        // empty string when there is no mobile number.
                        val phone = getContactPhone(contentUri)
                        // A missing or unreadable photo leaves profilePicPath empty, and the
                        // contact is still stored.
                        try {
                            val photo = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))
                            // use closes the photo stream after saving, even if saving throws.
                            photo?.use {
                                val savedPath = ImageLoader.saveImageStream(photo, null, ImageLoader.Companion.ImageType.PROFILE)
                                if (savedPath != null) {
                                    profilePicPath = savedPath
                                }
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        val userAccount = ContactEntity()
                        userAccount.lastUpdated = System.currentTimeMillis()
                        userAccount.name = displayName
                        userAccount.profilePath = profilePicPath
                        userAccount.phone = phone
                        // New contacts are stored as ACTIVE_NOW, with the current time as
                        // lastUpdated.
                        userAccount.activeState = ContactEntity.ContactActivityState.ACTIVE_NOW
                        AppDatabase.insertContact(applicationContext, userAccount)
                    }
                    // The cursor is closed here on success and in the catch below on failure; the
                    // early return on a null cursor has nothing to close.
                    cursor.close()

                } catch (e: Exception) {
                    e.printStackTrace()
                    try {
                        if (cursor != null) {
                            cursor.close()
                        }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }

        }
    }

    /**
     * Posts the showcase on rlChat after delay ms. Once shown, it clears ShowcaseHelper's flag,
     * saves TUTORIAL_CREATE_CONTACT as shown and clears showTutorial, so the tooltip appears only
     * once.
     */
    private fun showCreateContactTooltip(delay: Long) {
        try {
            findViewById<RelativeLayout>(R.id.rlChat).postDelayed({
                try {
                    ShowcaseHelper.getInstance().showShowcase(this@MainActivity, findViewById<RelativeLayout>(R.id.rlChat), getString(R.string.click_here_to_create_contact), "", true, false, false, 40, this@MainActivity)
                    ShowcaseHelper.getInstance().setShouldShow(false)
                    ProFeatures.getInstance().setShown(applicationContext, "TUTORIAL_CREATE_CONTACT", true)
                    showTutorial = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A tap on the showcased target does what tapping that view would do: the story anchors
     * (rlGroup or rlPeople) trigger rlGroup's click, and any other target opens the create options
     * dialog, as rlChat does.
     */
    override fun onTargetClick(view: View) {
        if (view === findViewById<RelativeLayout>(R.id.rlGroup) || view === findViewById<RelativeLayout>(R.id.rlPeople)) {
            findViewById<RelativeLayout>(R.id.rlGroup).performClick()
        } else {
            showCreateOptionsDialog()
        }
    }

    /**
     * The other showcase events are ignored.
     */
    override fun onOuterCircleClick(view: View) {

    }

    override fun onTargetCancel(view: View) {

    }

    override fun onTargetLongClick(view: View) {

    }

    /**
     * For 101, the store listing opens and a click is logged only on the positive button; 102
     * follows the changelog dialog created in showChangelogIfNeeded.
     */
    override fun onDialogResult(requestCode: Int, resultCode: Int) {
        when (requestCode) {
            101 -> if (resultCode == BaseDialog.BUTTON_POSITIVE) {
                ShareUtils.openStoreListing(this, "com.tellavio.fakechat.fakenger.pro")
                AnalyticsTracker.get().trackEvent(AnalyticsTracker.EventAction.CLICK)
            }

            102 -> showChangelogIfNeeded()
        }
    }

    /**
     * Maps the options dialog choices to the same actions as the FAB menu; any other option is
     * ignored.
     */
    override fun onOptionSelected(selectedOption: ContactOptionsDialog.Option) {
        when (selectedOption) {

            ContactOptionsDialog.Option.OPTION_GET_CONTACT -> requestContactPicker(true, false)

            ContactOptionsDialog.Option.OPTION_CREATE_CONTACT -> openAddContact()

            ContactOptionsDialog.Option.OPTION_CREATE_GROUP -> openAddGroup()

            else -> {
            }
        }
    }

    /**
     * With contacts permission, optionally checks storage first and then opens the system picker
     * for REQ_PICK_CONTACT. Without it, asks for contacts only when needsPermissionCheck is true,
     * so calls from onRequestPermissionsResult end quietly after a denial.
     */
    private fun requestContactPicker(needsPermissionCheck: Boolean, needsStoragePermission: Boolean) {
        try {
            val hasContactsPermission = PermissionManager.getInstance().hasContactsPermission(applicationContext)

            if (hasContactsPermission) {
                if (needsStoragePermission && !PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
                    PermissionManager.getInstance().requestStoragePermission(this, "", REQ_PERMISSION_CONTACT_STORAGE)
                    return
                }
                startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQ_PICK_CONTACT)
            } else {
                if (needsPermissionCheck) {
                    PermissionManager.getInstance().requestContactsPermission(this, "", REQ_PERMISSION_GET_CONTACT)
                }
            }
        } catch (e: ActivityNotFoundException) {
            // If no activity handles a pick on the contacts URI, retries with a typed ACTION_PICK;
            // if that also fails, shows a toast.
            try {
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = ContactsContract.Contacts.CONTENT_TYPE
                startActivityForResult(intent, REQ_PICK_CONTACT)

            } catch (ex: Exception) {
                Logger.showToast(applicationContext, getString(R.string.no_contacts_app_found))
            }

            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Refreshes the session before logging a click event tagged with this class name.
     */
    private fun logMainClick() {
        refreshSession()
        AnalyticsTracker.get().trackEvent(MainActivity::class.java.simpleName, AnalyticsTracker.EventAction.CLICK)
    }

    /**
     * Anchors the story tooltip on rlPeople in the new layout or on rlGroup in the old one, shows
     * it after delay ms, and records TUTORIAL_CREATE_STORY as shown. Unlike the contact tooltip,
     * it does not touch showTutorial.
     */
    fun showAddStoryTooltip(delay: Long) {

        try {
            val anchorView: RelativeLayout
            if (AppPreferences.getInstance().isNewLayout) {
                anchorView = findViewById(R.id.rlPeople)
            } else {
                anchorView = findViewById(R.id.rlGroup)
            }
            anchorView.postDelayed({
                try {
                    ShowcaseHelper.getInstance().showShowcase(this@MainActivity, anchorView, getString(R.string.add_story), "", true, false, false, 40, this@MainActivity)
                    ShowcaseHelper.getInstance().setShouldShow(false)
                    ProFeatures.getInstance().setShown(applicationContext, "TUTORIAL_CREATE_STORY", true)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun openAddContact() {
        startActivity(Intent(this, AddContactActivity::class.java))
    }

    /**
     * fabSupport and the action menu are shown or hidden together.
     */
    private fun setFabsVisible(show: Boolean) {
        if (show) {
            findViewById<FloatingActionButton>(R.id.fabSupport).visibility = View.VISIBLE
            findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).visibility = View.VISIBLE
        } else {
            findViewById<FloatingActionButton>(R.id.fabSupport).visibility = View.GONE
            findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).visibility = View.GONE
        }
    }

    /**
     * A missing view is skipped; both handlers go to this activity.
     */
    private fun setClickListenerById(resId: Int) {
        val view = findViewById<View>(resId)
        view?.setOnLongClickListener(this)
        view?.setOnClickListener(this)

    }

    /**
     * Acts only while the menu is expanded: it stores the tapped id on the menu and then collapses
     * it. The FloatingMenuListener set in setupFabMenu handles these same ids.
     */
    private fun onFabMenuItemSelected(viewId: Int) {
        if (findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu) != null) {
            if (findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).isExpanded) {
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).setClickedButtonId(viewId)
                findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).collapse()
            }
        }
    }

    /**
     * Clears the secondary-tab flag first, then sets it again for pages 1 to 3. Example: page 0 in
     * the old layout shows the bottom bar and the FABs, while page 2 hides both and flags the
     * secondary tab. The indices follow createTabFragments.
     */
    private fun handlePageSelected(page: Int) {
        setSecondaryTabSelected(false)
        when (page) {
            0 -> {
                setBottomButtonsVisibility(View.VISIBLE)
                if (AppPreferences.getInstance().isNewLayout) {
                    setFabsVisible(false)
                } else {
                    setFabsVisible(true)
                }
            }
            1 -> {
                setSecondaryTabSelected(true)
                setFabsVisible(false)
                setBottomButtonsVisibility(View.GONE)
                // The support FAB showcase runs once per ShowcaseHelper flag and clears the flag
                // right after.
                if (ShowcaseHelper.getInstance().shouldShow()) {
                    ShowcaseHelper.getInstance().showSimpleShowcase(this, findViewById<FloatingActionButton>(R.id.fabSupport), getString(R.string.create_new_contact), true, 48)
                    ShowcaseHelper.getInstance().setShouldShow(false)
                }
            }
            2 -> {
                setSecondaryTabSelected(true)
                setFabsVisible(false)
                setBottomButtonsVisibility(View.GONE)
            }

            3 -> {
                setSecondaryTabSelected(true)
                setFabsVisible(false)
                setBottomButtonsVisibility(View.GONE)
            }
        }
    }

    /**
     * Both containers are hidden first, so only the one for the current layout can become visible.
     * Example: new layout with VISIBLE shows rlBottomButtonContainerNew and leaves the old
     * container GONE.
     */
    fun setBottomButtonsVisibility(visibility: Int) {
        findViewById<RelativeLayout>(R.id.rlBottomButtonContainer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlBottomButtonContainerNew).visibility = View.GONE
        if (AppPreferences.getInstance().isNewLayout) {
            findViewById<RelativeLayout>(R.id.rlBottomButtonContainerNew).visibility = visibility
        } else {
            findViewById<RelativeLayout>(R.id.rlBottomButtonContainer).visibility = visibility
        }
    }

    /**
     * Rebuilt on each access, uppercased in the default locale and kept in the same order as
     * createTabFragments.
     */
    private val tabTitles: List<String>
        get() {
            val tabsTitles = ArrayList<String>()
            tabsTitles.add(getString(R.string.messages).uppercase(Locale.getDefault()))
            tabsTitles.add(getString(R.string.active).uppercase(Locale.getDefault()))
            tabsTitles.add(getString(R.string.groups).uppercase(Locale.getDefault()))
            tabsTitles.add(getString(R.string.calls).uppercase(Locale.getDefault()))
            return tabsTitles
        }

    /**
     * The page order here fixes the indices used by handlePageSelected, getCurrentScreenName and
     * the start tab.
     */
    private fun createTabFragments(): List<Fragment>
    {
        val list = ArrayList<Fragment>()
        list.add(MessagesFragment.newInstance(getString(R.string.messages)))
        list.add(ActiveFragment.newInstance(getString(R.string.active)))
        list.add(GroupsFragment.newInstance(getString(R.string.groups)))
        list.add(CallsFragment.newInstance(getString(R.string.calls)))
        return list
    }

    /**
     * Returns the analytics label for the current page; page 0 or any exception gives "N/A".
     */
    private fun getCurrentScreenName(): String {
        var screenName = "N/A"
        try {
            when (findViewById<ViewPager>(R.id.vpMainViewPager).currentItem) {
                1 -> screenName = AnalyticsTracker.Screen.CONTACTS.label
                2 -> screenName = AnalyticsTracker.Screen.STATUS.label
                3 -> screenName = AnalyticsTracker.Screen.CALL_LOG.label
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return screenName
    }

    /**
     * A null view leaves id null, which matches no branch. Example: a tap on rlChat opens the
     * create options dialog, while a tap on civProfilePic or ivCompose opens the popup options
     * menu.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.fabGetContact || id == R.id.fabCreateGroup || id == R.id.fabCreateAccount) {
            onFabMenuItemSelected(v!!.id)
        } else if (id == R.id.rlChat) {
            showCreateOptionsDialog()
        } else if (id == R.id.rlTouchOverlay) {
            findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu).collapse()
        } else if (id == R.id.civProfilePic || id == R.id.ivCompose) {
            showContactsMenu(v!!)
        } else if (id == R.id.civProfilePicNew) {
            ImagePicker.openSettings(this)
        } else if (id == R.id.rlSettings || id == R.id.rlDiscover) {
            ImagePicker.openSettings(this)
        } else if (id == R.id.rlGroup || id == R.id.rlPeople) {
            ImagePicker.openScreen(this, null)
        } else if (id == R.id.rlCamera || id == R.id.rlCameraContainer) {
            AppRate.showRateDialogIfNeeded(this, 1, null)
        }

    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    override fun onLongClick(v: View): Boolean {
        return false
    }

    /**
     * Reads _ID again from the picked URI, then queries that contact's phone rows limited to
     * TYPE_MOBILE and returns the first number. Returns an empty string when no mobile row exists,
     * null when either cursor is null, and whatever phone held at that point on an exception.
     */
    private fun getContactPhone(uri: Uri): String? {
        var phone = ""
        try {
            val idCursor = contentResolver.query(uri, arrayOf(ContactsContract.Contacts._ID), null, null, null)
            if (idCursor != null) {
                var id = ""
                if (idCursor.moveToFirst()) {
                    id = idCursor.getString(idCursor.getColumnIndex(ContactsContract.Contacts._ID))
                }
                idCursor.close()
                val phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                        ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, arrayOf<String>(id), null)

                if (phoneCursor != null) {
                    if (phoneCursor.moveToFirst()) {
                        phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    }
                    phoneCursor.close()
                    return phone
                }
            }
            return null

        } catch (ignored: Exception) {
        }

        return phone
    }

    /**
     * The badge shows counts up to 9 and "9+" above that; zero hides it with INVISIBLE, which
     * keeps its layout space. Example: 12 shows "9+" and 4 shows "4".
     */
    fun setUnreadChatCount(count: Int) {
        val countText = if (count > 9) "9+" else count.toString()
        if (count == 0) {
            findViewById<TextView>(R.id.tvUnreadCount).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvUnreadCount).setText("0")
        } else {
            findViewById<TextView>(R.id.tvUnreadCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvUnreadCount).text = countText
        }
    }

    /**
     * Same badge rules as setUnreadChatCount, applied to the people counter.
     */
    fun setUnreadPeopleCount(count: Int) {
        val countText = if (count > 9) "9+" else count.toString()

        if (count == 0) {
            findViewById<TextView>(R.id.tvUnreadPeopleCount).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvUnreadPeopleCount).setText("0")
        } else {
            findViewById<TextView>(R.id.tvUnreadPeopleCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvUnreadPeopleCount).text = countText
        }
    }

    /**
     * The first press runs PermissionHelper.requestPermission; if it reports the press as consumed
     * nothing else happens, otherwise a press-again toast appears. The flag is not reset, so the
     * next press, even much later, goes to super.onBackPressed.
     */
    override fun onBackPressed() {
        if (firstBackPress) {
            firstBackPress = false
            val consumed = PermissionHelper.requestPermission(this)
            if (consumed) {
                return
            }
            Toast.makeText(applicationContext, getString(R.string.pres_back_again_to_exit), Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }

    }

    /**
     * With storage permission, captures the screen and opens ShareActivity with the path and the
     * current page's analytics label; a null or empty path shares nothing. Without permission,
     * requests storage only if needsPermissionCheck is true, and the result comes back through
     * REQ_PERMISSION_SHARE_SCREEN.
     */
    private fun shareScreen(needsPermissionCheck: Boolean) {
        if (PermissionManager.getInstance().hasStoragePermission(applicationContext)) {
            ShareUtils.captureAndSaveScreenshot(this) { screenshotPath: String? ->
                if (screenshotPath != null && !TextUtils.isEmpty(screenshotPath)) {
                    shareScreenshot(screenshotPath)
                }
            }
        } else if (needsPermissionCheck) {
            PermissionManager.getInstance().requestStoragePermission(this, "Permission Required", REQ_PERMISSION_SHARE_SCREEN)
        }
    }

    private fun shareScreenshot(screenshotPath: String) {
        ShareActivity.start(this, screenshotPath, getCurrentScreenName())
    }

    /**
     * Returns true when the capture was started with storage permission held; the saved path or
     * the failure is reported only by toast. Without permission, returns false and requests
     * storage only when needsPermissionCheck is true.
     */
    private fun takeScreenshot(needsPermissionCheck: Boolean): Boolean {
        val hasStoragePermission = PermissionManager.getInstance().hasStoragePermission(applicationContext)
        if (hasStoragePermission) {
            ShareUtils.captureAndSaveScreenshot(this) { screenshotPath: String? ->
                if (!TextUtils.isEmpty(screenshotPath)) {
                    Logger.showToast(applicationContext, getString(R.string.screenshot_saved) + ": " + screenshotPath)
                } else {
                    Logger.showToast(applicationContext, getString(R.string.screenshot_failed))
                }
            }
            return true
        }
        if (needsPermissionCheck) {
            PermissionManager.getInstance().requestStoragePermission(this, "Permission Required", REQ_PERMISSION_SCREENSHOT)
        }
        return false
    }

    /**
     * Builds the popup from contacts_options_menu, anchored on the tapped view; the callback below
     * dispatches the item choices.
     */
    private fun showContactsMenu(v: View) {
        //creating a popup menu
        val builder = MenuBuilder(this)
        //inflating menu from xml resource
        MenuInflater(this).inflate(R.menu.contacts_options_menu, builder)
        //creating menu popup
        val optionMenu = MenuPopupHelper(this, builder, v)

        // Dark mode tints the menu; the light theme forces the icons to show instead.
        if (AppPreferences.getInstance().isDarkMode()) {
            DensityConverter.tintMenu(applicationContext, builder)
        } else {
            optionMenu.setForceShowIcon(true)
        }

        try {
            val optProUpgrade = builder.findItem(R.id.optProUpgrade)
            val optWatchVideo = builder.findItem(R.id.optWatchVideo)

            // The pro upgrade and watch-video items are hidden here.
            optProUpgrade.isVisible = false
            optWatchVideo.isVisible = false

        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            val optDarkMode = builder.findItem(R.id.optDarkMode)

            // The checkmark mirrors the current dark mode preference.
            optDarkMode.isChecked = AppPreferences.getInstance().isDarkMode()

        } catch (ignored: Exception) {
        }


        builder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menuBuilder: MenuBuilder, item: MenuItem): Boolean {
                when (item.itemId) {

                    R.id.optTakeSnapshot -> takeScreenshot(true)
                    R.id.optShareScreen -> shareScreen(true)

                    // Flips the saved dark mode setting, then finishes and restarts this activity
                    // with its own intent.
                    R.id.optDarkMode -> {
                        AppPreferences.getInstance().setDarkMode(!AppPreferences.getInstance().isDarkMode())
                        finish()
                        startActivity(getIntent())
                    }

                    R.id.optFollow -> showFollowUsDialog()

                    R.id.optProUpgrade -> showProUpgradeAlert(false)

                    R.id.optWatchVideo -> showMotivationDialog()

                    R.id.optRateThisApp -> {
                        ShareUtils.openAppInStore(this@MainActivity)
                        AnalyticsTracker.get().trackScreen(MainActivity::class.java.simpleName)
                    }

                    R.id.optSettings -> ImagePicker.openSettings(this@MainActivity)

                    R.id.optShare -> {
                        ShareUtils.shareAppLink(this@MainActivity)
                        AnalyticsTracker.get().trackShare(AnalyticsTracker.ShareEvent.SHARE_INTENT)
                    }
                    else -> return false
                }
                // Handled items return true; unknown ids return false.
                return true
            }

            override fun onMenuModeChange(menuBuilder: MenuBuilder) {

            }
        })
        //displaying the popup
        optionMenu.show()
    }

    companion object {

        /**
         * Permission request codes (50xx) are matched in onRequestPermissionsResult and activity
         * request codes (60xx) in onActivityResult; each must stay distinct from the others
         * handled there.
         */
        private const val REQ_PERMISSION_SCREENSHOT = 5004
        private const val REQ_PERMISSION_SHARE_SCREEN = 5005
        private const val REQ_PERMISSION_CONTACT_STORAGE = 5010
        private const val REQ_PERMISSION_GET_CONTACT = 5013

        private const val REQ_REFRESH_HOME_TAB = 6007
        private const val REQ_PICK_CONTACT = 6010
    }
}
