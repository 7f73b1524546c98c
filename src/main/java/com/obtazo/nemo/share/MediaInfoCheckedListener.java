/*
 * Callback for when a media item's checked state changes.
 */
package com.obtazo.nemo.share;

import com.obtazo.nemo.android.provider.MediaInfo;

public interface MediaInfoCheckedListener {
	void onCheckedChanged(MediaInfo mediaInfo, boolean checked);
}
