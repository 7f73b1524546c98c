/*
 * Runs a background job that reports counts of selectable friends, multi-member groups and chat
 * groups with messages to analytics, along with which of a fixed set of apps are installed. Only
 * when built with the manual flag does it also import contacts under a partial wake lock,
 * reporting the imported count. It reports its outcome through runSuccessfully or
 * runUnsuccessfully, and its alarm is an RTC_WAKEUP alarm with a daily interval, or one hour after
 * an error.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Pair;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

public class SyncAllContactsTask extends SchedulableTask implements BackgroundRunnable {

	private static final long serialVersionUID = 8065143014806518126L;
	
	/**
	 * Tag under which the partial wake lock is created during contact import.
	 */
	private static final String WAKE_LOCK_KEY = "NEMO_ALARM_WAKE_LOCK";
	
	/**
	 * Fixed at construction; decides whether runInBackground imports contacts or only reports
	 * analytics.
	 */
	private final boolean isManually;

	/**
	 * Maps package names to the short keys sent to analytics; filled once by the static block and
	 * only read afterwards.
	 */
	private static Map<String, String> matchingPackages = new HashMap<String, String>();
	
	static {
		// Google Play Store Packages
		matchingPackages.put("com.whatsapp", "whatsapp");
		matchingPackages.put("jp.naver.line.android", "line");
		matchingPackages.put("kik.android", "kik");
		matchingPackages.put("com.tencent.mm", "wechat");
		matchingPackages.put("com.kakao.talk", "kakao");
		matchingPackages.put("com.littleinc.MessageMe", "msgme");
		matchingPackages.put("com.facebook.orca", "fbmsg");
		matchingPackages.put("com.instagram.android", "instagram");
		matchingPackages.put("com.facebook.katana", "fb");
		matchingPackages.put("com.twitter.android", "twitter");
		matchingPackages.put("com.path", "path");
		matchingPackages.put("com.snapchat.android", "snapchat");
		matchingPackages.put("co.vine.android", "vine");
	}
	
	/**
	 * Probes each package with getApplicationInfo, where NameNotFoundException means not
	 * installed, so every key gets a value, e.g. with only com.whatsapp present: whatsapp=true,
	 * line=false and so on, sent in a single setHasApp call.
	 */
	private static void trackRelatedApps(Context context) {
		PackageManager pkgMgr = context.getPackageManager();
		
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		
		for (Map.Entry<String, String> pkg : matchingPackages.entrySet()) {
			try {
				pkgMgr.getApplicationInfo(pkg.getKey(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				result.put(pkg.getValue(), false);
				continue;
			} 
			result.put(pkg.getValue(), true);
		}
		
		AnalyticsServices.getInstance().setHasApp(result);
	}

	/**
	 * Defaults to the non-manual mode, which skips the contact import.
	 */
	public SyncAllContactsTask() {
		this(false);
	}

	public SyncAllContactsTask(boolean isManually) {
		this.isManually = isManually;
	}

	@Override
	public int getAlarmType() {
		return AlarmManager.RTC_WAKEUP;
	}

	@Override
	public long getScheduleInterval() {
		return DateUtils.MILLIS_PER_DAY;
	}
	
	@Override
	public long getScheduleIntervalOnError() {
		// Interval for the error case: one hour instead of a day.
		return DateUtils.MILLIS_PER_HOUR;
	}

	@Override
	public void runInBackground(Context context) {
		// friend analytics
		AnalyticsServices.getInstance().setFriend(NemoManagers.friendManager.listSelectableFriends().size());

		// group analytics
		AnalyticsServices.getInstance().setGroup(NemoManagers.chatGroupManager.getMultiChatGroupCount());
		
		Pair<Integer, Integer> countResult = NemoManagers.chatGroupManager.getNumberOfChatGroupsWithMessages();
		// one to one chat group with messages
		AnalyticsServices.getInstance().setChatGroupCountForOneToOne(countResult.first);
		// group chat group with messages
		AnalyticsServices.getInstance().setChatGroupCountForGroup(countResult.second);
		
		trackRelatedApps(context);
		
		// The analytics above run in both modes; only the manual branch imports contacts.
		if (!isManually) {
			runSuccessfully(context);
		} else {
			PowerManager powMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while contacts import, even if the screen
			// turns off.
			PowerManager.WakeLock wakeLock = powMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_KEY);
			wakeLock.acquire();
			try {
				List<Account> imported = NemoManagers.accountDaemon.importContacts(false);
				// The same imported count goes to a different analytics event depending on whether
				// this task is registered in the scheduler.
				if (isRegisteredInScheduler()) {
					AnalyticsServices.getInstance().syncContactsDaily(imported.size());
				} else {
					AnalyticsServices.getInstance().syncContactsInMainActivity(imported.size());
				}
				
				runSuccessfully(context);
			} catch (AsyncException e) {
				runUnsuccessfully(context);
			} finally {
				// Checks isHeld so that release is not called on a lock that is not held.
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}
	
}
