/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException and logs it through
 * Logger, offering two of the base class's constructors.
 */
package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Logs instead of crashing when a list is refilled in place before its adapter is notified.
 */
class WrapContentLinearLayoutManager : LinearLayoutManager {

    constructor(context: Context) : super(context)

    /**
     * orientation and reverseLayout pass straight to LinearLayoutManager; with reverseLayout true,
     * the first item is laid out at the end.
     */
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Logger.logError("onLayoutChildren: $e")
        }
    }
}
