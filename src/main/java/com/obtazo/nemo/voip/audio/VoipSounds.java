package com.obtazo.nemo.voip.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.obtazo.nemo.util.BuildUtils;

/**
 * Static helpers over AudioManager, with no instances.
 */
public final class VoipSounds {
	public static IVoipSoundEffect createSoundEffect(Context context) {
		return new MainLoopVoipSoundEffect(context);
	}

	private static int getAudioManagerInCallMode() {
		// MODE_IN_COMMUNICATION is only used from API 11. Older versions fall back to
		// MODE_IN_CALL.
		if (Build.VERSION.SDK_INT >= 11) {
			return AudioManager.MODE_IN_COMMUNICATION;
		} else {
			return AudioManager.MODE_IN_CALL;
		}
	}

	public static boolean isSpeakerMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * on samsung devices since api 11, switch audio manager mode to MODE_IN_CALL and back to MODE_NORMAL
	 * @param context Context
	 */
	public static void resetSamsungAudioManagerMode(Context context) {
		if (Build.VERSION.SDK_INT >= 11 && BuildUtils.isSamsung()) {
			// it is samsung device, set mode IN_CALL and MODE_NORMAL
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Order matters: entering MODE_IN_CALL and then returning to MODE_NORMAL resets the
			// mode. Elsewhere only API 11+ Samsung devices are affected.
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	/**
	 * simply audio manager mode to MODE_NORMAL and turn off speaker mode
	 */
	public static void restoreToAudioManagerNormalMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
	}

	/**
	 * switch current audio player to MODE_IN_CALL or MODE_IN_COMMUNICATION
	 * with voice call volume at 90% of max
	 */
	public static void switchToAudioManagerInCallMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// audioManager,setMode(MODE_IN_CALL/MODE_IN_COMMUNICATION) to make in-call sound event
		audioManager.setMode(getAudioManagerInCallMode());

		// Truncated toward zero, so a max of 5 gives 4. Flags 0 shows no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				(int) (0.9 * audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)), 0);
		// set microphone to non-mute
		audioManager.setMicrophoneMute(false);
	}

	/**
	 * toggle between speaker and non-speaker mode
	 * @return true, speaker is on
	 * 		   false, speaker is off
	 */
	public static boolean toggleSpeakerMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// toggle speaker mode
		audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
		// return current speaker mode
		return audioManager.isSpeakerphoneOn();
	}
	
	private VoipSounds() {}
}
