package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class ChattingWidget extends FrameLayout {
	public static enum Widget {
		EMOJI,
		PAINT,
		VOICE_RECORDER,
		PAINT_TEXT,
		PAINT_STICKER,
		PAINT_EMOJI,
		INPUT,
		MEDIA,
		YOUTUBE,
		INPUT_ARTICLE_REPLY,
	}

	public ChattingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChattingWidget(Context context) {
		super(context);
	}

	protected boolean visible;

	/**
	 * onOpen runs before visible is set, so isVisible is still false inside onOpen. The same
	 * ordering holds in close.
	 */
	public final void open(boolean secretMode) {
		onOpen(secretMode);
		this.visible = true;
	}

	/**
	 * The default only applies the secret mode. Overrides should call super to keep that.
	 */
	protected void onOpen(boolean secretMode) {
		updateSecretMode(secretMode);
	}

	public final void close() {
		onClose();
		this.visible = false;
	}

	protected abstract void onClose();

	public void onResume(boolean secretMode) {
		updateSecretMode(secretMode);
	}

	public void updateSecretMode(boolean secretMode) {
		//do nothing	
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * when toggle, if the widget is opened, will call close() and isVisible will return false;
	 * @param secretMode secret mode passed to open()
	 * @return whether the widget is visible afterwards
	 */
	public final boolean toggle(boolean secretMode) {
		if (visible) {
			close();
		} else {
			open(secretMode);
		}

		// Returns the new state: true after opening, false after closing.
		return visible;
	}

	public boolean isTogglable() {
		return true;
	}

}
