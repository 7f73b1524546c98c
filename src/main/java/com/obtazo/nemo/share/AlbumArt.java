/*
 * Describes one album's cover art as a loadable image. Key identity is the album id taken from the
 * audio info, so two tracks of one album compare equal as keys. Loading decodes the art found at
 * the audio info's album-art URI.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.obtazo.nemo.android.provider.AudioInfo;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;

public class AlbumArt extends AbstractLoadableImage {

	private final String id;
	private final AudioInfo audioInfo;

	public AlbumArt(AudioInfo audioInfo) {
		this.audioInfo = audioInfo;
		this.id = audioInfo.getAlbumId();
	}

	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AlbumArt other = (AlbumArt) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		// Gives 31 plus the id's hash, or 31 for a null id, which matches keyEquals treating two
		// null ids as equal.
		return prime + (id == null ? 0 : id.hashCode());
	}

	@Override
	public Bitmap load(Context context) {
		final Uri path = audioInfo.getAlbumArtUri(context);
		// With no art URI there is nothing to decode, so no bitmap is returned.
		if (path == null) {
			return null;
		}

		return ImageUtils.decodeAlbumArtToBitmap(path.toString(), true, 0).orNull();
	}

	@Override
	public void predictSize(float density, View view) {

	}
}
