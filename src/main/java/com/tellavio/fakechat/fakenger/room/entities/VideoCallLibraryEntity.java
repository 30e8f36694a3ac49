/*
 * Room entity and Parcelable for one library video. ContactEntity.videoCallLibraryId holds one of
 * these ids, with -1 meaning none. The Parcel constructor reads id, name, videoUri and thumbnail
 * in the order writeToParcel writes them, so a field added to one must be added at the same place
 * in the other. getAll lists rows by id, oldest first.
 */
package com.tellavio.fakechat.fakenger.room.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A video of the video-call library.
 */
@Entity(tableName = "video_call_library")
public class VideoCallLibraryEntity implements Parcelable {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private String name;
    // the video's content or file URI
    private String videoUri;
    // file name in ImageLoader's VIDEO_THUMB folder
    private String thumbnail;

    public VideoCallLibraryEntity() {
    }

    @Ignore
    protected VideoCallLibraryEntity(Parcel in) {
        id = in.readLong();
        name = in.readString();
        videoUri = in.readString();
        thumbnail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(videoUri);
        dest.writeString(thumbnail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoCallLibraryEntity> CREATOR = new Creator<VideoCallLibraryEntity>() {
        @Override
        public VideoCallLibraryEntity createFromParcel(Parcel in) {
            return new VideoCallLibraryEntity(in);
        }

        @Override
        public VideoCallLibraryEntity[] newArray(int size) {
            return new VideoCallLibraryEntity[size];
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

    public String getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(String videoUri) {
        this.videoUri = videoUri;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
