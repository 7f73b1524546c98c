/*
 * Keeps one long-lived endpoint connection alive inside an Android service. onCreate runs the
 * subclass's init and, if it succeeds, registers for connectivity changes and starts an
 * EndPointClient that drains the shared sendQueue. The client reports back through the
 * ConnectionListener callbacks, which set and broadcast a ConnectionState, record heartbeat send
 * times and chain heartbeats on heartbeatHandler. A heartbeat left unanswered at its timeout check
 * normally interrupts the connection; onDisconnected then sets an alarm that restarts the service
 * with a reconnect action, unless abort was set by stop. Other components drive the service with
 * start-command intents that add, remove or query queued frames, request the state or disconnect.
 */
package com.obtazo.nemo.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.ConnectionListener;
import com.obtazo.nemo.client.EndPointClient;
import com.obtazo.nemo.client.ReceiveDataListener;
import com.obtazo.nemo.client.home.EndPointServerPicker;
import com.obtazo.nemo.endpoint.frame.Heartbeat;
import com.obtazo.nemo.endpoint.frame.HeartbeatResponse;
import com.obtazo.nemo.endpoint.frame.IEpFrame;
import com.obtazo.nemo.util.DeviceUtil;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.ServerTime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The self type T lets getDeclaringClass return the concrete subclass, so reconnect alarms restart
 * that subclass rather than this abstract one.
 */
public abstract class KeepConnectionAndroidService<T extends KeepConnectionAndroidService<T>> extends Service implements Handler.Callback, ConnectionListener {

	public static final int MSG_SEND_HEARTBEAT = 1;
	public static final int MSG_CHECK_HEARTBEAT_TIMEOUT = 2;
	public static final int MSG_SEND_HEARTBEAT_RIGHT_NOW = 3;

	// 检测心跳包是否超时
	private static final long HEARTBEAT_CHECK_TIMEOUT = 30000;

	/**
	 * Broadcast under KEY_CONNECT_STATE, alongside the current client's server info and layer,
	 * whenever updateConnectionState runs.
	 */
	public static enum ConnectionState {
		PREPARE, CONNECTING, SERVER_SELECTED, CONNECTED, LOGINED, DISCONNECTED, WAITING_NETWORK_STATE, LOGINNING, SCHEDULE_RECONNECT;
		public static final String ACTION_NAME = "com.obtazo.nemo.android.service.CONNECTION_EVENT";
		public static final String KEY_CONNECT_STATE = "com.obtazo.nemo.android.service.KEY_CONNECT_STATE";
		public static final String KEY_SERVER_INFO = "com.obtazo.nemo.android.service.KEY_SERVER_NAME";
		public static final String KEY_LAYER_TYPE = "com.obtazo.nemo.android.service.KEY_LAYER_TYPE";
	}
	/**
	 * Null while no client exists; reconnectIfNecessary creates a client only when this is null,
	 * and onDisconnected nulls it so the next attempt can proceed.
	 */
	protected  EndPointClient endPointClient;
	/**
	 * Outlives individual clients and is handed to each new one; it is created in onCreate before
	 * init, so subclasses can use it during init.
	 */
	protected EndPointFrameQueue sendQueue;

	private EndPointServerPicker endPointServerPicker;

	/**
	 * Carried by the alarm from scheduleReconnect back into onStartCommand.
	 */
	private static final String ACTION_RECONNECT = "com.obtazo.nemo.ACTION_RECONNECT";

	private ConnectionState currrentConntectionState;
	static final String ACTION_REQUEST_CONNTECTION_STATE = "com.obtazo.nemo.ACTION_REQUEST_CONNTECTION_STATE";
	static final String ACTION_DISCONNECT = "com.obtazo.nemo.ACTION_DISCONNECT";

	// 将帧发送给服务器
	public static final String ACTION_SEND_FRAME = "com.obtazo.nemo.android.service.ChattingAndroidService.SendFrameAction";
	public static final String FRAME = "com.obtazo.nemo.android.service.ChattingAndroidService.Frame";
	// 问服务现在已经发送文本消息是否存在
	public static final String ACTION_ASK_SERVICE_IS_SEND_TEXT_EXISTS = "com.obtazo.nemo.android.service.ChattingAndroidService.AskServiceIsSendTextExists";
	// 询问发送文本是否存在的结果
	public static final String ACTION_ASK_SERVICE_IS_SEND_TEXT_EXISTS_RESULT = "com.obtazo.nemo.android.service.ChattingAndroidService.AskServiceIsSendTextExists.Result";
	public static final String SEND_TEXT_ID = "com.obtazo.nemo.android.service.ChattingAndroidService.SendTextId";
	public static final String CALLBACK = "com.obtazo.nemo.android.service.ChattingAndroidService.Callback";
	// 从发送队列中移除帧
	public static final String ACTION_REMOVE_FRAME = "com.obtazo.nemo.android.service.ChattingAndroidService.RemoveFrameAction";

	protected abstract boolean init();

	protected abstract Class<T> getDeclaringClass();

	private final Logger logger = Logger.getInstanceForNetwork();

	/**
	 * Reconnects when a network becomes active and interrupts the current client when none is,
	 * without setting abort, so onDisconnected may then wait for the network.
	 */
	private final BroadcastReceiver connectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = connectivityManager.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				logger.debug("network back, try reconnectIfNecessary");
				reconnectIfNecessary();
			} else {
				logger.debug("network gone, try interrupt soon");
				interruptConnection(false);
			}
		}
	};
	private ConnectivityManager connectivityManager;

	/**
	 * Once true it stays true, because interruptConnection only ORs into it; while true,
	 * onDisconnected schedules no reconnect.
	 */
	private final AtomicBoolean abort = new AtomicBoolean(false);

	/**
	 * True between start and stop; it gates reconnects and every onStartCommand action.
	 */
	private final AtomicBoolean isServiceRunnable = new AtomicBoolean(false);

	/**
	 * Updated on connect and on every received frame; handleMessage skips a heartbeat when this is
	 * under 15 seconds old.
	 */
	private final AtomicLong lastCheckAliveTime = new AtomicLong(0);
	protected final IEpFrameReceiver frameReceiver = new FrameReceiver();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Seconds to wait before each reconnect attempt; reset once a connection succeeds.
	 */
	private final RetryConnectingIntervals intervals = new RetryConnectingIntervals();
	/**
	 * Bound to the looper of the thread that constructs the service; runOnUIThread and the server
	 * picker post to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Heartbeat id to the time it was actually sent; an entry means a response is still awaited,
	 * and whichever of the response or the timeout check removes it first wins.
	 */
	private final Map<String, Long> heartbeatHistory = new HashMap<String, Long>();

	private final Handler heartbeatHandler = new Handler(this);
	
	/**
	 * Supplies the delay between regular heartbeats; it grows after each timely regular response
	 * and resets on disconnect.
	 */
	private final Backoff backoff = new Backoff();
	
	/**
	 * Marks ids of immediate heartbeats as emergency checks, so their responses do not extend the
	 * regular chain.
	 */
	private final HeartbeatIdGenerator heartbeatIdGenerator = new HeartbeatIdGenerator();

	protected <T1 extends IEpFrame> void addListener(Class<T1> clazz, ReceiveDataListener<T1> listener) {
		frameReceiver.addListener(clazz, listener);
	}

	protected void broadcastCurrentConnectionState() {
		Intent intent = new Intent(ConnectionState.ACTION_NAME);
		intent.putExtra(ConnectionState.KEY_CONNECT_STATE, currrentConntectionState);
		intent.putExtra(ConnectionState.KEY_SERVER_INFO, endPointClient == null ? null : endPointClient.getServerInfo());
		intent.putExtra(ConnectionState.KEY_LAYER_TYPE, endPointClient == null ? null : endPointClient.getLayer());
		sendBroadcast(intent);
	}

	/**
	 * Builds the same intent and request code as scheduleReconnect, so the PendingIntent matches
	 * and AlarmManager.cancel removes that pending alarm.
	 */
	private void cancelScheduleReconnect() {
		Intent intent = new Intent();
		intent.setClass(this, getDeclaringClass());
		intent.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		switch (msg.what) {
			case MSG_SEND_HEARTBEAT :
			case MSG_SEND_HEARTBEAT_RIGHT_NOW :
				logger.debug(">send heartbeat now");
				// When server time has been adjusted and a frame arrived within 15 seconds, no
				// heartbeat is sent: a regular tick just reschedules itself, while an immediate
				// request is dropped. Example: last frame 10 s ago, so a regular tick only
				// reschedules.
				if (!ServerTime.getInstance().neverAdjusted() && (System.currentTimeMillis() - this.lastCheckAliveTime.get() <= 15000 )) {
					if(MSG_SEND_HEARTBEAT == msg.what){
						scheduleHeartbeat();
					}
				}else {
					// Immediate requests get an emergency id.
					String id = heartbeatIdGenerator.generateId(MSG_SEND_HEARTBEAT_RIGHT_NOW == msg.what);
					sendQueue.add(new Heartbeat(id));
					// The check is posted now, but the history entry is only written by
					// onFrameSend once the queue actually sends the frame.
					startHeartbeatTimeoutCheck(id);
				}
				break;
			case MSG_CHECK_HEARTBEAT_TIMEOUT :
				String id = (String) msg.obj;
				// A null result means the response already arrived and consumed the entry.
				Long clientSendTime = this.heartbeatHistory.remove(id);
				if (clientSendTime != null) {
					// time out....
					logger.debug(">check heartbeat timeout");
					// The check was due 30 s after posting, so finding more than 60 s since the
					// send suggests delivery was delayed, for example by sleep; the same id is
					// resent instead. Example: sent at 0 s, checked at 75 s, so resend.
					if(System.currentTimeMillis() - clientSendTime > 60000L){
						logger.debug(">maybe it slept, send heartbeat again");
						sendQueue.add(new Heartbeat(id));
						startHeartbeatTimeoutCheck(id);
					}else {
						logger.debug(">really timeout, interrupt connection now");
						interruptConnection(false);
					}
				}
				break;
			// Returning false lets Handler fall back to its own handleMessage.
			default :
				result = false;
				break;
		}
		return result;
	}
	
	/**
	 * Requests an immediate emergency heartbeat; its response neither grows the backoff nor
	 * schedules another heartbeat.
	 */
	protected void hintNetworkUnstable(){
		Message msg = Message.obtain();
		msg.what = MSG_SEND_HEARTBEAT_RIGHT_NOW;
		this.heartbeatHandler.sendMessage(msg);
	}

	/**
	 * Does nothing without a client. The client reference is captured first because onDisconnected
	 * may null the field, and interrupt runs on a new thread so the caller does not wait on it.
	 */
	protected final void interruptConnection(boolean shutdown) {
		logger.debug("interruptConnection:" + shutdown);
		if (endPointClient != null) {
			abort.set(shutdown || abort.get());
			final EndPointClient keepEndPointClient = endPointClient;
			new Thread() {
				@Override
				public void run() {
					keepEndPointClient.interrupt();
				}
			}.start();
		}
	}

	protected boolean isServiceRunnable() {
		return isServiceRunnable.get();
	}

	/**
	 * Clears history left from an earlier connection, starts the heartbeat chain and resets the
	 * reconnect intervals.
	 */
	@Override
	public void onConnected() {
		this.updateConnectionState(ConnectionState.CONNECTED);
		this.lastCheckAliveTime.set(System.currentTimeMillis());
		this.heartbeatHistory.clear();
		this.scheduleHeartbeat();
		this.intervals.reset();
	}

	/**
	 * Order matters: the picker, connectivity manager and sendQueue must exist before init; if
	 * init fails, the service stops itself instead of starting.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
		this.updateConnectionState(ConnectionState.PREPARE);
		// only build once
		endPointServerPicker = new EndPointServerPicker(NemoManagers.pref, NemoManagers.nodeService,
				Constants.SERVER_TYPE, handler);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		sendQueue = new EndPointFrameQueue();
		boolean result = init();
		if (result) {
			start();
		} else {
			stopSelf();
		}
		logger.debug("start service:" + this);
	}

	/**
	 * The executor shuts down before stop, so runOnBackgroundThread ignores tasks from then on;
	 * listeners are cleared first so no frames are dispatched during teardown.
	 */
	@Override
	public void onDestroy() {
		logger.debug("service onDestroy");
		this.frameReceiver.clearAllListeners();
		executor.shutdownNow();
		stop();
		sendQueue.clear();
		super.onDestroy();
	}

	/**
	 * Cancels pending heartbeats and timeout checks, resets the backoff and drops the client, so a
	 * later reconnect starts clean.
	 */
	@Override
	public void onDisconnected() {
		logger.debug("onDisconnected:" + this);
		this.sendQueue.switchLoginState(false);
		this.updateConnectionState(ConnectionState.DISCONNECTED);
		this.heartbeatHandler.removeMessages(MSG_SEND_HEARTBEAT);
		this.heartbeatHandler.removeMessages(MSG_CHECK_HEARTBEAT_TIMEOUT);
		this.backoff.reset();
		this.endPointClient = null;
		// After a shutdown the state stays DISCONNECTED. Otherwise, with an active network a
		// reconnect alarm is set; without one the service waits for connectivityChanged.
		if (!this.abort.get()) {
			NetworkInfo network = connectivityManager.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				this.scheduleReconnect();
				this.updateConnectionState(ConnectionState.SCHEDULE_RECONNECT);
			} else {
				this.updateConnectionState(ConnectionState.WAITING_NETWORK_STATE);
			}
		}
	}

	@Override
	public final void onFrameReceived(IEpFrame endPointFrame) {
		if (endPointFrame instanceof HeartbeatResponse) {
			HeartbeatResponse heartbeatResponse = (HeartbeatResponse) endPointFrame;
			String heartbeatId = heartbeatResponse.getId();
			Long clientSendTime = this.heartbeatHistory.remove(heartbeatId);
			if (clientSendTime != null) {
				// Server time is only adjusted from responses that arrived before their timeout
				// check.
				ServerTime.getInstance().setFrameReceiveTime(heartbeatResponse.getServerTime());
				logger.debug(">receive heartbeat response before timeout, schedule next heartbeat");
				if(!this.heartbeatIdGenerator.isEmergencyCheck(heartbeatId)){
					this.backoff.increase(System.currentTimeMillis());
					scheduleHeartbeat();
				}
			} else {
				logger.debug(">receive heartbeat response after timeout, do nothing");
			}
		}
		// Every frame, heartbeat or not, counts as proof of life and is passed on to the
		// registered listeners.
		this.lastCheckAliveTime.set(System.currentTimeMillis());
		this.frameReceiver.onReceiveFrame(endPointFrame);
	}

	/**
	 * Records the time of the actual send, not of queueing, so timeouts measure time on the wire.
	 */
	@Override
	public void onFrameSend(IEpFrame frame) {
		if (frame instanceof Heartbeat) {
			long clientTime = System.currentTimeMillis();
			this.heartbeatHistory.put(((Heartbeat) frame).getId(), clientTime);
		}

	}

	@Override
	public void onServerSelected() {
		this.updateConnectionState(ConnectionState.SERVER_SELECTED);
	}

	/**
	 * A null intent, as on a sticky restart, or a stopped service means the command is ignored;
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null && this.isServiceRunnable()) {
			if (ACTION_ASK_SERVICE_IS_SEND_TEXT_EXISTS.equals(intent.getAction())) {
				String msgId = intent.getStringExtra(SEND_TEXT_ID);
				ResultReceiver receiver = intent.getParcelableExtra(CALLBACK);
				Bundle resultData = new Bundle();
				resultData.putBoolean(ACTION_ASK_SERVICE_IS_SEND_TEXT_EXISTS_RESULT, sendQueue.containsSendText(msgId));
				// Reports whether the queue still holds the text with that id, under result code
				// 1.
				receiver.send(1, resultData);
			}else if (ACTION_SEND_FRAME.equals(intent.getAction())) {
				IEpFrame frame = (IEpFrame) intent.getSerializableExtra(FRAME);
				this.sendQueue.add(frame);
			}else if(ACTION_REMOVE_FRAME.equals(intent.getAction())){
				IEpFrame frame = (IEpFrame) intent.getSerializableExtra(FRAME);
				this.sendQueue.removeFrame(frame);
			}else if (ACTION_RECONNECT.equals(intent.getAction())) {
				reconnectIfNecessary();
			} else if (ACTION_REQUEST_CONNTECTION_STATE.equals(intent.getAction())) {
				broadcastCurrentConnectionState();
			} else if (ACTION_DISCONNECT.equals(intent.getAction())) {
				this.interruptConnection(false);
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * Does nothing if a client already exists or the service is stopped, so repeated network or
	 * alarm events start at most one client.
	 */
	private void reconnectIfNecessary() {
		if (this.endPointClient == null && this.isServiceRunnable.get()) {
			this.endPointClient = new EndPointClient(endPointServerPicker, this, sendQueue, null, NemoManagers.pref,
					DeviceUtil.id(this));
			this.endPointClient.start();
			this.updateConnectionState(ConnectionState.CONNECTING);
		}
	}

	protected <T1 extends IEpFrame> void removeListener(Class<T1> clazz, ReceiveDataListener<T1> listener) {
		this.frameReceiver.removeListener(clazz, listener);
	}
	
	/**
	 * Tasks submitted after onDestroy are silently dropped.
	 */
	protected void runOnBackgroundThread(Runnable r) {
		if (!executor.isShutdown()) {
			executor.execute(r);
		}
	}
	
	protected void runOnUIThread(Runnable r) {
		this.handler.post(r);
	}

	private void scheduleHeartbeat() {
		Message msg = Message.obtain();
		msg.what = MSG_SEND_HEARTBEAT;
		this.heartbeatHandler.sendMessageDelayed(msg, backoff.nextHearbeatDelay());
	}

	/**
	 * Example: intervals.next() returns 5, so the alarm fires 5000 ms from now. With RTC the alarm
	 * does not wake the device, and setting the same PendingIntent replaces any earlier alarm.
	 */
	private void scheduleReconnect() {
		Intent intent = new Intent();
		intent.setClass(this, getDeclaringClass());
		intent.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + intervals.next() * 1000, pi);
	}

	/**
	 * Runs only once per running period, so the receiver is never registered twice.
	 */
	private void start() {
		if (!isServiceRunnable.get()) {
			isServiceRunnable.set(true);
			registerReceiver(connectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			reconnectIfNecessary();
		}
	}

	private void startHeartbeatTimeoutCheck(String id) {
		Message timeoutMsg = Message.obtain();
		timeoutMsg.what = MSG_CHECK_HEARTBEAT_TIMEOUT;
		timeoutMsg.obj = id;
		this.heartbeatHandler.sendMessageDelayed(timeoutMsg, HEARTBEAT_CHECK_TIMEOUT);
	}

	/**
	 * interruptConnection(true) sets abort, so the resulting onDisconnected schedules no
	 * reconnect; the receiver is unregistered only when start had registered it.
	 */
	protected void stop() {
		if (this.isServiceRunnable.get()) {
			isServiceRunnable.set(false);
			cancelScheduleReconnect();
			unregisterReceiver(connectivityChanged);
			this.interruptConnection(true);
		}
	}
	
	/**
	 * Broadcasts on every call, even when the state is unchanged.
	 */
	protected void updateConnectionState(ConnectionState state){
		currrentConntectionState = state;
		broadcastCurrentConnectionState();
	}
}
