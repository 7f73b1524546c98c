/*
 * Registers the app's periodic tasks, sets an AlarmManager alarm for each one, and decides on each
 * alarm whether the task is due. An alarm reaches ScheduleAlarmReceiver, which calls
 * findTaskToRun. A due task runs in BackgroundIntentService and then calls scheduleNextTime or
 * reschedue to set its next alarm. The task map and alarm counter are kept in memory, while
 * last-run times live in NemoManagers.pref.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.util.RemoteAccessLog;

import java.util.HashMap;
import java.util.Map;

public class Scheduler {
	
	private static final RemoteAccessLog debugLogger = RemoteAccessLog.RemoteAccessLogFactory.getLogger();

	public static final String SCHEDULE_TASK_KEY = "com.obtazo.nemo.background.Scheduler.SCHEDULE_TASK_KEY";

	private static Scheduler instance = null;

	public static Scheduler getInstance(){
		if(instance == null){
			instance = new Scheduler();
		}

		return instance;
	}

	/**
	 * Next alarm id to hand out, starting at 1. Each registered task gets its own id, which serves
	 * as its PendingIntent request code.
	 */
	private int alarmId = 1;

	private final Map<String, SchedulableTask> tasks = new HashMap<String, SchedulableTask>();

	public void findTaskToRun(Context context, Bundle bundle) {
		SchedulableTask task = getTaskFromBundle(bundle);
		if (task != null) {
			runScheduledTask(context, task);
		}
	}

	private int generateAlarmId() {
		return alarmId++;
	}

	public long getScheduleTaskLastRunTime(String taskKey) {
		return NemoManagers.pref.getScheduleTaskLastRunTime(taskKey);
	}

	private SchedulableTask getTaskFromBundle(Bundle bundle) {
		// Returns null when the bundle lacks the key or names a task not registered here.
		return bundle.containsKey(SCHEDULE_TASK_KEY) && tasks.containsKey(bundle.getString(SCHEDULE_TASK_KEY)) ? tasks.get(bundle.getString(SCHEDULE_TASK_KEY)) : null;
	}
	
	public void init(Context context, long first) {
		register(new SyncAllContactsTask());
		register(new SyncAdsTask());
		register(new SyncStickerRootTask());
		register(new ListSystemNoticesTask());
		register(new C2DMRegisterIdUpdateTask());
		register(new S3EndPointPickTask());
		register(new RemoveMediaFileTask());
		register(new SyncModifiedContactsTask());
		register(new SyncForumSupportedCountryTask());
		register(new PurgeStickerCacheFileTask());

		scheduleAll(context, first);
	}
	
	/**
	 * A second task with the same key replaces the first in the map and gets a new alarm id.
	 */
	public void register(SchedulableTask schedulableTask) {
		debugLogger.debug("register: " + schedulableTask.getKey(), this.getClass().getSimpleName());

		schedulableTask.setAlarmId(generateAlarmId());
		tasks.put(schedulableTask.getKey(), schedulableTask);
	}

	public void reschedue(Context context, SchedulableTask schedulableTask) {
		if (tasks.containsKey(schedulableTask.getKey())) {
			debugLogger.debug(schedulableTask.getKey() + " failed, reschedue", this.getClass().getSimpleName());
			// For example, a failed SyncAdsTask is retried an hour from now, and its last-run time
			// is left unchanged.
			schedule(context, schedulableTask, System.currentTimeMillis() + schedulableTask.getScheduleIntervalOnError());
		}
	}
	
	private void runScheduledTask(Context context, SchedulableTask task) {
		// While no account exists, nothing runs and no alarm is set.
		if (NemoManagers.pref.isAccountExists()) {
			long lastTime = getScheduleTaskLastRunTime(task.getKey());
			long timeDiff = System.currentTimeMillis() - lastTime;
			
			// A task that ran recently is deferred to lastTime + interval. With a 6-hour interval
			// and a run 2 hours ago, the new alarm fires in 4 hours.
			if (timeDiff < task.getScheduleInterval()) {
				// has run in less than the interval
				
				debugLogger.debug(task.getKey() + " ignored because time diff: " + DateUtils.formatElapsedTime(timeDiff / 1000), this.getClass().getSimpleName());
				
				long triggerAt = lastTime + task.getScheduleInterval();
				schedule(context, task, triggerAt);
			} else {
				debugLogger.debug(task.getKey() + " triggered", this.getClass().getSimpleName());

				// The task runs as a serialized copy that carries its alarm id, so its later
				// schedule calls reuse the same alarm.
				task.runInScheduler(context);
			}
		}
	}
	
	private void schedule(Context context, SchedulableTask registeredTask, long triggerAt) {
		if (tasks.containsKey(registeredTask.getKey())) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent i = new Intent(context.getApplicationContext(), ScheduleAlarmReceiver.class);
			setTaskToBundle(i, registeredTask);
			
			// Because the request code is the same and FLAG_UPDATE_CURRENT is set, a new alarm for
			// a task replaces its pending one rather than adding another.
			PendingIntent pi = PendingIntent.getBroadcast(context, registeredTask.getAlarmId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			
			debugLogger.debug(registeredTask.getKey() + " am.set:" + registeredTask.getAlarmId() + " " + DateUtils.formatElapsedTime((triggerAt-System.currentTimeMillis()) / 1000), this.getClass().getSimpleName());

			am.set(registeredTask.getAlarmType(), triggerAt, pi);
		}
	}
	
	private void scheduleAll(Context context, long first) {
		// Alarms are staggered 10 seconds apart: ten tasks fire at first + 10 s through first +
		// 100 s, in HashMap order, which isn't fixed.
		int i = 1;
		for (SchedulableTask registeredTask : tasks.values()) {
			if (NemoManagers.pref.isAccountExists()) {
				schedule(context, registeredTask, first + (i++) * 10000);
			}
		}
	}
	
	public void scheduleNextTime(Context context, SchedulableTask schedulableTask) {
		if (tasks.containsKey(schedulableTask.getKey())) {
			debugLogger.debug(schedulableTask.getKey() + " succeeded, scheduleNextTime", this.getClass().getSimpleName());

			// The recorded run time lets runScheduledTask defer this task if an alarm fires before
			// the interval ends.
			setScheduleTaskLastRunTime(schedulableTask.getKey(), System.currentTimeMillis());
			schedule(context, schedulableTask, System.currentTimeMillis() + schedulableTask.getScheduleInterval());
		}
	}
	
	public void setScheduleTaskLastRunTime(String taskKey, long time) {
		NemoManagers.pref.setScheduleTaskLastRunTime(taskKey, time);
	}
	
	private void setTaskToBundle(Intent intent, SchedulableTask schedulableTask) {
		intent.putExtra(SCHEDULE_TASK_KEY, schedulableTask.getKey());
	}
}
