/*
 * A MediaItem for a video that also carries its folder, artist, album, duration in milliseconds
 * and size in bytes, and passes them through a Parcel. Equality still comes from MediaItem, so it
 * compares only id and class.
 */
package app.recorder;

import android.os.Parcel;

public final class VideoItem extends MediaItem {
    public final String folder;       // 所属文件夹名称
    public final String artist;       // 艺术家
    public final String album;        // 专辑
    public final long durationMs;
    public final long sizeBytes;


    public VideoItem(
            int id,
            String folder,
            String artist,
            String album,
            String displayName,
            String mimeType,
            String path,
            long durationMs,
            long sizeBytes,
            long dateAdded,
            int width,
            int height
    ) {
        // 调用父类构造函数（必须第一行）
        super(id,displayName,path,mimeType,dateAdded,width,height);

        // 初始化子类新增字段
        this.folder = folder;
        this.artist = artist;
        this.album = album;
        this.durationMs = durationMs;
        this.sizeBytes = sizeBytes;
    }




    @Override
    public final String toString() {
        // Only id, name, path and size appear, under the label VideoInfo.
        return "VideoInfo{" +
                "id=" + this.id +
                ", displayName='" + this.displayName+ '\'' +
                ", path='" + this.path + '\'' +
                ", width=" + this.width +
                ", height=" + this.height +
                '}';
    }

    /**
     * super reads the MediaItem fields first, and the five extra fields follow in the order
     * writeToParcel writes them, so the two methods must change together.
     */
    public VideoItem(Parcel in) {
        super(in);
        folder = in.readString();
        artist = in.readString();
        album  = in.readString();

        durationMs = in.readLong();
        sizeBytes  = in.readLong();
    }


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(folder);
        dest.writeString(artist);
        dest.writeString(album);

        dest.writeLong(durationMs);
        dest.writeLong(sizeBytes);
    }


    /**
     * Needed so a Parcel yields a VideoItem carrying the extra fields rather than a plain
     * MediaItem.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
