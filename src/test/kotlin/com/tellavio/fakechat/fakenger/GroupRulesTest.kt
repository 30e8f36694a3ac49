/*
 * Robolectric tests for editing a group and for the contact picker that adds group members. The
 * edit test seeds a group with three members and opens AddGroupActivity with the group in the
 * CONTACT extra. It deletes one member, renames another through the edit dialog, renames the group
 * and saves, then checks that the row id and the surviving member ids are unchanged. The picker
 * test checks that groups are left out of ContactSelectionActivity and that only the clicked rows
 * come back in the CONTACTS extra.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import kotlinx.android.synthetic.main.activity_add_group.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {

    /**
     * Waits on the LiveData query for the group's current member list.
     */
    private fun members(groupId: Long) = AppDatabase.GroupMemberDao.getMembersLiveData(ContactKit.app, groupId).await()!!

    /**
     * Finds the member row whose tvName text equals name among the RecyclerView's attached
     * children and clicks the given button in it. first throws if no row matches, so the row must
     * be laid out on screen.
     */
    private fun tapInRow(add: AddGroupActivity, name: String, button: Int) {
        val rows = (0 until add.rvGroupMembers.childCount).map { add.rvGroupMembers.getChildAt(it) }
        val row = rows.first { it.findViewById<TextView>(R.id.tvName).text.toString() == name }
        row.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun editingGroupKeepsIdAndReplacesOrRemovesMembers() {
        freshDatabase()
        ContactKit.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val team = ContactEntity().apply { name = "Team"; isGroup = true }
        val typed = listOf("Ann", "Ben", "Cal").map { GroupMemberEntity().apply { name = it; contactId = -1L } }
        AppDatabase.insertGroup(ContactKit.app, team, typed)
        settle()
        val group = ContactKit.stored().single()
        val before = members(group.id)

        val intent = Intent(ContactKit.app, AddGroupActivity::class.java).putExtra("CONTACT", group)
        val add = Robolectric.buildActivity(AddGroupActivity::class.java, intent).setup().get()
        settle()
        tapInRow(add, "Ben", R.id.ibDeleteMember)
        // The delete is confirmed before the next row is edited.
        ContactKit.ok()
        tapInRow(add, "Ann", R.id.ibEditMember)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (ContactKit.find(dialog.window!!.decorView) { it is EditText } as EditText).setText("Anna")
        ContactKit.ok(dialog)
        add.etName.setText("Crew")
        add.tvSave.performClick()
        settle()

        val saved = ContactKit.stored().single()
        assertEquals(group.id, saved.id)
        assertEquals("Crew", saved.name)
        val after = members(group.id)
        assertEquals(listOf("Anna", "Cal"), after.map { it.name })
        // Ann's row is renamed in place and keeps its id, while Ben's row is gone, so the
        // surviving ids are before[0] then before[2].
        assertEquals(listOf(before[0].id, before[2].id), after.map { it.id })
    }

    @Test
    fun contactSelectionReturnsOnlyCheckedContacts() {
        freshDatabase()
        ContactKit.store("Ann", 3)
        ContactKit.store("Ben", 2)
        ContactKit.store("Cal", 1)
        // The group row has the newest lastUpdated of all four, yet the list must still show only
        // the three people.
        AppDatabase.insertContact(ContactKit.app, ContactEntity().apply { name = "Team"; isGroup = true; lastUpdated = 4 })
        val selection = Robolectric.buildActivity(ContactSelectionActivity::class.java).setup().get()
        settle()
        val list = selection.findViewById<ListView>(R.id.lvContacts)
        // The list has three rows, not four, because the group is excluded.
        assertEquals(3, list.adapter.count)
        // Positions 0 and 2 must come back as Ann and Cal, skipping Ben at position 1.
        shadowOf(list).performItemClick(0)
        shadowOf(list).performItemClick(2)
        selection.findViewById<View>(R.id.tvDone).performClick()

        val picked = shadowOf(selection).resultIntent.getParcelableArrayListExtra<ContactEntity>("CONTACTS")!!
        assertEquals(listOf("Ann", "Cal"), picked.map { it.name })
    }
}
