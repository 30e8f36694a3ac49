/*
 * Shows the non-group contacts found in the conversation list as a multiple-choice list. The
 * observer keeps contacts and the displayed names in the same order, so a list position identifies
 * a contact. Done collects the checked positions and returns them.
 */
package com.tellavio.fakechat.fakenger

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.models.ConversationItem
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity

/**
 * Picks stored one-to-one contacts; returns them as CONTACTS (result 6016 of its starters).
 */
class ContactSelectionActivity : BaseActivity() {

    private val contacts = ArrayList<ContactEntity>()
    private lateinit var lvContacts: ListView

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_contact_selection)
        val names = ArrayList<String>()
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, names)
        lvContacts = findViewById(R.id.lvContacts)
        // Multiple choice mode is what lets isItemChecked report each row.
        lvContacts.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        lvContacts.adapter = adapter
        findViewById<View>(R.id.tvDone).setOnClickListener(this)
        AppDatabase.getConversationItems(applicationContext).observe(this, Observer<List<ConversationItem>> { list ->
            contacts.clear()
            // Items without a contact are dropped, and group contacts are left out.
            contacts.addAll(list.orEmpty().mapNotNull { it.contact }.filter { !it.isGroup })
            names.clear()
            // A null name becomes an empty row rather than being skipped, which keeps positions
            // aligned with contacts.
            names.addAll(contacts.map { it.name ?: "" })
            adapter.notifyDataSetChanged()
        })
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.tvDone) {
            val checked = ArrayList<ContactEntity>()
            for (i in contacts.indices) {
                if (lvContacts.isItemChecked(i)) {
                    checked.add(contacts[i])
                }
            }
            // With nothing checked the result is still OK, carrying an empty list.
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("CONTACTS", checked))
            finish()
        }
    }
}
