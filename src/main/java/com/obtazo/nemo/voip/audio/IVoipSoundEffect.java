/*
 * Contract for call-progress tones (calling, ringtone, busy, hung-up) plus an immediate stop.
 */
package com.obtazo.nemo.voip.audio;

public interface IVoipSoundEffect {

	public void playCalling();

	public void playRingtone();

	public void playBusy();

	public void playHungup();

	public void stopNow();
	
}
