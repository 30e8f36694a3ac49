/*
 * Drives MainActivity into SettingsActivity, changes three settings and picks a profile picture
 * there, then checks the stored AppPreferences values and how MainActivity's views look once the
 * settings result comes back. The started-for-result intent captured from the home screen ties the
 * two activities together: it builds SettingsActivity, and it later routes that activity's result
 * back to the same home instance.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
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
import java.io.File

/** Settings write the preferences the home screen reads, and the home screen applies them on return. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeSettingsTest {

    @Test
    fun settingsChangeLayoutStartTabPickerAndProfilePicture() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        home.findViewById<View>(R.id.rlSettings).performClick()
        // The intent is kept because the same one is reused at the end to hand SettingsActivity's
        // result back to this home instance.
        val open = shadowOf(home).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, open.intent).setup().get()
        settings.findViewById<View>(R.id.swNewLayout).performClick()
        settings.findViewById<View>(R.id.rbStartGroups).performClick()
        settings.findViewById<View>(R.id.swInAppPicker).performClick()

        settings.findViewById<View>(R.id.rlMyProfilePicture).performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(app.cacheDir, "me.png")
        // A 77×77 PNG gives a width that can be recognised on the home screen's avatar at the end.
        picture.outputStream().use { Bitmap.createBitmap(77, 77, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        val prefs = AppPreferences.getInstance()
        assertTrue(prefs.isNewLayout)
        // The groups start tab is stored as 2 here, while the pager below lands on item 1.
        assertEquals(2, prefs.startTab)
        assertFalse(prefs.cameraGalleryEnabled())
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // Home gets RESULT_OK with no data, so whatever changes on home comes from the preferences
        // written above.
        shadowOf(home).receiveResult(open.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.rlTopContainer).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tlIndicator).visibility)
        assertEquals(1, home.findViewById<ViewPager>(R.id.vpMainViewPager).currentItem)
        assertEquals(77, home.findViewById<ImageView>(R.id.civProfilePicNew).drawable.intrinsicWidth)
    }
}
