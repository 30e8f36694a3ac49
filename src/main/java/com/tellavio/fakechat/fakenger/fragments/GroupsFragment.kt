/*
 * Keeps only group contacts from the shared home query; taps use the base behaviour and open the
 * chat, and newInstance passes the title as the "TITLE" argument.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.os.Bundle
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity

/**
 * Tab 2: the groups.
 */
class GroupsFragment : ContactListFragment() {

    override fun filter(contacts: List<ContactEntity>): List<ContactEntity> = contacts.filter { it.isGroup }

    companion object {
        fun newInstance(title: String): GroupsFragment {
            val fragment = GroupsFragment()
            fragment.arguments = Bundle().apply { putString("TITLE", title) }
            return fragment
        }
    }
}
