package com.obtazo.nemo.util.crop;

import java.util.ArrayList;

/*
 * Encapsulate the buckets 
 */

public class  MediaBucket {
  /**
   * Pairs one media set with its items; both public fields stay null until assigned.
   */
  public MediaSet mediaSet; //Album
  public ArrayList<MediaItem> mediaItems; //Items of each album
}
