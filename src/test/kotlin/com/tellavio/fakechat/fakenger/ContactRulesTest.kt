/*
 * Robolectric tests for the contact screens: refusing a save with an empty name, the first-run
 * back-press hint, and importing contacts without permission. Each test builds a real activity
 * with Robolectric.buildActivity(...).setup(), drives its views directly, and then checks toasts,
 * isFinishing, stored rows or started intents. Tests that read stored rows call freshDatabase()
 * first, so rows from other tests cannot reach the assertions.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.content.Intent
import com.tellavio.fakechat.fakenger.managers.ProFeatures
import com.tellavio.fakechat.fakenger.pro.R
import kotlinx.android.synthetic.main.activity_add_contact.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactRulesTest {

    @Test
    fun emptyNameIsRefusedAndNothingStored() {
        freshDatabase()
        ContactKit.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val add = Robolectric.buildActivity(AddContactActivity::class.java).setup().get()
        add.etName.setText("")
        add.tvSave.performClick()
        // Work posted by the click is allowed to run before the toast and the stored rows are
        // checked.
        settle()
        assertEquals(add.getString(R.string.username_required), ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        assertTrue(ContactKit.stored().isEmpty())
    }

    @Test
    fun firstRunBackShowsTheSaveHintOnceThenLeaves() {
        for (screen in listOf(AddContactActivity::class.java, AddGroupActivity::class.java)) {
            ProFeatures.getInstance().setShown(ContactKit.app, AddContactActivity::class.java.simpleName, false)
            val add = Robolectric.buildActivity(screen).setup().get()
            // On each screen the first back press must leave the activity open, and only the
            // second may finish it.
            add.onBackPressed()
            assertFalse(add.isFinishing)
            add.onBackPressed()
            assertTrue(add.isFinishing)
        }
    }

    @Test
    fun importWithoutContactsPermissionAsksAndOpensNoPicker() {
        freshDatabase()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ContactKit.tapFab(main, R.id.fabGetContact)
        // generateSequence drains started intents until nextStartedActivity returns null, so a
        // picker started after some other screen is still caught.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertTrue(started.none { it.action == Intent.ACTION_PICK })
        val asked = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions)
    }
}
