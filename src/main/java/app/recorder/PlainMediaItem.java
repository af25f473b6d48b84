/*
 * A MediaItem with no fields of its own, parcelled exactly as MediaItem.
 */
package app.recorder;

import android.os.Parcel;

public final class PlainMediaItem extends MediaItem{



    public PlainMediaItem(int id, String displayName, String path, String mimeType, long dateAdded, int width, int height)  {
        super(id, displayName, path, mimeType, dateAdded, width, height);

    }


    /**
     * Reads the same field order MediaItem writes.
     */
    public PlainMediaItem(Parcel in) {
        super(in);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }

    /**
     * Its own CREATOR keeps the type through a Parcel, so equals, which compares classes, still
     * matches the original after unparcelling.
     */
    public static final Creator<PlainMediaItem> CREATOR = new Creator<PlainMediaItem>() {
        @Override
        public PlainMediaItem createFromParcel(Parcel parcel) {
            return new PlainMediaItem(parcel);
        }

        @Override
        public PlainMediaItem[] newArray(int size) {
            return new PlainMediaItem[size];
        }
    };

}
