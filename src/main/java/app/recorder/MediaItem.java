/*
 * Describes one media file and lets it pass through a Parcel. Identity rests on id alone: equals
 * compares the ids of objects of exactly the same class, and hashCode returns the id. Items with
 * equal ids therefore match in sets and maps, whatever their other fields hold.
 */
package app.recorder;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {
    public int id;
    public final String displayName;
    public final String mimeType;
    public long dateAdded ;
    public int width;
    public int height;
    public final String path;               // 媒体文件的实际路径（可选）



    public MediaItem(int id, String displayName, String path, String mimeType, long dateAdded, int width, int height)  {
        this.id = id;
        this.displayName = displayName;
        this.path = path;
        this.mimeType = mimeType;
        this.dateAdded = dateAdded;
        this.width = width;
        this.height = height;
    }


    /**
     * Fields are read in the order writeToParcel writes them: id, displayName, mimeType,
     * dateAdded, width, height, path; subclasses read their own fields after these.
     */
    public MediaItem(Parcel in) {
        id = in.readInt();
        displayName = in.readString();
        mimeType = in.readString();
        dateAdded = in.readLong();
        width = in.readInt();
        height = in.readInt();
        path = in.readString();
    }
    /**
     * Gives empty strings and zero for id, dateAdded, width and height.
     */
    public MediaItem() {
        displayName = "";
        path = "";
        mimeType = "";
    }
    @Override
    public final boolean equals(Object o) { // 仅按id判断是否为同一个媒体文件
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a MediaItem and a subclass item with the same
        // id are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        MediaItem item = (MediaItem) o;

        return id == item.id
                ;
    }

    @Override
    public final int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(displayName);
        dest.writeString(mimeType);
        dest.writeLong(dateAdded);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(path);
    }


    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
