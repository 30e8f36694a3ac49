/*
 * Shows conversation theme swatches in a RecyclerView. Each row is painted with its theme's
 * backgroundRes and tagged with its ConversationTheme, so the shared click listener can read which
 * theme was picked. A null listener leaves the rows without a click handler.
 */
package com.tellavio.fakechat.fakenger.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.models.ConversationTheme
import com.tellavio.fakechat.fakenger.pro.R

class ThemeListAdapter(
    private val themes: ArrayList<ConversationTheme?>?,
    private val clickListener: View.OnClickListener?
) :
    RecyclerView.Adapter<ThemeListAdapter.ThemeViewHolder>() {

    override fun onBindViewHolder(viewHolder: ThemeViewHolder, position: Int) {
        try {
            themes?.let {
                // A null theme entry returns early, leaving the recycled row's previous background
                // and tag in place.
                val theme = themes[position] ?: return
                viewHolder.colorView.setBackgroundResource(theme.backgroundRes)
                viewHolder.itemView.tag = theme
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_conversation_theme_list_item, null)
        view.setOnClickListener(clickListener)
        return ThemeViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Null entries still count as rows. They are only skipped when bound.
        return themes?.size ?: 0
    }

    inner class ThemeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val colorView: View = v.findViewById(R.id.colorView)

    }
}
