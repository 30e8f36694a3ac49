/*
 * Fills a layout from the entity's current values: a liked-by-me checkbox, plus either a
 * liked-by-friend checkbox or a group count field, chosen by isGroup. On OK it writes all three
 * values back into the same entity, computes the total number of likes, and hands the position,
 * entity and total to the listener. Cancel changes nothing.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity

/**
 * Edits a message's likes on the passed entity (not saved here): liked by me, plus liked by the
 * friend in a one-to-one chat or a like count in a group.
 */
class LikesEditDialog : BaseDialog() {

    interface Listener {
        fun updateLikeCount(position: Int, conversationEntity: ConversationEntity?, likedCount: Int)
    }

    private var conversation: ConversationEntity? = null
    private var position: Int = 0
    private var isGroup: Boolean = false
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_likes, null)
        val cbLikedByMe = view.findViewById<CheckBox>(R.id.cbLikedByMe)
        val cbLikedByFriend = view.findViewById<CheckBox>(R.id.cbLikedByFriend)
        val etGroupLikes = view.findViewById<EditText>(R.id.etGroupLikes)

        val entity = conversation
        cbLikedByMe.isChecked = entity?.isLiked == true
        cbLikedByFriend.isChecked = entity?.hasExtraLike == true
        etGroupLikes.setText((entity?.groupLikeCount ?: 0).toString())
        cbLikedByFriend.visibility = if (isGroup) View.GONE else View.VISIBLE
        etGroupLikes.visibility = if (isGroup) View.VISIBLE else View.GONE

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.edit_likes)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (entity != null) {
                    entity.isLiked = cbLikedByMe.isChecked
                    // The hidden control is still read. It was filled from the entity, so a
                    // one-to-one chat keeps its stored groupLikeCount and a group keeps its
                    // hasExtraLike.
                    entity.hasExtraLike = cbLikedByFriend.isChecked
                    // Text that is empty, not a number, or too large for an Int gives 0, for
                    // example "" or "abc".
                    entity.groupLikeCount = etGroupLikes.text.toString().toIntOrNull() ?: 0
                    // For example, a group message liked by me with a count of 4 gives 1 + 4 = 5.
                    // A one-to-one message liked by both me and the friend gives 2.
                    var count = if (entity.isLiked) 1 else 0
                    if (isGroup) {
                        count += entity.groupLikeCount
                    } else if (entity.hasExtraLike) {
                        count++
                    }
                    // The position lets the listener update the matching row in its list.
                    listener?.updateLikeCount(position, entity, count)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {

        fun newInstance(requestCode: Int, conversation: ConversationEntity, position: Int, isGroup: Boolean, listener: Listener): LikesEditDialog {
            val dialog: LikesEditDialog = LikesEditDialog()
            dialog.setRequestCode(requestCode)
            dialog.conversation = conversation
            dialog.position = position
            dialog.isGroup = isGroup
            dialog.listener = listener
            return dialog
        }
    }
}
