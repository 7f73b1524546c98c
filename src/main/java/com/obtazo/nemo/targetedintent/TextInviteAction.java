/*
 * Invite that sends a plain-text message with a download URL to the chosen app, showing a bundled
 * icon in place of the app's own.
 */
package com.obtazo.nemo.targetedintent;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

import org.apache.commons.lang3.StringUtils;

public class TextInviteAction extends InviteAction {
	private final String downloadUrl;
	private final Context context;
	private int iconRes;

	public TextInviteAction(Context context, String downloadUrl, String trackingKey, int iconRes) {
		super(trackingKey);
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.iconRes = iconRes;
	}

	@Override
	public Drawable getAppIcon() {
		return context.getResources().getDrawable(iconRes);
	}

	@Override
	protected void decorate(Intent intent) {
		// Set here because the targeted intent from LaunchableActivity carries no type.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getInviteText(context, downloadUrl));
	}

	/**
	 * Uses the message without an id when getPalPlusId() is blank. Otherwise it formats the id
	 * first and the URL second into the other string.
	 */
	protected String getInviteText(Context context, String downloadUrl) {
		return (StringUtils.isBlank(NemoManagers.pref.getPalPlusId())) ?
				String.format(context.getText(R.string.share_app_with_friend_description_without_palplus_id)
						.toString(), downloadUrl) : String.format(
						context.getText(R.string.share_app_with_friend_description).toString(),
						NemoManagers.pref.getPalPlusId(), downloadUrl);
	}
}
