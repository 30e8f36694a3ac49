/*
 * Room entity and Parcelable for one contact or group row. Room builds it through the no-argument
 * constructor and the getters and setters, while Android builds it through CREATOR and the Parcel
 * constructor. writeToParcel and the Parcel constructor must walk the fields in the same order.
 * Each nullable field is written in a form that can carry null: enums as their name or null, and
 * color through writeValue. Defaults in the field declarations apply only to the no-argument path,
 * because the Parcel path overwrites every field.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A contact, or a group when isGroup is set.
 */
@Entity(tableName = "contacts")
public class ContactEntity implements Parcelable {

    /**
     * Both enums are stored by name, so renaming a constant makes rows that hold the old name
     * unreadable.
     */
    public enum ContactActivityState { ACTIVE_NOW, NONE }

    public enum ReadReceiptState { RECEIVED, READ, SEEN, NOT_RECEIVED, NOT_SENT }

    /**
     * 0 until inserted; Room assigns a new id when it sees 0.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String name;
    private String about;
    private String status;
    private String onlineStatus;
    /**
     * NONE for new contacts, but the Parcel constructor can set it to null.
     */
    private ContactActivityState activeState = ContactActivityState.NONE;
    private boolean male = true;
    /**
     * The column is named isGroup, not group, so SQL written against this table must use that
     * name.
     */
    @ColumnInfo(name = "isGroup")
    private boolean group;
    private String profilePath;
    private String profilePath2;
    private String phone;
    /**
     * Boxed so that null can mean no color chosen; writeValue lets that null survive a Parcel.
     */
    private Integer color;
    /**
     * getConversationItems orders contacts by this value, highest first.
     */
    private long lastUpdated;
    // -1 = no library video
    private long videoCallLibraryId = -1;
    private ReadReceiptState readReceiptState;

    public ContactEntity() {
    }

    @Ignore
    protected ContactEntity(Parcel in) {
        id = in.readLong();
        name = in.readString();
        about = in.readString();
        status = in.readString();
        onlineStatus = in.readString();
        String state = in.readString();
        // A null name, written for a null enum, comes back as null. An unknown name makes valueOf
        // throw IllegalArgumentException.
        activeState = state == null ? null : ContactActivityState.valueOf(state);
        // Booleans travel as 1 or 0.
        male = in.readInt() != 0;
        group = in.readInt() != 0;
        profilePath = in.readString();
        profilePath2 = in.readString();
        phone = in.readString();
        // Pairs with writeValue, which tags the value so that a written null reads back as null.
        color = (Integer) in.readValue(Integer.class.getClassLoader());
        lastUpdated = in.readLong();
        videoCallLibraryId = in.readLong();
        String receipt = in.readString();
        readReceiptState = receipt == null ? null : ReadReceiptState.valueOf(receipt);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(about);
        dest.writeString(status);
        dest.writeString(onlineStatus);
        dest.writeString(activeState == null ? null : activeState.name());
        dest.writeInt(male ? 1 : 0);
        dest.writeInt(group ? 1 : 0);
        dest.writeString(profilePath);
        dest.writeString(profilePath2);
        dest.writeString(phone);
        dest.writeValue(color);
        dest.writeLong(lastUpdated);
        dest.writeLong(videoCallLibraryId);
        dest.writeString(readReceiptState == null ? null : readReceiptState.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    public static final Creator<ContactEntity> CREATOR = new Creator<ContactEntity>() {
        @Override
        public ContactEntity createFromParcel(Parcel in) {
            return new ContactEntity(in);
        }

        @Override
        public ContactEntity[] newArray(int size) {
            return new ContactEntity[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public ContactActivityState getActiveState() {
        return activeState;
    }

    public void setActiveState(ContactActivityState activeState) {
        this.activeState = activeState;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getProfilePath() {
        return profilePath;
    }

    public void setProfilePath(String profilePath) {
        this.profilePath = profilePath;
    }

    public String getProfilePath2() {
        return profilePath2;
    }

    public void setProfilePath2(String profilePath2) {
        this.profilePath2 = profilePath2;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getVideoCallLibraryId() {
        return videoCallLibraryId;
    }

    public void setVideoCallLibraryId(long videoCallLibraryId) {
        this.videoCallLibraryId = videoCallLibraryId;
    }

    public ReadReceiptState getReadReceiptState() {
        return readReceiptState;
    }

    public void setReadReceiptState(ReadReceiptState readReceiptState) {
        this.readReceiptState = readReceiptState;
    }
}
