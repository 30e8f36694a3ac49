/*
 * An end-to-end Robolectric test that creates a group from the home screen's floating button. It
 * follows the real path: the home FAB starts AddGroupActivity, and the member dialog starts
 * ContactSelectionActivity for a result. That activity's result intent is handed back with
 * receiveResult, and a second member is typed into an EditText in the same dialog. After the save,
 * the test reads the group row and its members back from the database and checks that the Groups
 * tab lists the group.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.tellavio.fakechat.fakenger.fragments.GroupsFragment
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import kotlinx.android.synthetic.main.activity_add_group.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {

    @Test
    fun createGroupFromHomeFab() {
        freshDatabase()
        ContactKit.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ContactKit.store("Ann", 2)
        ContactKit.store("Ben", 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ContactKit.tapFab(main, R.id.fabCreateGroup)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AddGroupActivity::class.java.name, intent.component?.className)

        val add = Robolectric.buildActivity(AddGroupActivity::class.java, intent).setup().get()
        add.etName.setText("Team")
        add.civProfilePic.performClick()
        ContactKit.pickImage(add, "/sdcard/Fakenger/profile/one.jpg")
        add.civProfilePic2.performClick()
        ContactKit.pickImage(add, "/sdcard/Fakenger/profile/two.jpg")

        // A stored contact, picked through the member dialog and ContactSelectionActivity.
        add.tvAddMembers.performClick()
        // Idling the main looper lets the member dialog appear before ShadowDialog.getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val pickText = add.getString(R.string.pick_from_contacts)
        ContactKit.clickText(ShadowDialog.getLatestDialog().window!!.decorView, pickText)
        val pick = shadowOf(add).nextStartedActivityForResult
        val selection = Robolectric.buildActivity(ContactSelectionActivity::class.java, pick.intent).setup().get()
        settle()
        // The members assertion below expects Ben as the only picked contact, so list row 1 must
        // hold Ben.
        selection.findViewById<ListView>(R.id.lvContacts).setItemChecked(1, true)
        selection.findViewById<View>(R.id.tvDone).performClick()
        // The selection screen's result intent goes back to AddGroupActivity under the same
        // request intent with RESULT_OK, as the system would deliver it.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selection).resultIntent)

        // A member typed in.
        add.tvAddMembers.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (ContactKit.find(dialog.window!!.decorView) { it is EditText } as EditText).setText("Dan")
        ContactKit.ok(dialog)

        add.tvSave.performClick()
        // Save finishes the activity at once, and settle() follows so the insert completes before
        // the database is read.
        assertTrue(add.isFinishing)
        settle()

        val group = ContactKit.stored().single { it.isGroup }
        assertEquals("Team", group.name)
        // The stored profile paths keep only the file name, so /sdcard/Fakenger/profile/one.jpg is
        // saved as one.jpg.
        assertEquals("one.jpg", group.profilePath)
        assertEquals("two.jpg", group.profilePath2)
        val members = AppDatabase.GroupMemberDao.getMembersLiveData(ContactKit.app, group.id).await()!!
        assertEquals(listOf("Ben", "Dan"), members.map { it.name })
        // Page 2 of the view pager is the Groups tab, and the fragment lookup below relies on
        // that.
        main.findViewById<ViewPager>(R.id.vpMainViewPager).currentItem = 2
        settle()
        val groupsTab = main.supportFragmentManager.fragments.first { it is GroupsFragment }
        assertTrue(ContactKit.shows(groupsTab.requireView(), "Team"))
    }
}
