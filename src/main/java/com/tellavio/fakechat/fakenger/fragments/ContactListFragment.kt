/*
 * Base for tabs that show a filtered slice of the home query. onViewCreated wires a
 * SmallContactsAdapter to the list and observes AppDatabase.getConversationItems. Each emission is
 * reduced to its contacts, passed through the subclass's filter, pushed into the adapter and then
 * reported to onListed. Clicks come back through onClick, which reads the contact from the view
 * tag and defers to onContactClicked.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.ConversationActivity
import com.tellavio.fakechat.fakenger.adapters.SmallContactsAdapter
import com.tellavio.fakechat.fakenger.models.ConversationItem
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity

/**
 * The tabs that list contacts (Active, Groups, Calls): the home query's contacts, filtered per tab.
 * A tap opens the chat unless the tab says otherwise.
 */
abstract class ContactListFragment : Fragment(), View.OnClickListener {

    /**
     * Receives the contact of every row that has one, in query order, and returns the ones this
     * tab shows.
     */
    protected abstract fun filter(contacts: List<ContactEntity>): List<ContactEntity>

    /**
     * Runs after the adapter holds the new list; empty by default.
     */
    protected open fun onListed(contacts: List<ContactEntity>) {
    }

    protected open fun onContactClicked(contact: ContactEntity) {
        startActivity(Intent(requireContext(), ConversationActivity::class.java).putExtra("CONTACT", contact))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = SmallContactsAdapter(ArrayList(), this)
        val rvList = view.findViewById<RecyclerView>(R.id.rvList)
        rvList.layoutManager = LinearLayoutManager(requireContext())
        rvList.adapter = adapter
        // Observing on viewLifecycleOwner stops updates once the view is destroyed; a null list
        // counts as empty, and rows without a contact are dropped before filtering.
        AppDatabase.getConversationItems(requireContext()).observe(viewLifecycleOwner, Observer<List<ConversationItem>> { list ->
            val contacts = filter(list.orEmpty().mapNotNull { it.contact })
            adapter.setContacts(contacts)
            adapter.notifyDataSetChanged()
            onListed(contacts)
        })
    }

    override fun onClick(view: View?) {
        // Views whose tag is not a ContactEntity are ignored.
        val contact = view?.tag as? ContactEntity ?: return
        onContactClicked(contact)
    }
}
