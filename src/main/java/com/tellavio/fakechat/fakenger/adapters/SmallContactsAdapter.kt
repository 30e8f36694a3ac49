/*
 * Shows contacts as small rows, each with a name and a round profile picture, in a RecyclerView
 * where one listener serves every row. onCreateViewHolder attaches the click listener to each row,
 * and onBindViewHolder stores the ContactEntity as the row's tag, so the listener can learn which
 * contact was tapped. setContacts refills the list passed to the constructor without notifying the
 * adapter.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.utils.ImageLoader.Companion.ImageType
import com.tellavio.fakechat.fakenger.views.CircleImageView

class SmallContactsAdapter(
    private val contacts: MutableList<ContactEntity>?,
    private val clickListener: View.OnClickListener
) :
    RecyclerView.Adapter<SmallContactsAdapter.SmallContactViewHolder>() {

    override fun onBindViewHolder(viewHolder: SmallContactViewHolder, position: Int) {
        try {
            contacts?.let {
                val contact = contacts[position]
                viewHolder.nameView.text = contact.name
                // The border and placeholder are reset first because holders are recycled. A
                // contact with a profile path then gets its loaded picture with no border. One
                // without keeps the default icon with a border width of 2.
                viewHolder.profilePic.borderWidth = 2
                viewHolder.profilePic.setImageResource(R.drawable.default_user)
                if (!TextUtils.isEmpty(contact.profilePath)) {
                    ImageLoader.load(
                        contact.profilePath, null,
                        ImageType.PROFILE, R.drawable.default_user,
                        viewHolder.profilePic, true
                    )
                    viewHolder.profilePic.borderWidth = 0
                } else {
                    viewHolder.profilePic.setImageResource(R.drawable.default_user)
                }
                // The contact stored as the row's tag is what the shared click listener can read
                // back.
                viewHolder.itemView.tag = contact
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SmallContactViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_contacts_list_item_small, viewGroup, false)
        view.setOnClickListener(clickListener)
        return SmallContactViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contacts?.size ?: 0
    }

    fun setContacts(contacts: List<ContactEntity>?) {
        contacts?.let {
            // Copying first keeps the items when the argument is the same list as this.contacts,
            // which clear would otherwise empty before addAll runs.
            val items = ArrayList(it)
            this.contacts?.clear()
            this.contacts?.addAll(items)
        }
    }

    inner class SmallContactViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = v.findViewById(R.id.tvName)
        val profilePic: CircleImageView = v.findViewById(R.id.civProfilePic)
    }
}
