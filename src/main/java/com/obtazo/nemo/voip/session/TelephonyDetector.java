/*
 * Watches the phone's call state and posts a TELEPHONE_CALL event to the sink when the phone
 * starts ringing. initialize registers this listener with TelephonyManager and destroy unregisters
 * it. Both methods are synchronized and guarded by flags, so each takes effect at most once, and
 * initialize does nothing after destroy.
 */
package com.obtazo.nemo.voip.session;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.event.EventSink;
import com.obtazo.nemo.voip.event.VoipEvent;

public final class TelephonyDetector extends PhoneStateListener {

	private static final Logger logger = Logger.getInstance(TelephonyDetector.class);

	private static TelephonyManager findTelephoneManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean isIdle(Context context) {
		TelephonyManager manager = findTelephoneManager(context);
		// A device without a TelephonyManager is treated as idle.
		return manager == null || manager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}

	private final Context context;
	private final EventSink<VoipEvent> eventSink;

	private boolean initialized;
	private boolean destroyed;

	public TelephonyDetector(Context context, EventSink<VoipEvent> eventSink) {
		this.context = context;
		this.eventSink = eventSink;
	}
	
	public synchronized void destroy() {
		
		// Calling destroy before initialize does nothing and leaves destroyed false, so a later
		// initialize still registers the listener.
		if (initialized && !destroyed) {
			destroyed = true;
			
			TelephonyManager manager = findTelephoneManager(context);
			if (manager != null) {
				manager.listen(this, LISTEN_NONE);
				logger.debug("telephony detector destroyed");
			}
		}
	}

	public synchronized void initialize() {

		if (destroyed || initialized)
			return;

		// The flag is set before the null check, so a device without telephony is not retried on a
		// later call.
		initialized = true;

		TelephonyManager manager = findTelephoneManager(context);
		if (manager == null) {
			logger.warn("the device does not support telephony");
			return;
		}

		manager.listen(this, LISTEN_CALL_STATE);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		logger.debug("CallStateChanged, state:" + state + " incommingNumber:" + incomingNumber);
		// Only ringing produces an event; off-hook and idle changes are only logged.
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			eventSink.offer(new VoipEvent(VoipEvent.Type.TELEPHONE_CALL));
			break;
		}
	}
}
