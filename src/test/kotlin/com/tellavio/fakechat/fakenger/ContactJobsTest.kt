/*
 * Covers adding and editing contacts: a new contact from the home FAB menu, an edit started from
 * the chat header, and an import from the phone's contacts. Each test drives the real activities
 * and answers the pickers they start by feeding results back through Robolectric. It then reads
 * what was saved through ContactKit.stored(). PhoneContacts serves one phone contact under the
 * ContactsContract authority, and the import test expects that contact's id, number and photo
 * bytes on the saved contact.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.dhaval2404.imagepicker.ImagePicker
import com.tellavio.fakechat.fakenger.models.ConversationTheme
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.fam.FloatingActionsMenu
import kotlinx.android.synthetic.main.activity_add_contact.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Views, data and FAB steps shared by the contact and group tests. */
internal object ContactKit {
    val app get() = RuntimeEnvironment.getApplication()

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Contacts are read through the home list's conversation items; items without a contact are
     * dropped, and a null list becomes empty.
     */
    fun stored(): List<ContactEntity> =
        AppDatabase.getConversationItems(app).await().orEmpty().mapNotNull { it.contact }

    /**
     * Inserts the contact, settles, then looks it up by name to get its generated id; when names
     * repeat, the first match wins.
     */
    fun store(name: String, updated: Long): ContactEntity {
        AppDatabase.insertContact(app, ContactEntity().apply { this.name = name; lastUpdated = updated })
        settle()
        return stored().first { it.name == name }
    }

    /** Opens the home FAB menu and taps one of its items. */
    fun tapFab(main: MainActivity, id: Int) {
        val fam = main.findViewById<FloatingActionsMenu>(R.id.floatingActionsMenu)
        // The FAB menu's last child is the button that opens it, so it is tapped before the item.
        fam.getChildAt(fam.childCount - 1).performClick()
        main.findViewById<View>(id).performClick()
    }

    /** Answers the image picker the activity just started with the given file. */
    fun pickImage(activity: Activity, path: String) {
        // Takes the picker request the activity started for a result and answers it with RESULT_OK
        // and the path under ImagePicker.EXTRA_FILE_PATH.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, path))
    }

    /**
     * Depth-first search returning the first view, root included, that match accepts, or null.
     */
    fun find(root: View, match: (View) -> Boolean): View? = when {
        match(root) -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /**
     * Only views that are shown count, so a hidden TextView with the same text does not pass.
     */
    fun shows(root: View, text: String) = find(root) { it is TextView && it.isShown && it.text.toString() == text } != null

    /** Taps the latest dialog's OK; AlertDialog runs its listener from a posted message. */
    fun ok(dialog: AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws on the !! when no TextView has exactly this text.
     */
    fun clickText(root: View, text: String) = find(root) { it is TextView && it.text.toString() == text }!!.performClick()
}

@RunWith(RobolectricTestRunner::class)
class ContactJobsTest {

    /** The phone's contacts as the system picker's provider gives them. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Routes by URI: the photo sub-path returns PHOTO as the blob. The phone URI returns a
         * number only when the first selection argument is "7", and every other query returns the
         * single contact with id 7 and a display name.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            when {
                uri.lastPathSegment == Contacts.Photo.CONTENT_DIRECTORY ->
                    MatrixCursor(arrayOf(Contacts.Photo.PHOTO)).apply { addRow(arrayOf<Any>(PHOTO)) }
                uri == Phone.CONTENT_URI ->
                    MatrixCursor(arrayOf(Phone.NUMBER)).apply { if (args?.get(0) == "7") addRow(arrayOf<Any>("555-0100")) }
                else -> MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME)).apply { addRow(arrayOf<Any>(7L, "Carol")) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun createContactFromHomeFab() {
        freshDatabase()
        ContactKit.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Create contact from the FAB menu starts AddContactActivity.
        ContactKit.tapFab(main, R.id.fabCreateAccount)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AddContactActivity::class.java.name, intent.component?.className)

        val add = Robolectric.buildActivity(AddContactActivity::class.java, intent).setup().get()
        add.etName.setText("Alice")
        add.etAbout.setText("Lives in Oslo")
        add.etStatus.setText("Friends")
        add.cbOnline.isChecked = true
        add.rbFemale.performClick()
        add.civProfilePic.performClick()
        // Only the file name part of the picked path is kept, as the profilePath asserted below.
        ContactKit.pickImage(add, "/sdcard/Fakenger/profile/alice.jpg")
        add.rlColorView.performClick()
        // The third swatch's tag is the ConversationTheme whose colour the saved contact must
        // carry.
        val swatch = add.rvConversationTheme.getChildAt(2)
        swatch.performClick()
        add.tvSave.performClick()
        // Save finishes the activity at once; settle() then lets the insert and the home list
        // catch up.
        assertTrue(add.isFinishing)
        settle()

        val c = ContactKit.stored().single()
        assertEquals("Alice", c.name)
        assertEquals("Lives in Oslo", c.about)
        assertEquals("Friends", c.status)
        // The checked online box maps to ACTIVE_NOW, and the female button maps to isMale false.
        assertEquals(ContactEntity.ContactActivityState.ACTIVE_NOW, c.activeState)
        assertFalse(c.isMale)
        assertEquals("alice.jpg", c.profilePath)
        assertEquals((swatch.tag as ConversationTheme).getColor(), c.color)
        assertTrue(ContactKit.shows(main.window.decorView, "Alice"))
    }

    @Test
    fun editContactFromChatHeader() {
        freshDatabase()
        ContactKit.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val bob = ContactKit.store("Bob", 1)
        val chatIntent = Intent(ContactKit.app, ConversationActivity::class.java).putExtra("CONTACT", bob)
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, chatIntent).setup().get()
        // Tapping the header avatar starts AddContactActivity for a result, prefilled from the
        // chat's contact.
        chat.findViewById<View>(R.id.civProfilePic).performClick()
        val request = shadowOf(chat).nextStartedActivityForResult
        assertEquals(AddContactActivity::class.java.name, request.intent.component?.className)

        val edit = Robolectric.buildActivity(AddContactActivity::class.java, request.intent).setup().get()
        assertEquals("Bob", edit.etName.text.toString())
        edit.etName.setText("Robert")
        edit.tvSave.performClick()
        settle()

        val saved = ContactKit.stored().single()
        // The edit updates the same row: still one contact, with the same id and the new name.
        assertEquals(bob.id, saved.id)
        assertEquals("Robert", saved.name)
        // Handing the editor's result and data back to the chat updates the header name.
        shadowOf(chat).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Robert", chat.findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun importPhoneContactFromHomeFab() {
        freshDatabase()
        ContactKit.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registered under the ContactsContract authority, so the app's contact queries reach
        // PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ContactKit.tapFab(main, R.id.fabGetContact)
        val request = shadowOf(main).nextStartedActivityForResult
        // The pick request targets the phone's contact list.
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        assertEquals(Contacts.CONTENT_URI, request.intent.data)

        // The picked URI ends in id 7, which the provider's phone query matches.
        val picked = ContentUris.withAppendedId(Contacts.CONTENT_URI, 7)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        settle()

        val c = ContactKit.stored().single()
        assertEquals("Carol", c.name)
        assertEquals("555-0100", c.phone)
        // The photo blob is copied into a profile file whose bytes must equal PHOTO.
        assertNotNull(c.profilePath)
        val photo = File(ImageLoader.resolvePath(c.profilePath, null, ImageLoader.Companion.ImageType.PROFILE, false))
        assertArrayEquals(PHOTO, photo.readBytes())
    }

    companion object {
        /**
         * Photo bytes served by PhoneContacts and expected in the saved profile file.
         */
        val PHOTO = byteArrayOf(1, 2, 3, 4)
    }
}
