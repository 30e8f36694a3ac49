/*
 * Binds GroupMemberEntity rows to list items that show the name and profile picture, with edit and
 * delete buttons visible only when editable is true. Each bind stores the member in both buttons'
 * tags. The one listener passed in is attached to every holder's buttons, so it reads the tag to
 * know which member was tapped.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.CircleImageView

/**
 * Group members. setItems keeps the caller's list itself, so the caller edits it and only notifies.
 */
class GroupMemberAdapter(private val editable: Boolean, private val clickListener: View.OnClickListener) : RecyclerView.Adapter<GroupMemberAdapter.MemberViewHolder>() {

    /**
     * Empty until setItems is called. The adapter never copies or changes the list, so its size
     * must still match what the caller last reported through a notify call.
     */
    private var members: MutableList<GroupMemberEntity> = ArrayList()

    fun setItems(items: MutableList<GroupMemberEntity>) {
        members = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_group_member_list_item, parent, false)
        return MemberViewHolder(view)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = members[position]
        holder.nameView.text = member.name
        ImageLoader.load(member.profilePath, null, ImageLoader.Companion.ImageType.PROFILE, R.drawable.default_user, holder.profilePic, true)
        // The tags are set again on every bind because a recycled holder would otherwise still
        // carry an earlier member.
        holder.editButton.tag = member
        holder.deleteButton.tag = member
        val visibility = if (editable) View.VISIBLE else View.GONE
        holder.editButton.visibility = visibility
        holder.deleteButton.visibility = visibility
    }

    override fun getItemCount(): Int = members.size

    inner class MemberViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val profilePic: CircleImageView = v.findViewById(R.id.civProfilePic)
        val nameView: TextView = v.findViewById(R.id.tvName)
        val editButton: ImageButton = v.findViewById(R.id.ibEditMember)
        val deleteButton: ImageButton = v.findViewById(R.id.ibDeleteMember)

        /**
         * Listeners are attached once per holder rather than on each bind; the tag set in
         * onBindViewHolder tells them which member was tapped.
         */
        init {
            editButton.setOnClickListener(clickListener)
            deleteButton.setOnClickListener(clickListener)
        }
    }
}
