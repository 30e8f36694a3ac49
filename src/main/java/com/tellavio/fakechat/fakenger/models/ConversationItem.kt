/*
 * A Room query result, not a table. The contact's columns are flattened into the row by @Embedded,
 * and the four last_* columns are read by name from the query's aliases; each is null when absent.
 */
package com.tellavio.fakechat.fakenger.models

import androidx.room.ColumnInfo
import androidx.room.Embedded
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import java.util.Date

/**
 * One home-list row: the contact and its last incoming or outgoing message (AppDatabase.getConversationItems).
 */
class ConversationItem {
    @Embedded
    var contact: ContactEntity? = null

    @ColumnInfo(name = "last_date")
    var date: Date? = null

    @ColumnInfo(name = "last_direction")
    var direction: ConversationEntity.MessageDirection? = null

    @ColumnInfo(name = "last_type")
    var type: ConversationEntity.MessageType? = null

    @ColumnInfo(name = "last_text")
    var text: String? = null
}
