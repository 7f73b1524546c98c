package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import com.obtazo.util.LeanFunction;

import java.util.List;

public interface IPictureBody {

    public List < String > getPictureUrls ();

    public boolean hasImage ();

    /**
     * Falls back to thumbnails built from getPictureUrls() when none are stored.
     */
    public List < ThumbnailUrl > resolveThumbnailUrls ();

    public default IPictureBody withThumbnailUrls ( List < ThumbnailUrl > thumbnailUrls ) {
        return withTransformPictures ( pictureUrls -> thumbnailUrls );
    }

    /**
     * A body with thumbnails made from its picture urls by convert; bodies override this one or
     * withThumbnailUrls.
     */
    public default IPictureBody withTransformPictures ( LeanFunction < List < String >, List < ThumbnailUrl > > convert ) {
        return withThumbnailUrls ( convert . apply ( getPictureUrls () ) );
    }

}
