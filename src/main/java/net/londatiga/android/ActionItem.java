package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One entry of a quick action popup: an id and an icon. A sticky item keeps the popup open when
 * chosen.
 */
public class ActionItem {
	private int actionId = -1;
	private Drawable icon;
	private boolean sticky;

	public ActionItem() {
	}

	public ActionItem(int actionId, Drawable icon) {
		this.actionId = actionId;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isSticky() {
		return sticky;
	}
}
