/*
 * Adapts the media widget's action-click callback to the chatting activity: each clicked action is
 * passed unchanged to the activity's media-action handler, and instances are only made through the
 * static factory.
 */
package com.obtazo.nemo.chat;

import com.obtazo.nemo.chat.widget.MediaWidget;

final class ChattingActivityMediaActionListener implements MediaWidget.OnActionClickListener {
	private final ChattingActivity activity;

	private ChattingActivityMediaActionListener(ChattingActivity activity) {
		this.activity = activity;
	}

	private static MediaWidget.OnActionClickListener of(ChattingActivity activity) {
		return new ChattingActivityMediaActionListener(activity);
	}

	public static MediaWidget.OnActionClickListener create(ChattingActivity activity) {
		return of(activity);
	}

	@Override
	public void onActionClick(MediaWidget.Action action) {
		// Only forwards the action; no filtering or state is kept here.
		activity.onMediaWidgetAction(action);
	}
}
