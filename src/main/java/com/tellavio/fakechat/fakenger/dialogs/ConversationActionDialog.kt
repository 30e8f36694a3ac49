/*
 * Only declares the listener type that returns an updated conversation with its request code and
 * list position.
 */
package com.tellavio.fakechat.fakenger.dialogs

import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity

class ConversationActionDialog {

    interface Listener {
        fun onConversationUpdated(requestCode: Int, conversation: ConversationEntity?, position: Int)
    }
}
