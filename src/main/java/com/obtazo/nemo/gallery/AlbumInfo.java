/*
 * Describes a device album through one of its pictures (the PictureInfo part) together with the
 * album's id, name and picture count. It can be rebuilt from a Parcel, so it can travel in
 * intents. GalleryActivity uses imageCount as the total when it pages through an album's pictures.
 */
package com.obtazo.nemo.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.nemo.android.provider.PictureInfo;

public class AlbumInfo extends PictureInfo {


    /**
     * Only matters under Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = -8972251217910468049L;
    private final String albumId;
    private final String albumName;
    /**
     * Total number of pictures in the album. The gallery stops paging once this many are loaded.
     */
    private final int imageCount;

    public AlbumInfo(String id, Uri uri, String title, int orientation, String mimeType, 
            String albumId, String albumName, int imageCount) {
        super(id, uri, title, orientation, mimeType);
        this.albumId = albumId;
        this.albumName = albumName;
        this.imageCount = imageCount;
    }

    public String getAlbumId() {
        return albumId;
    }
    
    public String getAlbumName() {
        return albumName;
    }

    public int getImageCount() {
        return imageCount;
    }

    @Override
    public String toString() {
        return "AlbumInfo [albumId=" + albumId + ", albumName=" + albumName
                + ", imageCount=" + imageCount + ", "
                + super.toString() + "]";
    }

    /**
     * The superclass fields go first and these three follow; AlbumInfo(Parcel) must read them back
     * in exactly this order, or the values shift into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(albumId);
        out.writeString(albumName);
        out.writeInt(imageCount);
    }

    /**
     * Required by the Parcelable contract so Intent.getParcelableExtra can rebuild an AlbumInfo.
     */
    public static final Parcelable.Creator<AlbumInfo> CREATOR
            = new Parcelable.Creator<AlbumInfo>() {
        public AlbumInfo createFromParcel(Parcel in) {
            return new AlbumInfo(in);
        }

        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };

    /**
     * Mirrors writeToParcel. Null album ids or names survive the round trip because writeString
     * and readString carry null.
     */
    public AlbumInfo(Parcel in) {
        super(in);
        albumId = in.readString();
        albumName = in.readString();
        imageCount = in.readInt();
    }

}
