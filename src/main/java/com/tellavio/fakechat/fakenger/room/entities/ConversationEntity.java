/*
 * Room entity for one chat row, and a Parcelable for passing rows between components.
 * AutoConversationEntity and AdvancedAutoConversationEntity extend it, so its columns appear in
 * their tables too. The copy constructor turns a stored row into a new, unsaved one that records
 * its origin in sourceId. writeToParcel and the Parcel constructor walk the fields in one fixed
 * order, writing enums as names and createdAt as epoch milliseconds, with -1 for null. Equality
 * and hashing follow the database id once a row has one, and object identity before that.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.tellavio.fakechat.fakenger.utility_activities.MediaPickerActivity;

import java.util.Date;

/**
 * One chat row: a message, the HEADER row or a DATE divider.
 */
@Entity(tableName = "conversations")
public class ConversationEntity implements Parcelable {

    public enum MessageType {
        TEXT, IMAGE, VIDEO, AUDIO, MUSIC, FAVOURITE, TYPING;

        /**
         * Maps by constant name, so each MediaType needs a MessageType of the same name. IMAGE,
         * VIDEO and AUDIO all have one; a name without a match would make valueOf throw
         * IllegalArgumentException.
         */
        public static MessageType fromMediaType(MediaPickerActivity.MediaType t) {
            return valueOf(t.name());
        }
    }

    // Ordinals are RecyclerView view types.
    public enum MessageDirection { INCOMING, OUTGOING, HEADER, DATE }

    public enum DeliveryStatus { SENT, DELIVERED, SEEN }

    /**
     * 0 until inserted; equals and hashCode treat 0 as unsaved.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * The key that getAll and deleteAll filter on.
     */
    private long contactId;
    // id of the auto / advanced row this copy came from
    private long sourceId;
    /**
     * TEXT for new rows, but the Parcel constructor can set it to null.
     */
    private MessageType type = MessageType.TEXT;
    /**
     * getConversationItems counts only the two directions passed to it, so HEADER and DATE rows
     * never become a contact's last message.
     */
    private MessageDirection direction;
    private String text;
    private String fileName;
    private String duration;
    // group member id of an incoming group message, -1 otherwise
    private long senderId = -1;
    private DeliveryStatus deliveryStatus;
    /**
     * Stored as epoch milliseconds through Converters; getAll orders by it, then by id.
     */
    private Date createdAt;
    /**
     * Not copied by the copy constructor, so copies start with false.
     */
    private boolean groupedWithPrevious;
    private boolean liked;
    // public: a hasX() getter would not be a Kotlin property
    public boolean hasExtraLike;
    private int groupLikeCount;

    public ConversationEntity() {
    }

    /**
     * Copies the message content but not the id, so the copy stays at 0 and gets a new id on
     * insert. For example, copying auto row 12 gives id 0 and sourceId 12. If a subclass row is
     * passed in, its extra columns are lost in the copy.
     */
    @Ignore
    public ConversationEntity(ConversationEntity source) {
        sourceId = source.getId();
        contactId = source.contactId;
        type = source.type;
        direction = source.direction;
        text = source.text;
        fileName = source.fileName;
        duration = source.duration;
        senderId = source.senderId;
        deliveryStatus = source.deliveryStatus;
        createdAt = source.createdAt;
        liked = source.liked;
        hasExtraLike = source.hasExtraLike;
        groupLikeCount = source.groupLikeCount;
    }

    @Ignore
    protected ConversationEntity(Parcel in) {
        id = in.readLong();
        contactId = in.readLong();
        sourceId = in.readLong();
        String t = in.readString();
        type = t == null ? null : MessageType.valueOf(t);
        String d = in.readString();
        direction = d == null ? null : MessageDirection.valueOf(d);
        text = in.readString();
        fileName = in.readString();
        duration = in.readString();
        senderId = in.readLong();
        String s = in.readString();
        deliveryStatus = s == null ? null : DeliveryStatus.valueOf(s);
        long time = in.readLong();
        // -1 is the marker writeToParcel uses for a null date.
        createdAt = time == -1 ? null : new Date(time);
        groupedWithPrevious = in.readInt() != 0;
        liked = in.readInt() != 0;
        hasExtraLike = in.readInt() != 0;
        groupLikeCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(contactId);
        dest.writeLong(sourceId);
        dest.writeString(type == null ? null : type.name());
        dest.writeString(direction == null ? null : direction.name());
        dest.writeString(text);
        dest.writeString(fileName);
        dest.writeString(duration);
        dest.writeLong(senderId);
        dest.writeString(deliveryStatus == null ? null : deliveryStatus.name());
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
        dest.writeInt(groupedWithPrevious ? 1 : 0);
        dest.writeInt(liked ? 1 : 0);
        dest.writeInt(hasExtraLike ? 1 : 0);
        dest.writeInt(groupLikeCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConversationEntity> CREATOR = new Creator<ConversationEntity>() {
        @Override
        public ConversationEntity createFromParcel(Parcel in) {
            return new ConversationEntity(in);
        }

        @Override
        public ConversationEntity[] newArray(int size) {
            return new ConversationEntity[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConversationEntity)) {
            return false;
        }
        ConversationEntity other = (ConversationEntity) o;
        // Requires the same nonzero id on both sides, so two unsaved rows are never equal, even
        // with identical content.
        return id != 0 && id == other.id;
    }

    @Override
    public int hashCode() {
        // Matches equals: based on id once saved, on identity before that. Setting the id of a row
        // already in a HashSet or HashMap changes its hash, so it can no longer be found there.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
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

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public MessageDirection getDirection() {
        return direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isGroupedWithPrevious() {
        return groupedWithPrevious;
    }

    public void setGroupedWithPrevious(boolean groupedWithPrevious) {
        this.groupedWithPrevious = groupedWithPrevious;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getGroupLikeCount() {
        return groupLikeCount;
    }

    public void setGroupLikeCount(int groupLikeCount) {
        this.groupLikeCount = groupLikeCount;
    }
}
