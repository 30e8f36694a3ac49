/*
 * Receives the id stored by setClickedButtonId when FloatingActionsMenu collapses.
 */
package com.tellavio.fakechat.fakenger.views.fam

interface FloatingMenuListener {
    fun onMenuItemSelected(menuItemRes: Int)
}
