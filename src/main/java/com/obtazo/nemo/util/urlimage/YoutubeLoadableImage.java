/*
 * Builds fixed-size URL images from a video id, with no loading animation.
 */
package com.obtazo.nemo.util.urlimage;

public class YoutubeLoadableImage extends UrlLoadableImage {

	public static YoutubeLoadableImage createFixedSize(String videoId, UrlFileType fileType, int widthInDp, int heightInDp) {
		// The source image density is set to -1f for every fixed-size instance.
		return new YoutubeLoadableImage(videoId, fileType, widthInDp, heightInDp, -1f);
	}

	private YoutubeLoadableImage(String videoId, UrlFileType fileType, int widthInDp, int heightInDp, float srcImageDensity) {
		super(videoId, fileType, widthInDp, heightInDp, srcImageDensity, false);
	}

	@Override
	public boolean showLoadingAnimation() {
		return false;
	}

}
