/*
 * Shows a horizontal list of story circles from a list of statuses, using a header layout at
 * position 0 and a contact item layout at every other position. getItemViewType returns 0 for
 * position 0, so onCreateViewHolder inflates the header for it, and onBindViewHolder branches on
 * the same position test to fill it in. The click and long-click listeners passed in are shared by
 * every row, and they can read the bound Status from the row's tag under R.id.story.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.models.Status
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.CircleImageView
import com.tellavio.fakechat.fakenger.views.SplitBorderLayout

class StoriesAdapter(private val statuses: List<Status>?, private val clickListener: View.OnClickListener?, private val longClickListener: View.OnLongClickListener?) : RecyclerView.Adapter<StoriesAdapter.StoryViewHolder>() {

    /**
     * The fields typed as nullable may be missing from one of the two layouts, and the bind code
     * reaches them only through safe calls.
     */
    inner class StoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tvName)
        val profileImage: CircleImageView = itemView.findViewById(R.id.civProfilePic)
        val profilePicContainer: SplitBorderLayout? = itemView.findViewById(R.id.rlProfilePicContainer)
        val cameraContainer: RelativeLayout? = itemView.findViewById(R.id.rlCameraContainer)
        val addContainer: RelativeLayout? = itemView.findViewById(R.id.rlAdd)
        val onlineIndicator: RelativeLayout? = itemView.findViewById(R.id.rlOnlineIndicatorNew)

        constructor(itemView: View, listener: View.OnClickListener?) : this(itemView)
    }

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        try {
            var imgResId: Int

            // A null list means there is nothing to bind, and getItemCount reports 0 in that case.
            if (statuses == null) return

            val status = statuses[position]
            val statusEntries = status.statusEntries

            // Position 0 is the header with the user's own story
            if (position == 0) {
                // The camera and add badges start visible on every bind and are hidden below only
                // when the first entry has an image, so a recycled header is fully reset.
                holder.cameraContainer?.visibility = View.VISIBLE
                holder.addContainer?.visibility = View.VISIBLE

                // Clears any bitmap from an earlier bind, so the header shows no picture unless a
                // story image is loaded.
                holder.profileImage.setImageBitmap(null)

                if (statusEntries != null && !statusEntries.isEmpty()) {
                    holder.profilePicContainer?.showBorder = true
                    val statusEntry = statusEntries[0]
                    if (!TextUtils.isEmpty(statusEntry.imageName)) {
                        holder.cameraContainer?.visibility = View.GONE
                        holder.addContainer?.visibility = View.GONE
                        // Only the first entry's image is used, and the entity id is sent as a
                        // string; a missing statusEntity becomes the text "null" through toString
                        // on a null receiver.
                        ImageLoader.load(statusEntry.imageName, status.statusEntity?.id.toString(), ImageLoader.Companion.ImageType.STATUS, R.drawable.default_user, holder.profileImage, true)
                    } else{
                        holder.profileImage.setImageBitmap(null)
                    }
                } else {
                    holder.profileImage.setImageBitmap(null)
                }

            } else {
                // Only an explicit false picks the female placeholder, so isMale of true or null
                // both give default_user.
                imgResId = if (status.isMale == false) {
                    R.drawable.default_user_female
                } else {
                    R.drawable.default_user
                }

                holder.nameView.text = status.name
                holder.profileImage.setImageResource(imgResId)

                // Both branches set showBorder, so a recycled row never keeps a border it no
                // longer needs: with entries it shows the first entry's image, and without them it
                // shows the contact's profile picture.
                if (statusEntries != null && !statusEntries.isEmpty()) {
                    holder.profilePicContainer?.showBorder = true
                    val statusEntry = statusEntries[0]
                    if (!TextUtils.isEmpty(statusEntry.imageName)) {
                        ImageLoader.load(statusEntry.imageName, status.statusEntity?.id.toString(), ImageLoader.Companion.ImageType.STATUS, imgResId, holder.profileImage, true)
                    } else
                        holder.profileImage.setImageResource(imgResId)
                } else {
                    holder.profilePicContainer?.showBorder = false
                    if (!TextUtils.isEmpty(status.profilePic)) {
                        ImageLoader.load(status.profilePic, null, ImageLoader.Companion.ImageType.PROFILE, imgResId, holder.profileImage, true)
                    } else
                        holder.profileImage.setImageResource(imgResId)
                }


                // The indicator is set in both cases on every bind, so a recycled row never keeps
                // a stale online dot.
                if (status.activityState === ContactEntity.ContactActivityState.ACTIVE_NOW) {
                    holder.onlineIndicator?.visibility = View.VISIBLE
                } else {
                    holder.onlineIndicator?.visibility = View.GONE
                }
            }

            // Because every row shares the same listeners, this tag is how a click handler finds
            // which Status was tapped.
            holder.itemView.setTag(R.id.story, status)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        val view: View

        // viewType 0 can only come from position 0 through getItemViewType.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_stories_list_header_new, null)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.layout_stories_list_item, null)
        }
        // Listeners are attached once, when the view is created, not on each bind.
        view.setOnClickListener(clickListener)
        view.setOnLongClickListener(longClickListener)

        return StoryViewHolder(view, clickListener)
    }

    override fun getItemCount(): Int {
        return statuses?.size ?: 0
    }

    /**
     * This must stay in step with the position == 0 branch in onBindViewHolder, which assumes the
     * header layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    companion object
}
