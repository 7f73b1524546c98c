package com.talvivel.android;

public class Constants {
	/**
	 * Levels of TalvivelHelper.log, mapped to the android.util.Log levels.
	 */
	public enum LOG_LEVEL {
		VERBOSE, DEBUG, INFO, WARN, ERROR
	}
}
