/*
 * A GridLayoutManager that wraps each layout pass in a catch for IndexOutOfBoundsException and
 * logs it through Logger.
 */
package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Logs instead of crashing when a list is refilled in place before its adapter is notified.
 */
class WrapContentGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // Only that exception is caught; any other failure during layout still propagates.
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Logger.logError("onLayoutChildren: $e")
        }
    }
}
