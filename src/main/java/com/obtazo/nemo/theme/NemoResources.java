/*
 * Maps resource ids and activity styles to the variant for the theme chosen in NemoManagers.pref.
 * Lookups take the resource's entry name, add the theme's prefix from NemoThemeEnum, and search
 * the package for a resource of the same type under that name. If none exists, the original id is
 * used. The static context must be assigned before any lookup, since every lookup reads resources
 * and the package name from it.
 */
package com.obtazo.nemo.theme;

import android.app.Activity;
import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.setting.BaseSettingActivity;

public class NemoResources {
	/**
	 * Shared by every lookup; it is only assigned from outside this class.
	 */
	public static Context context;
	private static final String RESOURCE_DRAWABLE_TYPE = "drawable";
	private static final String RESOURCE_COLOR_TYPE = "color";
	private static final String RESOURCE_DIMEN_TYPE = "dimen";

	public static int getDrawable(int drawableId) {
		return getSystemResource(drawableId, RESOURCE_DRAWABLE_TYPE);
	}

	public static int getColor(int colorId) {
		return getSystemResource(colorId, RESOURCE_COLOR_TYPE);
	}

    public static int getDimen(int dimenId) {
        return getSystemResource(dimenId, RESOURCE_DIMEN_TYPE);
    }

    /**
     * For CHINESE_NEW_YEAR, a color with entry name "primary" is looked up as "cny_primary".
     * getIdentifier returns 0 when no such resource exists, so the unprefixed id is returned
     * unchanged. NORMAL skips the name lookup entirely.
     */
    private static int getSystemResource(int resourceId, String resourceType){
		NemoThemeEnum themeEnum = NemoManagers.pref.getThemeEnum();
		if (NemoThemeEnum.NORMAL != themeEnum) {
			String resourceName = themeEnum.getSpecialPrefix() + context.getResources().getResourceEntryName(resourceId);
			int themeResourceId = findResourceId(resourceName, resourceType);
			if (themeResourceId != 0) {
				resourceId = themeResourceId;
			}
		}
		return resourceId;
	}

	private static int findResourceId(String resourceName, String resourceType) {
		return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
	}

	/**
	 * The flag picks the plain style or the toolbar style, each in a normal and a Chinese New Year
	 * version. It must run before the activity inflates its views for the style to take effect.
	 */
	public static void setActivityTheme(Activity activity, boolean isActivityStyleDefault) {
		switch (NemoManagers.pref.getThemeEnum()) {
		case NORMAL:
			if (isActivityStyleDefault) {
				activity.setTheme(R.style.NemoTheme);
			} else {
				activity.setTheme(R.style.NemoTheme_NemoToolbarTheme);
			}
			break;
		case CHINESE_NEW_YEAR:
			if (isActivityStyleDefault) {
				activity.setTheme(R.style.NemoTheme_CNY);
			} else {
				activity.setTheme(R.style.NemoTheme_NemoToolbarTheme_CNY);
			}
			break;
		}
	}
	
	public static void setBaseActivityTheme(Activity activity) {
		switch (NemoManagers.pref.getThemeEnum()) {
		case NORMAL:
			activity.setTheme(R.style.NemoTheme);
			break;
		case CHINESE_NEW_YEAR:
			activity.setTheme(R.style.NemoTheme_CNY);
			break;
		}
	}
	
	/**
	 * Uses setting-screen styles separate from the general ones, again one per theme.
	 */
	public static void setSettingActivityTheme(BaseSettingActivity activity) {
		switch (NemoManagers.pref.getThemeEnum()) {
		case NORMAL:
			activity.setTheme(R.style.NemoTheme_Setting);
			break;
		case CHINESE_NEW_YEAR:
			activity.setTheme(R.style.NemoTheme_Setting_CNY);
			break;
		}
	}
}
