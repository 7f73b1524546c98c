/*
 * Base frame for emoji panel pages: each subclass refills its grid from a type or category code in
 * updateGrid, and isStickerMode reports false unless overridden.
 */
package com.obtazo.nemo.chat.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class AbstractEmojiGrid extends FrameLayout {

	public AbstractEmojiGrid(Context context) {
		super(context);
	}

	public AbstractEmojiGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	abstract public void updateGrid(String emojiTypeOrCategoryCode);

	public boolean isStickerMode() {
		return false;
	}
}
