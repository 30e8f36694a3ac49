/*
 * Lists only contacts that are not groups, reusing ContactListFragment's list and observer; a tap
 * hands the contact's id to ShareUtils.startCall under the "CONTACT_ID" key instead of opening the
 * chat.
 */
package com.tellavio.fakechat.fakenger.fragments

import android.os.Bundle
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ShareUtils

/**
 * Tab 3: the one-to-one contacts; a tap starts an outgoing audio call.
 */
class CallsFragment : ContactListFragment() {

    override fun filter(contacts: List<ContactEntity>): List<ContactEntity> = contacts.filter { !it.isGroup }

    override fun onContactClicked(contact: ContactEntity) {
        ShareUtils.startCall(requireActivity(), Bundle().apply { putLong("CONTACT_ID", contact.id) })
    }

    companion object {
        fun newInstance(title: String): CallsFragment {
            val fragment = CallsFragment()
            // The title travels as the "TITLE" argument.
            fragment.arguments = Bundle().apply { putString("TITLE", title) }
            return fragment
        }
    }
}
