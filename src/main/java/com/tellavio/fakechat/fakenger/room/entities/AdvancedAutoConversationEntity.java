package com.tellavio.fakechat.fakenger.room.entities;

import androidx.room.Entity;

/**
 * A reply sent when its trigger fires: a time, a text or a media type.
 */
@Entity(tableName = "advanced_auto_conversations")
public class AdvancedAutoConversationEntity extends ConversationEntity {

    /**
     * Stored by name, so renaming a constant makes rows that hold the old name unreadable.
     */
    public enum TriggerType { TEXT, TIME, IMAGE, VIDEO, AUDIO, MUSIC }

    private TriggerType triggerType;
    // epoch seconds for TIME, 0 otherwise
    private long triggerTime;
    private String triggerText;
    // seconds
    private long typingDuration;
    // seconds
    private long replyDelay;

    public AdvancedAutoConversationEntity() {
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public String getTriggerText() {
        return triggerText;
    }

    public void setTriggerText(String triggerText) {
        this.triggerText = triggerText;
    }

    public long getTypingDuration() {
        return typingDuration;
    }

    public void setTypingDuration(long typingDuration) {
        this.typingDuration = typingDuration;
    }

    public long getReplyDelay() {
        return replyDelay;
    }

    public void setReplyDelay(long replyDelay) {
        this.replyDelay = replyDelay;
    }
}
