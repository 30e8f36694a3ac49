/*
 * Robolectric tests for what the home screen shows on early launches: the changelog after a
 * version change, the create-contact showcase that follows it, and the rate-this-app prompt.
 * version(code) rewrites the package's longVersionCode in the shadow package manager, so
 * AppPreferences.hasNewChangelog sees either a fresh install or an upgrade. start() builds
 * MainActivity and runs the main looper one second ahead, so delayed work posted at startup gets
 * to run.
 */
package com.tellavio.fakechat.fakenger

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.getkeepsafe.taptargetview.TapTargetView
import com.tellavio.fakechat.fakenger.dialogs.ChangelogDialog
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.pro.R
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
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** First-run guidance: changelog, create-contact showcase, rate prompt. */
@RunWith(RobolectricTestRunner::class)
class HomeGuidanceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun version(code: Long) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = code
    }

    private fun start(): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return home
    }

    /**
     * True if v or any view below it is a TapTargetView, searched depth first.
     */
    private fun showcase(v: View): Boolean =
        v is TapTargetView || (v is ViewGroup && (0 until v.childCount).any { showcase(v.getChildAt(it)) })

    @Test
    fun newVersionShowsChangelogOnceThenCreateContactShowcase() {
        version(1)
        // The first call at version 1 records that version, so the move to 2 counts as an upgrade.
        AppPreferences.getInstance().hasNewChangelog(app)
        version(2)
        val home = start()
        val changelog = home.supportFragmentManager.findFragmentByTag("DIALOG_CHANGELOG") as ChangelogDialog
        // The showcase is held back while the changelog is up and appears only after the dialog's
        // positive button is pressed.
        assertFalse(showcase(home.window.decorView))
        (changelog.dialog as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(showcase(home.window.decorView))
        assertTrue(ProFeatures.getInstance().isShown(app, "TUTORIAL_CREATE_CONTACT"))

        // A second launch at the same version shows neither the changelog nor the showcase, since
        // both are already marked as seen.
        val next = start()
        assertNull(next.supportFragmentManager.findFragmentByTag("DIALOG_CHANGELOG"))
        assertFalse(showcase(next.window.decorView))
    }

    @Test
    fun changelogIsNewOncePerVersionAndNotOnFreshInstall() {
        version(3)
        val prefs = AppPreferences.getInstance()
        // On a fresh install the first call returns false and a repeat stays false. Each later
        // version bump returns true exactly once, as the sequence 3 then 4 shows.
        assertFalse(prefs.hasNewChangelog(app))
        assertFalse(prefs.hasNewChangelog(app))
        version(4)
        assertTrue(prefs.hasNewChangelog(app))
        assertFalse(prefs.hasNewChangelog(app))
    }

    @Test
    fun ratePromptAfterEnoughLaunchesAndTaps() {
        val home = start()
        home.findViewById<View>(R.id.rlCamera).performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Backdating first_launch by six days and setting launches to 8 in the apprate preferences
        // is enough for the prompt. With the default values, the first launch showed none.
        app.getSharedPreferences("apprate", Context.MODE_PRIVATE).edit()
            .putLong("first_launch", System.currentTimeMillis() - Duration.ofDays(6).toMillis()).putInt("launches", 8).commit()
        val later = start()
        later.findViewById<View>(R.id.rlCamera).performClick()
        // The prompt is checked after a tap on rlCamera, the same action that raised nothing
        // earlier.
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(prompt.isShowing)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens the store listing for this app's own package name.
        assertEquals("market://details?id=${app.packageName}", shadowOf(later).nextStartedActivity.dataString)
    }
}
