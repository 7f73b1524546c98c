package com.obtazo.nemo.forum.view;

/**
 * Control the Gif Article Behavior
 */
public interface GifArticleControl {
    /**
     * Begins the article's gif animation; stopGif halts it.
     */
    void startGif();

    void stopGif();
}
