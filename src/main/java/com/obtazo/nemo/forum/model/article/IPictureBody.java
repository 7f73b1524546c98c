package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;

import java.util.List;

public interface IPictureBody {

    public List < String > getPictureUrls ();

    public boolean hasImage ();

    /**
     * Falls back to thumbnails built from getPictureUrls() when none are stored.
     */
    public List < ThumbnailUrl > resolveThumbnailUrls ();

    public IPictureBody withThumbnailUrls ( List < ThumbnailUrl > thumbnailUrls );

}
