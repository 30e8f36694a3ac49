/*
 * Robolectric tests for the popup menu behind the home screen's profile picture. pick() opens the
 * popup, finds the ListView inside the latest PopupWindow, clicks the row whose MenuItem has the
 * wanted id and returns the next started intent, so each test reads a menu action as the screen it
 * launches. The tests cover settings, rate, share and follow-us, saving and sharing a screenshot
 * through the FileProvider, and dark mode. Dark mode finishes the activity, which is then rebuilt
 * from the returned restart intent. The tests run in Robolectric's native graphics mode, so views
 * draw real pixels.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.tellavio.fakechat.fakenger.dialogs.FollowUsDialog
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The home menu behind the profile picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeMenuTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }

    /**
     * Depth-first search for the first ListView under v, returning null if there is none.
     */
    private fun listIn(v: View): ListView? = when (v) {
        is ListView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { listIn(v.getChildAt(it)) }
        else -> null
    }

    // Opens the menu and taps the item with that id; returns the next screen started.
    private fun pick(home: MainActivity, itemId: Int): Intent? {
        home.findViewById<View>(R.id.civProfilePic).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        // The position is found by itemId rather than by index, so reordering the menu does not
        // break the lookup.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(null, position, list.adapter.getItemId(position))
        settle()
        // nextStartedActivity is null when the item started nothing.
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun menuItemsOpenSettingsStoreShareAndFollowUs() {
        val home = start()
        val settings = pick(home, R.id.optSettings)!!
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)

        // Rate this app opens the store listing for this package.
        assertEquals("market://details?id=${app.packageName}", pick(home, R.id.optRateThisApp)!!.dataString)

        val chooser = pick(home, R.id.optShare)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and its text carries the store
        // listing for this package.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com/store/apps/details?id=${app.packageName}"))

        pick(home, R.id.optFollow)
        // Follow us opens a dialog fragment tagged with its class's simple name instead of
        // starting an activity.
        val follow = home.supportFragmentManager.findFragmentByTag(FollowUsDialog::class.java.simpleName) as FollowUsDialog
        follow.requireView().findViewById<View>(R.id.rlInstagram).performClick()
        assertTrue(shadowOf(home).nextStartedActivity.dataString!!.contains("instagram.com"))
    }

    @Test
    fun screenshotIsSavedAndShareScreenOpensIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = start()
        pick(home, R.id.optTakeSnapshot)
        val toast = ShadowToast.getTextOfLatestToast()
        // The toast reads the screenshot_saved string, then ": ", then the path, and the path
        // after ": " must name a non-empty file.
        assertTrue(toast, toast.startsWith(app.getString(R.string.screenshot_saved) + ": "))
        val saved = File(toast.substringAfter(": "))
        assertTrue(saved.length() > 0)

        // The share-screen item passes the saved file's path in the SCREENSHOT_PATH extra.
        val share = pick(home, R.id.optShareScreen)!!
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        assertTrue(File(share.getStringExtra("SCREENSHOT_PATH")!!).length() > 0)

        // Share hands the saved file to the chooser through the app's FileProvider.
        val screen = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        screen.findViewById<View>(R.id.tvShare).performClick()
        val send = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "image/jpeg"), listOf(send.action, send.type))
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()
        // The stream is a content URI under the app's fileprovider authority, not a plain file
        // path.
        assertTrue(stream, stream.startsWith("content://${app.packageName}.fileprovider/"))
    }

    @Test
    fun darkModeRebuildsTheScreenDark() {
        val home = start()
        // Toggling dark mode finishes home and returns the intent that restarts it, and building
        // from that intent gives the dark screen.
        val restart = pick(home, R.id.optDarkMode)!!
        assertTrue(home.isFinishing)
        assertTrue(AppPreferences.getInstance().isDarkMode())
        val dark = start(restart)
        val value = TypedValue()
        dark.theme.resolveAttribute(R.attr.listBGColor, value, true)
        // The dark theme's listBGColor must resolve to exactly this ARGB value.
        assertEquals(0xFF242526.toInt(), value.data)
        // Picking the item again clears the dark-mode preference.
        pick(dark, R.id.optDarkMode)
        assertFalse(AppPreferences.getInstance().isDarkMode())
    }
}
