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
import com.tellavio.fakechat.fakenger.MainActivity
import com.tellavio.fakechat.fakenger.adapters.SmallContactsAdapter
import com.tellavio.fakechat.fakenger.models.ConversationItem
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity

/**
 * Tab 1: the one-to-one contacts that are active now.
 */
class ActiveFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = SmallContactsAdapter(ArrayList(), this)
        val rvList = view.findViewById<RecyclerView>(R.id.rvList)
        rvList.layoutManager = LinearLayoutManager(requireContext())
        rvList.adapter = adapter
        AppDatabase.getConversationItems(requireContext()).observe(viewLifecycleOwner, Observer<List<ConversationItem>> { list ->
            val contacts = list.orEmpty().mapNotNull { it.contact }
                .filter { !it.isGroup && it.activeState == ContactEntity.ContactActivityState.ACTIVE_NOW }
            adapter.setContacts(contacts)
            adapter.notifyDataSetChanged()
            (activity as? MainActivity)?.setUnreadPeopleCount(contacts.size)
        })
    }

    override fun onClick(view: View?) {
        val contact = view?.tag as? ContactEntity ?: return
        startActivity(Intent(requireContext(), ConversationActivity::class.java).putExtra("CONTACT", contact))
    }

    companion object {
        fun newInstance(title: String): ActiveFragment {
            val fragment = ActiveFragment()
            fragment.arguments = Bundle().apply { putString("TITLE", title) }
            return fragment
        }
    }
}
