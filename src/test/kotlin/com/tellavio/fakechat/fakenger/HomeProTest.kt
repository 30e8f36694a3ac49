/*
 * A Robolectric test that the Pro upgrade offer only opens a store listing and that the chat
 * screen keeps its watermark while Pro is unpaid. It stores one contact, builds MainActivity,
 * shows ProUpgradeDialog, presses its positive button, and checks that exactly one intent was
 * started. It then opens that contact's chat from the first tab's list and checks that a
 * WatermarkTextView is shown.
 */
package com.tellavio.fakechat.fakenger

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.tellavio.fakechat.fakenger.adapters.MainPagerAdapter
import com.tellavio.fakechat.fakenger.dialogs.ProUpgradeDialog
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.views.WatermarkTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Pro offer opens only the store listing; the chat keeps its watermark while unpaid. */
@RunWith(RobolectricTestRunner::class)
class HomeProTest {

    /**
     * Flattens the view tree under v into a list: v first, then each child's subtree in order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun proOfferOpensOnlyTheStoreAndWatermarkStaysWhileUnpaid() {
        val app = RuntimeEnvironment.getApplication()
        freshDatabase()
        AppDatabase.insertContact(app, ContactEntity().apply { name = "Ann" })
        settle()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // What BaseActivity.showProUpgradeAlert shows.
        ProUpgradeDialog.newInstance(101, false, home).show(home.supportFragmentManager, "ALERT_PRO_UPGRADE")
        settle()
        val offer = (home.supportFragmentManager.findFragmentByTag("ALERT_PRO_UPGRADE") as ProUpgradeDialog).dialog as AlertDialog
        assertTrue(views(offer.window!!.decorView).any { it is TextView && it.text == app.getString(R.string.pro_upgrade_message) })
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The offer points at the Pro package by its fixed name.
        assertEquals("market://details?id=com.tellavio.fakechat.fakenger.pro", shadowOf(home).nextStartedActivity.dataString)
        // No second intent follows the store link.
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(ProFeatures.getInstance().isWatermarkEnabled())

        val rows = (home.findViewById<ViewPager>(R.id.vpMainViewPager).adapter as MainPagerAdapter).getItem(0)
            .requireView().findViewById<RecyclerView>(R.id.rvList)
        // Settles up to 100 times until the list has at least two children. Row 0 is the stories
        // header, so row 1 is Ann.
        repeat(100) { if (rows.childCount < 2) settle(1) }
        rows.getChildAt(1).performClick()
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        settle()
        assertTrue(views(chat.window.decorView).single { it is WatermarkTextView }.isShown)
    }
}
