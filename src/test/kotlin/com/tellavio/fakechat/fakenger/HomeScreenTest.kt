/*
 * Robolectric tests for MainActivity's home screen: which tabs and containers show in the old and
 * new layouts, which stored contacts each tab lists, the unread badges, the stories strip, the
 * saved start tab and the back-press rules. Contacts are written with store() and the screen is
 * built with start(). tab(home, i, count) switches the pager and waits until tab i's RecyclerView
 * has count children, since the lists fill in asynchronously. The tall screen qualifier keeps
 * every row laid out, so childCount matches the data. AppPreferences values such as isNewLayout
 * and startTab are set before start() in each test.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.tellavio.fakechat.fakenger.adapters.MainPagerAdapter
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity.ContactActivityState
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity.ReadReceiptState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Home screen, stories strip, and the start-tab and back-press rules. */
// A tall screen, so every row of a tab is laid out.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class HomeScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Stores one contact with activeState ACTIVE_NOW or NONE and readReceiptState RECEIVED or
     * READ. lastUpdated is the current time, so rows stored later carry a later time.
     */
    private fun store(name: String, group: Boolean = false, active: Boolean = false, unread: Boolean = false) {
        AppDatabase.insertContact(app, ContactEntity().apply {
            this.name = name
            isGroup = group
            activeState = if (active) ContactActivityState.ACTIVE_NOW else ContactActivityState.NONE
            readReceiptState = if (unread) ReadReceiptState.RECEIVED else ReadReceiptState.READ
            lastUpdated = System.currentTimeMillis()
        })
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return activity
    }

    /**
     * Collects the text of every TextView under v, depth first, in layout order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    // The texts of tab i once its list shows that many rows (Room's queries run on their own thread).
    private fun tab(home: MainActivity, i: Int, count: Int): List<String> {
        home.findViewById<ViewPager>(R.id.vpMainViewPager).currentItem = i
        settle(1)
        val list = rows(home, i)
        // Settles up to 100 more times while the row count differs. If it never matches, the texts
        // are returned anyway and the caller's assertion fails.
        repeat(100) { if (list.childCount != count) settle(1) }
        return texts(list)
    }

    @Test
    fun homeShowsFourTabsFromDatabaseByLayoutWithBadgesAndExitsOnSecondBack() {
        freshDatabase()
        store("Ann", active = true, unread = true)
        store("Bob")
        store("Team", group = true)
        settle()
        val home = start()
        val tabs = home.findViewById<TabLayout>(R.id.tlIndicator)
        assertEquals(listOf("MESSAGES", "ACTIVE", "GROUPS", "CALLS"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.fabSupport).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.rlTopContainer).visibility)

        // Messages has four rows for three contacts because row 0 is the stories header, so
        // containsAll is used instead of equality.
        assertTrue(tab(home, 0, 4).containsAll(listOf("Ann", "Bob", "Team")))
        // Active lists only Ann, the one contact stored as ACTIVE_NOW, and Groups lists only the
        // group.
        assertEquals(listOf("Ann"), tab(home, 1, 1))
        assertEquals(listOf("Team"), tab(home, 2, 1))
        // Calls lists the two people and leaves out the group. sorted() is used because their row
        // order is not asserted.
        assertEquals(listOf("Ann", "Bob"), tab(home, 3, 2).sorted())
        // Ann is the only RECEIVED contact, so both the unread count and the unread people count
        // read 1.
        assertEquals("1", home.findViewById<TextView>(R.id.tvUnreadCount).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvUnreadCount).visibility)
        assertEquals("1", home.findViewById<TextView>(R.id.tvUnreadPeopleCount).text.toString())

        // With the picker permissions already granted, the first back press shows the press-again
        // toast instead of asking for them, unlike the last test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        home.onBackPressed()
        assertEquals(app.getString(R.string.pres_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)

        // isNewLayout hides the tab indicator, search container and support FAB and shows the top
        // container instead.
        AppPreferences.getInstance().isNewLayout = true
        val newHome = start()
        assertEquals(View.GONE, newHome.findViewById<View>(R.id.tlIndicator).visibility)
        assertEquals(View.VISIBLE, newHome.findViewById<View>(R.id.rlTopContainer).visibility)
        assertEquals(View.GONE, newHome.findViewById<View>(R.id.rlSearchContainer).visibility)
        assertEquals(View.GONE, newHome.findViewById<View>(R.id.fabSupport).visibility)
    }

    @Test
    fun storiesStripShowsOwnHeaderThenOneStoryPerContact() {
        freshDatabase()
        store("Ann")
        store("Bob")
        store("Team", group = true)
        settle()
        val home = start()
        tab(home, 0, 4)
        // Row 0 of the Messages list is the header that holds the stories RecyclerView.
        val stories = rows(home, 0).getChildAt(0).findViewById<RecyclerView>(R.id.rvStories)
        val names = (0 until stories.adapter!!.itemCount).map {
            stories.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString()
        }
        // Position 0 is the own-story header with its rlAdd button, followed by one story per
        // person, with the group left out.
        assertEquals(app.getString(R.string.your_story), names[0])
        assertEquals(listOf("Ann", "Bob"), names.drop(1).sorted())
        val header = stories.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.rlAdd).visibility)
    }

    /**
     * Returns the RecyclerView of the pager fragment at index i. requireView throws if that
     * fragment has no view yet.
     */
    private fun rows(home: MainActivity, i: Int): RecyclerView =
        (home.findViewById<ViewPager>(R.id.vpMainViewPager).adapter as MainPagerAdapter).getItem(i).requireView().findViewById(R.id.rvList)

    @Test
    fun startTabPreferenceSelectsPageInOldLayoutOnly() {
        AppPreferences.getInstance().startTab = 2
        // In the old layout startTab 2 selects page 2, while under the new layout the same setting
        // leaves page 1 selected.
        assertEquals(2, start().findViewById<ViewPager>(R.id.vpMainViewPager).currentItem)
        AppPreferences.getInstance().isNewLayout = true
        assertEquals(1, start().findViewById<ViewPager>(R.id.vpMainViewPager).currentItem)
    }

    @Test
    fun firstBackWithoutPickerPermissionsAsksForThemAndStays() {
        val home = start()
        // Without camera and storage granted, the first back press requests them with code 5006
        // and shows no toast, and the second press still exits.
        home.onBackPressed()
        assertFalse(home.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(5006, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
