/*
 * Builds its view in code: a vertical LinearLayout with a name field, preceded by a tappable
 * pick-from-contacts row only when no member was passed. The newInstance overload that takes a
 * member puts the dialog in edit mode. The field then starts with the member's name, and OK writes
 * the new name into that same object. Without a member, OK builds a new GroupMemberEntity from a
 * non-empty name. Both cases report through onMemberAdded, whose flag is true for an edit and
 * false for a new member.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.ContactSelectionActivity
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity

/**
 * Adds a group member, picked from the stored contacts or typed in, or renames an existing one.
 */
class SelectionDialogFragment : BaseDialog() {

    interface DialogCallbacks {
        fun onMemberAdded(requestCode: Int, groupMember: GroupMemberEntity, isSelected: Boolean)
    }

    private var member: GroupMemberEntity? = null
    private var callbacks: DialogCallbacks? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // 16dp converted to pixels, e.g. 42 at a density of 2.625 (16 × 2.625 = 42). The contacts
        // row uses half of it above and below.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(ctx)
        container.orientation = LinearLayout.VERTICAL
        container.setPadding(padding, padding, padding, 0)

        val editedMember = member
        if (editedMember == null) {
            // The picked contacts come back to the activity as result 6016, extra "CONTACTS".
            val tvPickFromContacts = TextView(ctx)
            tvPickFromContacts.text = getString(R.string.pick_from_contacts)
            tvPickFromContacts.setPadding(0, padding / 2, 0, padding / 2)
            tvPickFromContacts.setOnClickListener {
                // The picker is started from the host activity, so its result goes to the
                // activity. The dialog dismisses straight away and reports nothing itself. If the
                // fragment is detached and activity is null, it only dismisses.
                activity?.let { it.startActivityForResult(Intent(it, ContactSelectionActivity::class.java), 6016) }
                dismiss()
            }
            container.addView(tvPickFromContacts)
        }

        val etName = EditText(ctx)
        etName.hint = getString(R.string.member_name)
        etName.setSingleLine()
        if (editedMember != null) {
            etName.setText(editedMember.name)
        }
        container.addView(etName)

        return AlertDialog.Builder(ctx)
            .setTitle(if (editedMember == null) R.string.add_member else R.string.edit_member)
            .setView(container)
            .setPositiveButton(R.string.ok) { _, _ ->
                val name = etName.text.toString()
                // In edit mode the name is written back even when it is empty.
                if (editedMember != null) {
                    editedMember.name = name
                    callbacks?.onMemberAdded(requestCode, editedMember, true)
                } else if (!TextUtils.isEmpty(name)) {
                    val newMember = GroupMemberEntity()
                    newMember.name = name
                    // Every typed-in member starts with red as its color.
                    newMember.color = Color.RED
                    // -1: typed in, not made from a stored contact.
                    newMember.contactId = -1L
                    callbacks?.onMemberAdded(requestCode, newMember, false)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {

        fun newInstance(requestCode: Int, callbacks: DialogCallbacks): SelectionDialogFragment {
            val dialog: SelectionDialogFragment = SelectionDialogFragment()
            dialog.setRequestCode(requestCode)
            dialog.callbacks = callbacks
            return dialog
        }

        fun newInstance(requestCode: Int, member: GroupMemberEntity, callbacks: DialogCallbacks): SelectionDialogFragment {
            val dialog: SelectionDialogFragment = SelectionDialogFragment()
            dialog.setRequestCode(requestCode)
            dialog.member = member
            dialog.callbacks = callbacks
            return dialog
        }
    }
}
