/*
 * Room entity and Parcelable for one member of a group contact, linked to the group by groupId,
 * which getMembers filters on. The Parcel constructor reads the fields in writeToParcel's order.
 * contactId goes through writeValue and readValue, so a null survives. Equality and hashing follow
 * the database id once it is nonzero, and object identity before that, so unsaved members stay
 * distinct in sets and lists.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A member of a group contact. Id -1 stands for "me" and is never stored.
 */
@Entity(tableName = "group_members")
public class GroupMemberEntity implements Parcelable {

    /**
     * 0 until inserted; save's REPLACE assigns a new id to rows with 0.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private long groupId;
    // contact the member was made from; null or -1 for a member typed in
    private Long contactId;
    private String name;
    private String profilePath;
    /**
     * Primitive, so an unset color reads as 0.
     */
    private int color;

    public GroupMemberEntity() {
    }

    @Ignore
    protected GroupMemberEntity(Parcel in) {
        id = in.readLong();
        groupId = in.readLong();
        contactId = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        profilePath = in.readString();
        color = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeValue(contactId);
        dest.writeString(name);
        dest.writeString(profilePath);
        dest.writeInt(color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GroupMemberEntity> CREATOR = new Creator<GroupMemberEntity>() {
        @Override
        public GroupMemberEntity createFromParcel(Parcel in) {
            return new GroupMemberEntity(in);
        }

        @Override
        public GroupMemberEntity[] newArray(int size) {
            return new GroupMemberEntity[size];
        }
    };

    // Stored members are equal by id; unsaved ones only to themselves.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupMemberEntity)) {
            return false;
        }
        GroupMemberEntity other = (GroupMemberEntity) o;
        return id != 0 && id == other.id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Assigning an id to a member already in a hash-based collection
        // changes its hash, so lookups for it then miss.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfilePath() {
        return profilePath;
    }

    public void setProfilePath(String profilePath) {
        this.profilePath = profilePath;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
