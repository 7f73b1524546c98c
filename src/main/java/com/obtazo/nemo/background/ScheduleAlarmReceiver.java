/*
 * Receives a Scheduler alarm and passes its extras to the scheduler, which looks up and runs the
 * task named in them.
 */
package com.obtazo.nemo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;

public class ScheduleAlarmReceiver extends BroadcastReceiver {

	@Override 
	public void onReceive(Context context, Intent intent) {
		NemoManagers.scheduler.findTaskToRun(context, intent.getExtras());
	}
}
