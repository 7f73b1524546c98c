/*
 * Callback that receives a view and its position when a GIF article is played.
 */
package com.obtazo.nemo.forum.view;

import android.view.View;

public interface OnGifArticlePlayListener {
    void onGifPlay(View view, int position);
}
