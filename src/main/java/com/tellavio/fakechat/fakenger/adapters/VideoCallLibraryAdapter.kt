/*
 * Lists saved video-call library entries, each row showing a thumbnail, a name, and play and
 * delete buttons, and highlights the entry whose id matches a selected id. The normal and selected
 * background colours are resolved once from theme attributes at construction, with colour
 * resources as fallbacks. A single click listener serves the row, play and delete views, and each
 * of them is tagged with the bound entity so the listener can tell which entry was acted on.
 * setItems and setSelectedId change state without notifying the adapter, so callers must trigger
 * the redraw.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader

class VideoCallLibraryAdapter(private val context: Context, private val videoCalls: MutableList<VideoCallLibraryEntity>?, private val clickListener: View.OnClickListener, private val longClickListener: View.OnLongClickListener?) : RecyclerView.Adapter<VideoCallLibraryAdapter.VideoCallViewHolder>() {

    private var backgroundColor: Int = 0
    private var selectedBackgroundColor: Int = 0
    /**
     * Starting at -1 means no row is highlighted unless some entity has id -1, and null turns
     * highlighting off entirely.
     */
    private var selectedId: Long? = -1L

    /**
     * The three clickable views share one listener, which receives the tapped view and reads the
     * entity from its tag.
     */
    inner class VideoCallViewHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        internal val thumbView: ImageView = itemView.findViewById(R.id.ivThumb)
        internal val nameView: TextView = itemView.findViewById(R.id.tvVideoName)
        internal val deleteButton: ImageButton

        internal val playButton: ImageButton
        internal val videoIconView: ImageView = itemView.findViewById(R.id.ivVideoIcon)
        internal val itemLayout: RelativeLayout

        init {

            this.deleteButton = itemView.findViewById(R.id.ibDelete)
            this.deleteButton.setOnClickListener(onClickListener)

            this.playButton = itemView.findViewById(R.id.ibPlay)
            this.playButton.setOnClickListener(onClickListener)

            this.itemLayout = itemView.findViewById(R.id.rlVideoLibraryItem)
            this.itemLayout.setOnClickListener(onClickListener)
        }
    }

    init {
        var typedValue: TypedValue
        val theme = context.theme

        // A fresh TypedValue is used for each lookup, and data holds the resolved colour when the
        // attribute resolves; otherwise the colour resource is used.
        typedValue = TypedValue()
        if (theme.resolveAttribute(R.attr.listBGColor, typedValue, true)) {
            backgroundColor = typedValue.data
        } else {
            backgroundColor = context.resources.getColor(R.color.very_light_grey)
        }

        typedValue = TypedValue()
        if (theme.resolveAttribute(R.attr.listSelectedBGColor, typedValue, true)) {
            selectedBackgroundColor = typedValue.data
        } else {
            selectedBackgroundColor = context.resources.getColor(R.color.item_selected_white)
        }
    }

    override fun onBindViewHolder(holder: VideoCallViewHolder, position: Int) {
        try {
            if (videoCalls == null) return

            val entity = videoCalls[position]

            // The icon and background are reset on every bind because rows are recycled.
            holder.videoIconView.visibility = View.GONE
            holder.itemLayout.apply {
                setBackgroundColor(backgroundColor)
                // For example, with selectedId 5, the row for id 5 gets the selected colour, and
                // every other row keeps the plain colour set just above.
                if (selectedId != null && entity.id == selectedId) {
                    setBackgroundColor(selectedBackgroundColor)
                }
            }
            holder.thumbView.setImageResource(R.drawable.video_icon)
            if (!TextUtils.isEmpty(entity.thumbnail)) {
                ImageLoader.load(entity.thumbnail, null, ImageLoader.Companion.ImageType.VIDEO_THUMB, R.drawable.video_icon, holder.thumbView, true)
                // The small video icon overlay appears only when a thumbnail is being loaded.
                holder.videoIconView.visibility = View.VISIBLE
            } else {
                holder.thumbView.setImageResource(R.drawable.video_icon)
            }
            holder.nameView.text = entity.name
            holder.deleteButton.tag = entity
            holder.itemLayout.tag = entity
            // The position is stored as well as the entity, so the listener also knows the row
            // index.
            holder.itemLayout.setTag(R.id.position, position)
            holder.playButton.tag = entity

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoCallViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_video_call_library_list_item, null)
        val holder = VideoCallViewHolder(view, clickListener)
        // Long clicks are handled only on the row body, and only when a listener was given.
        longClickListener?.let { holder.itemLayout.setOnLongClickListener(it) }
        return holder
    }


    override fun getItemCount(): Int {
        return videoCalls?.size ?: 0
    }


    /**
     * This replaces the contents of the constructor's list in place. If that list was null, the
     * new items are dropped and the count stays 0.
     */
    fun setItems(list: List<VideoCallLibraryEntity>?) {
        videoCalls?.clear()
        if (list != null) {
            videoCalls?.addAll(list)
        }
    }

    /**
     * Highlighting changes only after the affected rows are bound again.
     */
    fun setSelectedId(id: Long?) {
        selectedId = id
    }
}
