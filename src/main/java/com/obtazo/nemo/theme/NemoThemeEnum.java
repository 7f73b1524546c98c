/*
 * Lists the available app themes, converts between themes and their ordinals or names, and gives
 * each theme the prefix that NemoResources adds to resource names to find themed variants.
 */
package com.obtazo.nemo.theme;

public enum NemoThemeEnum {
	NORMAL,
	CHINESE_NEW_YEAR;
	/**
	 * Cached once so that lookups and name listing do not copy values() again on each call.
	 */
	private static NemoThemeEnum[] allTypes = NemoThemeEnum.values();
	public static final String ACTION_NAME = "com.obtazo.nemo.theme.THEME_CHANGE_EVENT";
	
	public static NemoThemeEnum fromOrdinal(int ordinal) {
		// Throws ArrayIndexOutOfBoundsException for an ordinal below 0 or at least the number of
		// constants.
		return allTypes[ordinal];
	}
	
	public static String[] getAllStringTypes(){
		String[] strings = new String[allTypes.length];
		for(int i = 0 ;i < allTypes.length  ; i++){
			// Names come out in declaration order, so index i matches ordinal i and can be passed
			// back to fromOrdinal.
			strings[i] = allTypes[i].name();
		}
		return strings;
	}
	
	public String getSpecialPrefix() {
		switch (this) {
		case NORMAL:
			return "";
		case CHINESE_NEW_YEAR:
			return "cny_";
		default:
			return "";
		}
	}
}
