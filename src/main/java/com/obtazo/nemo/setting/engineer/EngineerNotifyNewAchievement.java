/*
 * Engineer menu entry that, when run, asks the achievement daemon to raise a new-achievement
 * notification.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;

/**
 * 此類別提供工程師觸發新成就通知的功能
 *
 */
public final class EngineerNotifyNewAchievement extends EngineerRunnable {

	public EngineerNotifyNewAchievement() {
		super("Notify New Achievement", "");
	}

	@Override
	public void run() {
		NemoManagers.achievementDaemon.notifyNewAchievement();
	}

}
