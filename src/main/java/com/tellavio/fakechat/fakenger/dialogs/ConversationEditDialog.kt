/*
 * Lists possible senders in an AlertDialog backed by an ArrayAdapter over names. names is kept in
 * step with members, so a tapped position indexes both lists. onCreateDialog fills the lists with
 * the optional Me entry, then observes the group's members from AppDatabase and rebuilds both
 * lists on every change. The chosen member goes to the listener with the request code and the
 * conversation given to newInstance.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity

/**
 * Picks the sender of a group message: optionally "Me" (member id -1), then the group's members.
 */
class ConversationEditDialog : BaseDialog() {

    interface Listener {
        fun onMemberSelected(requestCode: Int, sender: GroupMemberEntity?, message: ConversationEntity?)
    }

    private var conversation: ConversationEntity? = null
    private var includeMe: Boolean = false
    private var listener: Listener? = null
    private val members = ArrayList<GroupMemberEntity>()
    /**
     * Display names parallel to members, index for index. A member with a null name is shown as an
     * empty string.
     */
    private val names = ArrayList<String>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
        val me: GroupMemberEntity? = if (includeMe) createMeEntry() else null
        // Fills the lists before the query answers, so Me is listed before the members arrive.
        setEntries(me, null)

        // The group's id is the contact id of its conversation rows.
        val groupId = conversation?.contactId ?: 0L
        // Observed with the dialog fragment as the owner, so updates stop once it is destroyed.
        // With no conversation, the query runs for id 0.
        AppDatabase.GroupMemberDao.getMembersLiveData(requireContext(), groupId)
            .observe(this, Observer { groupMembers ->
                setEntries(me, groupMembers)
                adapter.notifyDataSetChanged()
            })

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.from_who)
            .setAdapter(adapter) { _, which ->
                listener?.onMemberSelected(requestCode, members[which], conversation)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    // Id -1 stands for the user; the activity turns it into an outgoing message.
    private fun createMeEntry(): GroupMemberEntity {
        val me = GroupMemberEntity()
        me.id = -1L
        me.name = getString(R.string.me)
        return me
    }

    private fun setEntries(me: GroupMemberEntity?, groupMembers: List<GroupMemberEntity>?) {
        // Both lists are rebuilt from scratch, so repeated emissions never duplicate entries. For
        // example, Me plus two members gives positions 0 (Me), 1 and 2.
        members.clear()
        if (me != null) {
            members.add(me)
        }
        if (groupMembers != null) {
            members.addAll(groupMembers)
        }
        names.clear()
        for (member in members) {
            names.add(member.name ?: "")
        }
    }

    companion object {

        fun newInstance(requestCode: Int, conversation: ConversationEntity, includeMe: Boolean, listener: Listener): ConversationEditDialog {
            val dialog: ConversationEditDialog = ConversationEditDialog()
            dialog.setRequestCode(requestCode)
            dialog.conversation = conversation
            dialog.includeMe = includeMe
            dialog.listener = listener
            return dialog
        }
    }
}
