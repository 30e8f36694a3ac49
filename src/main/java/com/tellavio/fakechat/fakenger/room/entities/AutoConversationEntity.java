package com.tellavio.fakechat.fakenger.room.entities;

import androidx.room.Entity;

/**
 * A queued reply for real mode; same columns as ConversationEntity.
 */
@Entity(tableName = "auto_conversations")
public class AutoConversationEntity extends ConversationEntity {

    public AutoConversationEntity() {
    }
}
