/*
 * Builds one Glide bitmap request per animation frame from two parallel lists: the sources to load
 * and each frame's display time in milliseconds, matched by index.
 */
package com.obtazo.nemo.sticker;

import android.graphics.Bitmap;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

public class MultiPngRequestGenerator<ModelType> {
    private List<ModelType> files;
    private List<Integer> frames;
    private final RequestManager requestManager;

    public MultiPngRequestGenerator(RequestManager requestManager, List<ModelType> files, List<Integer> frames) {
        this.files = files;
        this.frames = frames;
        this.requestManager = requestManager;
    }

    public BitmapRequestBuilder<ModelType, Bitmap> generate(int currentIndex) {
        // Skipping both the memory cache and the disk cache makes every request decode its frame
        // from the source again.
        return requestManager.load(files.get(currentIndex))
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    public int getFrameSize() {
        // The frame count comes from the duration list, so files must hold at least as many
        // entries.
        return frames.size();
    }

    public long getFrameDuration(int currentIndex) {
        return frames.get(currentIndex);
    }

    public static MultiPngRequestGenerator<File> createFromFiles(RequestManager requestManager, List<File> stickers, List<Integer> frames) {
        return new MultiPngRequestGenerator<File>(requestManager, stickers, frames);
    }

}
