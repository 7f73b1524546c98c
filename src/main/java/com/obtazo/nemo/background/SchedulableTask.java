/*
 * Base for tasks the Scheduler runs by alarm. Subclasses supply the alarm type and the normal and
 * error intervals. They report each run through runSuccessfully or runUnsuccessfully, which sets
 * the next alarm.
 */
package com.obtazo.nemo.background;

import android.content.Context;

import java.io.Serializable;

public abstract class SchedulableTask implements Serializable {
	private static final long serialVersionUID = -47092468231824085L;

	private int alarmId;
	private boolean registeredInScheduler;
	
	public int getAlarmId() {
		return alarmId;
	}

	public abstract int getAlarmType();

	/**
	 * The key is the simple class name, so all instances of one class share a key in the
	 * Scheduler.
	 */
	public String getKey() {
		return this.getClass().getSimpleName();
	}
	
	public abstract long getScheduleInterval();
	
	public abstract long getScheduleIntervalOnError();
	
	public final boolean isRegisteredInScheduler() {
		return registeredInScheduler;
	}

	/**
	 * Only subclasses that also implement BackgroundRunnable do any work here.
	 */
	public void runInScheduler(Context context) {
		if (this instanceof BackgroundRunnable) {
			BackgroundIntentService.run(context, (BackgroundRunnable) this);
		}
	}
	
	public void runSuccessfully(Context context) {
		Scheduler.getInstance().scheduleNextTime(context, this);
	}
	
	public void runUnsuccessfully(Context context) {
		Scheduler.getInstance().reschedue(context, this);
	}

	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
		this.registeredInScheduler = true;
	}
}
