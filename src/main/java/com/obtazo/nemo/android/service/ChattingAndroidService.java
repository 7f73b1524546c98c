/*
 * Keeps the chat connection working once the base service is connected. It logs in and watches a
 * login timeout, and it passes incoming text, status, ack and error frames to the chat managers.
 * It keeps a resend timer for each sent text until that text is acknowledged, pulls offline
 * messages without running two fetches at once, and runs a daily backup through an alarm. It also
 * passes push registration ids to the server. init must return true before anything else here is
 * used, because it creates the scheduler, the wake lock and the listeners. The resend map, the
 * login-timeout reference and the fetch counter are shared between background threads and are
 * changed only through atomic operations.
 */
package com.obtazo.nemo.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.c2dm.C2DMessaging;
import com.mobeta.android.dslv.Manifest;
import com.obtazo.future.Futures;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoErrorEvent;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.PushMessagingEvent;
import com.obtazo.nemo.chat.model.RobotEvent;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.ReceiveDataListener;
import com.obtazo.nemo.endpoint.frame.IEpFrame;
import com.obtazo.nemo.endpoint.frame.Login;
import com.obtazo.nemo.endpoint.frame.LoginError;
import com.obtazo.nemo.endpoint.frame.LoginResponse;
import com.obtazo.nemo.endpoint.frame.ReceiveLiteText;
import com.obtazo.nemo.endpoint.frame.ReceiveText;
import com.obtazo.nemo.endpoint.frame.SendAck;
import com.obtazo.nemo.endpoint.frame.SendError;
import com.obtazo.nemo.endpoint.frame.SendText;
import com.obtazo.nemo.friend.AccountDaemon;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.setting.PasscodeLockManager;
import com.obtazo.nemo.status.model.ChatStatusMapper;
import com.obtazo.nemo.status.model.IChatStatus;
import com.obtazo.nemo.status.model.ReceivedStatus;
import com.obtazo.nemo.util.DeviceUtil;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class ChattingAndroidService extends KeepConnectionAndroidService<ChattingAndroidService> {
  public static final String ACTION_BACKUP = "com.obtazo.nemo.ACTION_BACKUP";
  public static final String ACTION_RETRIVE_OFFLINE_MESSAGE = "com.obtazo.nemo.ACTION_RETRIVE_OFFLINE_MESSAGE";
  /**
   * Seconds between queuing the Login frame in onConnected and interrupting the connection if no
   * login response or error has cleared the timer.
   */
  private final static int LOGIN_TIMEOUT = 30;
  /**
   * Seconds after a SendText is sent before scheduleResend decides whether to queue it again or
   * give it up.
   */
  private static final int TIMEOUT_RETRY_INTERVAL = 10;
  private static final String WAKELOCK_KEY = "NEMO_C2DM_OFFLINE_MSG";
  /**
   * Static and created in init, so the offline fetch, backup and registration tasks all depend on
   * init having returned true. Every release is guarded by isHeld.
   */
  private static PowerManager.WakeLock wakeLock;
  private ScheduledExecutorService scheduler;
  private final Logger logger = Logger.getInstanceForNetwork();

  /**
   * Has the service start with this action. onStartCommand here does not match the action itself;
   * it passes every intent to super.onStartCommand first.
   */
  public static void requestCurrentConnectionState(Context context)
  {
    Intent it = new Intent(context, ChattingAndroidService.class);
    it.setAction("com.obtazo.nemo.ACTION_REQUEST_CONNTECTION_STATE");
    context.startService(it);
  }

  public static void tryDisconnect(Context context) {
    Intent it = new Intent(context, ChattingAndroidService.class);
    it.setAction("com.obtazo.nemo.ACTION_DISCONNECT");
    context.startService(it);
  }

  /**
   * Receives push-registration changes, screen-off and robot events. The receiver is registered
   * only in init.
   */
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    public void onReceive(Context context, Intent intent) {

      if ("com.obtazo.nemo.PushMessagingEvent.ACTION_NAME".equals(intent.getAction())) {
        PushMessagingEvent event = PushMessagingEvent.createFromIntent(intent);
        if (PushMessagingEvent.Type.UPDATE == event.getType()) {
          updateRegistrationIdToNemo(event.getRegistrationId());
        } else if (PushMessagingEvent.Type.MIGRATE == event.getType()) {
          migrateRegistrationIdToNemo(event.getRegistrationId());
        }
      }

      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        PasscodeLockManager.setHasScreenBeenOff(true);
      }

      // A send to a robot group is treated as acknowledged at once. Putting a no-op future under
      // the message id lets cancelResendSchedule find an entry and return true, so
      // receiveSendAckListener does the same ack updates it does for a real SendAck frame.
      if ("com.obtazo.nemo.chat.model.ROBOT_EVENT".equals(intent.getAction()) && intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE").equals(RobotEvent.SEND_TO_ROBOT_GROUP)) {
        final String messageId = intent.getStringExtra("com.obtazo.nemo.chat.model.KEY_MESSAGE_ID");

        if (messageId != null) {
          FutureTask<Void> dummyFuture = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
          }, null);
          timeoutTasks.put(messageId, dummyFuture);
          receiveSendAckListener.onReceive(new SendAck(messageId));
        }
      }


    }
  };

  /**
   * Converts the frame to a domain message on a background thread, so the frame callback returns
   * at once.
   */
  private final ReceiveDataListener<ReceiveText> receiveTextListener = new ReceiveDataListener<ReceiveText>() {
    public void onReceive(final ReceiveText frame) {
      runOnBackgroundThread(new Runnable() {
        public void run() {
          NemoManagers.chattingManager.receiveDomainMessage(NemoManagers.messageProcessor
              .fromReceiveText(frame));
        }
      });
    }
  };

  private final ReceiveDataListener<ReceiveLiteText> receiveLiteTextListener = new ReceiveDataListener<ReceiveLiteText>() {
    public void onReceive(final ReceiveLiteText frame) {
      runOnBackgroundThread(new Runnable() {
        public void run() {
          // The frame's payload is decoded into a chat status and broadcast together with its
          // topic, sender and send time.
          IChatStatus chatStatus = ChatStatusMapper.getInstance().decode(frame.getData());
          NemoManagers.broadcastService.broadcastStatus(
                  new ReceivedStatus(frame.getTopic(), frame.getSenderUid(), chatStatus, frame.getSendTime()));
        }
      });
    }
  };

  /**
   * Ack updates run only when the message id still had a pending resend entry. A second ack for
   * the same id, or an ack that arrives after the resend task has taken the entry, changes
   * nothing.
   */
  private final ReceiveDataListener<SendAck> receiveSendAckListener = new ReceiveDataListener<SendAck>() {
    public void onReceive(final SendAck frame) {
      runOnBackgroundThread(new Runnable() {
        public void run() {
          final String messageId = frame.getMessageId();
          boolean hasMessage = cancelResendSchedule(messageId);
          if (hasMessage) {
            NemoManagers.chattingManager.updateReceiveSendAck(frame.getMessageId());
            NemoManagers.chattingService.removeWaitSendAcks(frame.getMessageId());
          }
        }
      });
    }
  };

  /**
   * ConcurrentHashMap.remove is atomic, so for each id either this method or the timeout task in
   * scheduleResend gets the entry, never both. cancel(false) stops a timer that has not yet run
   * but does not interrupt one that is already running.
   */
  private boolean cancelResendSchedule(String messageId) {
    Future<Void> future = timeoutTasks.remove(messageId);
    if (future != null) {
      future.cancel(false);
      return true;
    }
    return false;
  }

  /**
   * Builds the same intent as scheduleBackup, with the same class, action and request code 0, so
   * the matching PendingIntent is found and its alarm is removed.
   */
  private void cancelScheduleBackup() {
    Intent intent = new Intent();
    intent.setClass(this, getDeclaringClass());
    intent.setAction(ACTION_BACKUP);
    PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
    AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
    alarmMgr.cancel(pi);
  }


  /**
   * Handled like an ack: the error is recorded only when the id was still waiting, and then the id
   * is dropped from the wait-for-ack list.
   */
  private final ReceiveDataListener<SendError> receiveSendErrorListener = new ReceiveDataListener<SendError>() {
    public void onReceive(final SendError frame) {
      runOnBackgroundThread(new Runnable() {
        public void run() {
          SendText sendText = frame.getSendText();
          String messageId = sendText.getMessageId();
          boolean hasMessage = cancelResendSchedule(messageId);
          if (hasMessage) {
            NemoManagers.chattingManager.updateReceiveSendError(messageId);
            NemoManagers.chattingService.removeWaitSendAcks(messageId);
          }

        }
      });
    }
  };

  /**
   * A successful login clears the timeout, lets the send queue send in the logged-in state, marks
   * the state LOGINED, registers for push, and starts an offline fetch and an access-token repair.
   */
  private final ReceiveDataListener<LoginResponse> receiveLoginResponseListener = new ReceiveDataListener<LoginResponse>() {
    public void onReceive(LoginResponse frame) {
      // getAndSet(null) is the hand-off with markTimeout in onConnected. Whichever side takes the
      // non-null future first wins, so a late timeout finds null and does not interrupt a
      // connection that has already logged in.
      ScheduledFuture<Void> markLoginTimeoutFutureWas = markLoginTimeoutFuture.getAndSet(null);
      if (markLoginTimeoutFutureWas != null) {
        markLoginTimeoutFutureWas.cancel(false);
      }
      sendQueue.switchLoginState(true);
      updateConnectionState(ConnectionState.LOGINED);
      Logger.getInstance(C2DMessaging.class).debug("login");
      C2DMessaging.register(getApplicationContext());
      fetchOfflineMessageIfNeeded();

      // The client IP is saved only when the server sent a non-blank one, so an empty value leaves
      // the last stored IP in place.
      if (!StringUtils.isBlank(frame.getClientIP())) {
        NemoManagers.pref.setMyIP(frame.getClientIP());
      }
      fetchRpcAccessTokenIfNeeded();
    }
  };

  private void fetchRpcAccessTokenIfNeeded() {
    AccountDaemon accountDaemon = NemoManagers.accountDaemon;
    Futures.eventLoop(accountDaemon::repairRpcAccessTokenIfRequired);
  }

  private final ReceiveDataListener<LoginError> receiveLoginErrorListener = new ReceiveDataListener<LoginError>() {
    public void onReceive(final LoginError frame) {
      ScheduledFuture<Void> markLoginTimeoutFutureWas = markLoginTimeoutFuture.getAndSet(null);
      if (markLoginTimeoutFutureWas != null) {
        markLoginTimeoutFutureWas.cancel(false);
      }

      Intent intent = new Intent("com.obtazo.nemo.NEMO_EVENT");
      // Only version-incompatible and authentication failures are fatal: they broadcast an error
      // event code and stop the service. Any other error type just interrupts the connection and
      // returns, so the service keeps running.
      switch (frame.type()) {
        case VERSION_INCOMPATIABLE:
          intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", NemoErrorEvent.LOGIN_ERROR_NEED_UPDATE);
          break;
        case AUTHENTICATION_FAIL:
          intent.putExtra("com.obtazo.nemo.KEY_EVENT_CODE", NemoErrorEvent.LOGIN_ERROR_NEED_REINSTALL);
          break;
        default:
          interruptConnection(false);
          return;
      }
      stop();
      sendBroadcast(intent);
      stopSelf();
    }
  };


  /**
   * init can return false without registering the receiver, so onDestroy checks this before
   * unregistering.
   */
  private boolean receiverRegistered = false;

  /**
   * Returns false, and sets up nothing, when no account exists or account deletion has begun. The
   * caller must then not rely on the scheduler, the wake lock or the listeners.
   */
  public boolean init() {
    if (NemoManagers.pref.isAccountExists() && !NemoManagers.pref.isEnterDeleteAccount()) {
      NemoManagers.nemoRpcServiceForChat.registToFrameReceiver(frameReceiver);
      checkNemoVersionForC2dm();
      // A single thread runs the login timeouts and every resend timer, so these callbacks never
      // run at the same time.
      scheduler = Executors.newSingleThreadScheduledExecutor();
      wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
      addListener(ReceiveText.class, receiveTextListener);
      addListener(SendAck.class, receiveSendAckListener);
      addListener(SendError.class, receiveSendErrorListener);
      addListener(LoginResponse.class, receiveLoginResponseListener);
      addListener(LoginError.class, receiveLoginErrorListener);
      addListener(ReceiveLiteText.class, receiveLiteTextListener);
      // Sets the first 4 o'clock backup alarm. Each later one is set again after each backup
      // finishes.
      scheduleBackup();

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.obtazo.nemo.PushMessagingEvent.ACTION_NAME");
      intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
      intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
      intentFilter.addAction("com.obtazo.nemo.chat.model.ROBOT_EVENT");
      // The RECEIVER_NOT_EXPORTED flag exists only from Android 13; below it the app's own
      // signature permission does the same. Either keeps broadcasts from other apps away from
      // this receiver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(broadcastReceiver, intentFilter, Manifest.permission.INTERNAL_PERMISSION, null);
      }

      receiverRegistered = true;

      return true;
    } else {
      return false;
    }
  }

  /**
   * When the stored version differs from the current one, the push registration id is cleared and
   * registration is requested again. The new version is then stored, so this runs once per version
   * change.
   */
  private void checkNemoVersionForC2dm() {
    String originalVersion = NemoManagers.pref.getNemoVersion();
    Logger.getInstance(C2DMessaging.class).debug("originalVersion:" + originalVersion + " CURRENT_VERSION:" + Constants.CURRENT_VERSION.toString());
    if (!Constants.CURRENT_VERSION.toString().equals(originalVersion)) {
      Logger.getInstance(C2DMessaging.class).debug("version");
      C2DMessaging.clearGcmRegistrationId(this);

      C2DMessaging.register(getApplicationContext());

      NemoManagers.pref.setNemoVersion(Constants.CURRENT_VERSION.toString());
    }

  }

  /**
   * Maps a message id to its pending resend future. An entry exists only while the message is
   * waiting for an ack or an error.
   */
  final ConcurrentHashMap<String, Future<Void>> timeoutTasks = new ConcurrentHashMap<String, Future<Void>>();
  private final AtomicReference<ScheduledFuture<Void>> markLoginTimeoutFuture = new AtomicReference<ScheduledFuture<Void>>();
  /**
   * Counts fetch requests. 0 means idle, 1 means one fetch is running, and more than 1 means
   * requests came in during that fetch.
   */
  private final AtomicInteger fetchingOfflineMessageAttempt = new AtomicInteger(0);

  /**
   * Only the call that raises the counter to 1 starts a fetch. Later calls just add to the
   * counter. When the fetch ends, the counter is reset to 0 and at most one more round is started.
   * For example, three requests during one fetch leave the counter at 4, which gives one extra
   * fetch, not three.
   */
  private void fetchOfflineMessageIfNeeded() {
    int count = fetchingOfflineMessageAttempt.incrementAndGet();
    if (count <= 1) {
      runOnBackgroundThread(new Runnable() {
        public void run() {
          wakeLock.acquire();
          NemoManagers.chattingManager.processOfflineMesssage();
          if (wakeLock.isHeld()) {
            wakeLock.release();
          }
          // requests that arrived while fetching trigger one more round
          int count = fetchingOfflineMessageAttempt.getAndSet(0);
          if (count > 1) {
            runOnUIThread(new Runnable() {
              public void run() {
                fetchOfflineMessageIfNeeded();
              }
            });
          }
        }
      });
    }
  }


  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Queues the Login frame, then starts a LOGIN_TIMEOUT timer that interrupts the connection
   * unless a login response or login error clears it first.
   */
  public void onConnected() {
    super.onConnected();
    sendQueue.add(new Login(NemoManagers.pref.getComposteUid().toString(), DeviceUtil.id(this), Constants.CURRENT_VERSION,
        System.currentTimeMillis()));
    final Callable<Void> markTimeout = new Callable<Void>() {
      public Void call() throws Exception {
        // A null here means the login response or error has already claimed the timer, so nothing
        // is interrupted.
        ScheduledFuture<Void> future = markLoginTimeoutFuture.getAndSet(null);
        if (future != null) {
          runOnUIThread(new Runnable() {
            public void run() {
              interruptConnection(false);
            }
          });
        }
        return null;
      }
    };
    // Any timer left from an earlier connection is swapped out and cancelled, so it cannot
    // interrupt this new login attempt.
    ScheduledFuture<Void> oldFuture = markLoginTimeoutFuture.getAndSet(scheduler.schedule(markTimeout, LOGIN_TIMEOUT, TimeUnit.SECONDS));

    if (oldFuture != null) {
      oldFuture.cancel(false);
    }

    updateConnectionState(ConnectionState.LOGINNING);
  }

  @Override
  public void onDestroy() {
    logger.debug("destroy service:" + this);
    // scheduler is null when init returned false. shutdownNow drops all pending resend and login
    // timers.
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
    if(receiverRegistered) {
      unregisterReceiver(broadcastReceiver);
    }
    cancelScheduleBackup();
    super.onDestroy();
  }

  protected Class<ChattingAndroidService> getDeclaringClass() {
    return com.obtazo.nemo.android.service.ChattingAndroidService.class;
  }

  /**
   * Each SendText that goes out gets its own resend timer. Other frame types only go to the base
   * class.
   */
  @Override
  public void onFrameSend(IEpFrame frame) {
    super.onFrameSend(frame);
    if (frame instanceof SendText) {
      scheduleResend((SendText) frame);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // A null intent, or a service that cannot run, is ignored. START_STICKY is still returned, so
    // the system may recreate the service.
    if (intent != null && isServiceRunnable()) {
      if (ACTION_RETRIVE_OFFLINE_MESSAGE.equals(intent.getAction())) {
        logger.debug("receive c2dm message");
        hintNetworkUnstable();
        fetchOfflineMessageIfNeeded();
      } else if (ACTION_BACKUP.equals(intent.getAction())) {
        logger.debug("ACTION_BACKUP start");
        // The wake lock is held from onPreExecute until onPostExecute, so the device stays awake
        // through the cleanup, backup and archiving.
        new AsyncTask<Void, Void, Void>() {

          @Override
          protected void onPreExecute() {
            wakeLock.acquire();
          }

          @Override
          protected Void doInBackground(Void... params) {
            logger.debug("ACTION_BACKUP running");

            NemoManagers.cleaner.cleanReadAck();
            NemoManagers.cleaner.cleanOldUnknownMessage();

            NemoManagers.backup.backup(NemoManagers.pref.getUid());

            // Passes one hour in milliseconds, 3,600,000.
            NemoManagers.chattingManager.archiveMessages(60 * 60 * 1000L);
            NemoManagers.chattingManager.truncateDeletedMessageIds();

            return null;
          }

          @Override
          protected void onPostExecute(Void result) {
            // The alarm set in scheduleBackup fires once, so the next day's backup is set here
            // after each run.
            scheduleBackup();
            if(wakeLock.isHeld()) {
              wakeLock.release();
            }
          }

        }.execute();
      }
    }
    return START_STICKY;
  }

  /**
   * Sets a one-shot RTC_WAKEUP alarm for the next local 4:00:00. At 10:15, today's 4:00 is already
   * past, so a day is added and the alarm is for tomorrow at 4:00. At 02:30 it fires today at
   * 4:00.
   */
  private void scheduleBackup() {
    Intent intent = new Intent();
    intent.setClass(this, getDeclaringClass());
    intent.setAction(ACTION_BACKUP);
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 4);// 每天4点备份
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    if (calendar.before(Calendar.getInstance())) {
      calendar.add(Calendar.DATE, 1);
    }
    PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
  }

  /**
   * After TIMEOUT_RETRY_INTERVAL seconds, a message that is still waiting is queued again if the
   * chat service says it can be resent. Otherwise it is dropped from the wait-for-ack list.
   */
  private void scheduleResend(final SendText frame) {
    final Callable<Void> markTimeout = new Callable<Void>() {
      public Void call() throws Exception {
        // Taking the entry out of the map first means that an ack or error handled after this
        // point finds nothing, and one handled before this point has already removed it, so this
        // task does nothing.
        Future<Void> future = timeoutTasks.remove(frame.getMessageId());
        if (future != null) {
          String messageId = frame.getMessageId();
          if (NemoManagers.chattingService.isMessageResendable(messageId)) {
            sendQueue.add(frame);
          } else {
            NemoManagers.chattingService.removeWaitSendAcks(messageId);
          }
        }
        return null;
      }
    };
    ScheduledFuture<Void> markTimeoutFuture = scheduler.schedule(markTimeout, TIMEOUT_RETRY_INTERVAL, TimeUnit.SECONDS);
    // The map entry is what lets an ack or error cancel this timer through cancelResendSchedule.
    timeoutTasks.put(frame.getMessageId(), markTimeoutFuture);
  }


  /**
   * Sends the new push registration id to the server. The id is stored locally only after that
   * call succeeds, so a failure keeps the old stored id.
   */
  private void updateRegistrationIdToNemo(final String registrationId) {
    new RpcAsyncTask<Void, Void, Boolean>(this, false) {
      @Override
      protected Boolean doInBackground(Void... params) throws AsyncException, DomainException {
        NemoManagers.accountService.updateGcmRegistrationId(NemoManagers.pref.getUid(), registrationId);
        return true;
      }

      @Override
      protected void onPreExecute() {
        // The wake lock keeps the device awake during the call and is released in postExecute.
        ChattingAndroidService.wakeLock.acquire();
      }

      @Override
      protected void postExecute() {
        if (wakeLock.isHeld()) {
          wakeLock.release();
        }
      }

      @Override
      protected void postExecuteFail(AsyncException exception) {
        // On failure only a log line with the error message is written. The stored registration id
        // is not changed.
        logger.debug("regist c2dm registrationId to nemo failed:" + getApplicationContext().getText(exception.getErrorMessageResId()));
      }

      @Override
      protected void postExecuteSuccess(Boolean result) {
        if (result) {
          C2DMessaging.setGcmRegistrationId(ChattingAndroidService.this, registrationId);
        }
      }
    }.execute();
  }

  /**
   * Moves the account's push registration to the new id on the server. Only on success is the old
   * C2DM id cleared and the new GCM id stored.
   */
  private void migrateRegistrationIdToNemo(final String registrationId) {
    new RpcAsyncTask<Void, Void, Boolean>(this, false) {
      @Override
      protected Boolean doInBackground(Void... params) throws AsyncException, DomainException {
        NemoManagers.accountService.migrateFromC2dmToGcm(NemoManagers.pref.getUid(), registrationId);
        return true;
      }

      @Override
      protected void onPreExecute() {
        ChattingAndroidService.wakeLock.acquire();
      }

      @Override
      protected void postExecute() {
        if (wakeLock.isHeld()) {
          wakeLock.release();
        }
      }

      @Override
      protected void postExecuteFail(AsyncException exception) {
        logger.debug("migrate c2dm/gcm registrationId to nemo failed:" + getApplicationContext().getText(exception.getErrorMessageResId()));
      }

      @Override
      protected void postExecuteSuccess(Boolean result) {
        if (result) {
          C2DMessaging.clearC2DMRegistrationId(ChattingAndroidService.this);
          C2DMessaging.setGcmRegistrationId(ChattingAndroidService.this, registrationId);
        }
      }
    }.execute();
  }
}
