/*
 * Room entity for one scheduled incoming call, with no Parcel support. getCalls lists a contact's
 * calls by callTime, earliest first, and getCount counts every row.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A scheduled fake incoming call.
 */
@Entity(tableName = "receive_calls")
public class ReceiveCallEntity {

    /**
     * Stored by name in the callType column.
     */
    public enum CallType { AUDIO, VIDEO }

    @PrimaryKey(autoGenerate = true)
    private long id;
    private long contactId;
    // also the alarm's PendingIntent request code
    private int scheduleCode;
    // epoch ms
    private long callTime;
    /**
     * Null until set, since there is no default.
     */
    private CallType callType;

    public ReceiveCallEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public int getScheduleCode() {
        return scheduleCode;
    }

    public void setScheduleCode(int scheduleCode) {
        this.scheduleCode = scheduleCode;
    }

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }
}
