/*
 * A vertical LinearLayout that turns its inflated children into hidden menu items and appends its
 * own toggle button below them. The toggle calls expand or collapse, which switch the items'
 * visibility, flip isExpanded and tell the UpdateListener. setClickedButtonId only stores an id;
 * the next collapse, whether from the toggle or from a caller, passes that id to the
 * FloatingMenuListener and resets it.
 */
package com.tellavio.fakechat.fakenger.views.fam

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tellavio.fakechat.fakenger.pro.R

/**
 * Vertical FAB menu: the inflated children are its items, hidden until the appended "+" button
 * expands the menu. An item id set with setClickedButtonId is reported on the next collapse.
 */
class FloatingActionsMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface UpdateListener {
        fun onMenuExpanded()
        fun onMenuCollapsed()
    }

    private var updateListener: UpdateListener? = null
    private var menuListener: FloatingMenuListener? = null
    /**
     * 0 means no item is waiting to be reported.
     */
    private var pendingItemId: Int = 0
    private val items = ArrayList<View>()

    var isExpanded: Boolean = false
        private set

    init {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.END or Gravity.BOTTOM
    }

    fun setOnFloatingActionsMenuUpdateListener(listener: UpdateListener) {
        updateListener = listener
    }

    fun setFloatingMenuListener(listener: FloatingMenuListener) {
        menuListener = listener
    }

    fun setClickedButtonId(id: Int) {
        pendingItemId = id
    }

    fun collapse() {
        // The update listener hears only a real change, but a waiting id is reported even if the
        // menu was already collapsed.
        if (isExpanded) {
            for (item in items) {
                item.visibility = View.GONE
            }
            isExpanded = false
            updateListener?.onMenuCollapsed()
        }
        if (pendingItemId != 0) {
            val itemId = pendingItemId
            // The id is cleared before the callback, so a collapse called from inside the listener
            // does not report the same id again.
            pendingItemId = 0
            menuListener?.onMenuItemSelected(itemId)
        }
    }

    private fun expand() {
        for (item in items) {
            item.visibility = View.VISIBLE
        }
        isExpanded = true
        updateListener?.onMenuExpanded()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children are captured before the toggle is added, so the toggle is never one of the
        // hidden items.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.visibility = View.GONE
            items.add(child)
        }
        val toggleButton = FloatingActionButton(context)
        toggleButton.setImageResource(R.drawable.ic_add_white_24dp)
        toggleButton.setOnClickListener {
            if (isExpanded) {
                collapse()
            } else {
                expand()
            }
        }
        addView(toggleButton)
    }
}
