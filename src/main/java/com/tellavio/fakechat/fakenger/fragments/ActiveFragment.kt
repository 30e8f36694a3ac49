/*
 * Keeps only the one-to-one contacts whose activeState is ACTIVE_NOW from the list
 * ContactListFragment passes to filter. The size of the list given to onListed goes to
 * MainActivity as its unread people count.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.os.Bundle
import com.tellavio.fakechat.fakenger.MainActivity
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity

/**
 * Tab 1: the one-to-one contacts that are active now.
 */
class ActiveFragment : ContactListFragment() {

    override fun filter(contacts: List<ContactEntity>): List<ContactEntity> =
        contacts.filter { !it.isGroup && it.activeState == ContactEntity.ContactActivityState.ACTIVE_NOW }

    /**
     * Nothing happens when the host is not a MainActivity.
     */
    override fun onListed(contacts: List<ContactEntity>) {
        (activity as? MainActivity)?.setUnreadPeopleCount(contacts.size)
    }

    companion object {
        fun newInstance(title: String): ActiveFragment {
            val fragment = ActiveFragment()
            // The title travels in the arguments under TITLE, so it survives the fragment being
            // recreated, unlike a field.
            fragment.arguments = Bundle().apply { putString("TITLE", title) }
            return fragment
        }
    }
}
