/*
 * Maps a ping round-trip duration to a level from 1 to 5, where a shorter duration gives a higher
 * count.
 */
package com.obtazo.nemo.voip.session;

public enum VoipQualityLevel {

	LV_1(1), LV_2(2), LV_3(3), LV_4(4), LV_5(5);

	/**
	 * For example, 600 gives LV_3 because it is at least 550 but below 700, and anything below 400
	 * gives LV_5.
	 */
	public static VoipQualityLevel calcQualityLevel(long pingPongDuration) {
		return pingPongDuration >= 1000 ? LV_1
				: pingPongDuration >= 700 ? LV_2 : pingPongDuration >= 550 ? LV_3
						: pingPongDuration >= 400 ? LV_4 : LV_5;
	}

	private final int count;

	VoipQualityLevel(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
