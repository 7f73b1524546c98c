/*
 * Shared lifecycle logic for BaseActivity and BaseFragmentActivity: it starts and ends analytics
 * sessions, drives the passcode lock, sends the user to CoverActivity when no account exists, and
 * turns error broadcasts into dialogs. Calls must come in order: constructor, onCreate, then
 * onCreateFinished, which builds the passcode manager that onStart, onResume, onPause, onStop and
 * onActivityResult use. FutureSession and TaskThrottler are made lazily and torn down in
 * onDestroy. The static foreground flag is shared by all activities in the process.
 */
package com.obtazo.nemo;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.MenuItem;

import com.mobeta.android.dslv.Manifest;
import com.obtazo.future.FutureSession;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.android.service.ActiveIntentService;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.authenticator.AccountUtil;
import com.obtazo.nemo.client.home.CubieDownloadUrl;
import com.obtazo.nemo.setting.PasscodeLockManager;
import com.obtazo.nemo.util.MoreFutures;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.TaskThrottler;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaseActivityHelper {
  
  /**
   * Shows a non-cancelable dialog for each NemoErrorEvent broadcast; its confirm button acts only
   * for the update and reinstall events and otherwise just closes the dialog.
   */
  private class ErrorBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(final Context context, Intent intent) {
      if ("com.obtazo.nemo.NEMO_EVENT".equals(intent.getAction())) {
        final NemoErrorEvent event = (NemoErrorEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        // A broadcast with no event extra is ignored.
        if (event == null) {
          return;
        }
        AlertDialog dialog = CustomAlertDialogBuilder.create(activity).setMessage(event.getDialogMessageId()).setTitle(event.getDialogTitleId())
            .setCancelable(false).setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (event == NemoErrorEvent.LOGIN_ERROR_NEED_UPDATE) {
                  // Update needed: open the download page and close this activity.
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CubieDownloadUrl.LOGIN_ERROR.getBitlyUrl()));
                  activity.startActivity(intent);
                  activity.finish();
                }
                else if (event == NemoErrorEvent.LOGIN_ERROR_NEED_REINSTALL) {
                  // Reinstall needed: stop the chat service and remove the account; the flag also
                  // makes every later onResume show the uninstall prompt until it is cleared.
                  NemoManagers.pref.setEnterDeleteAccount(true);//checked in onResume to prompt for uninstall
                  activity.stopService(new Intent(activity, ChattingAndroidService.class));
                  AccountUtil.removeAccount(context, new AccountManagerCallback<Boolean>() {
                    
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                      activity.removeDialog(WAITING_KEY);
                      // Local account info is cleared whatever the removal result is.
                      NemoManagers.pref.removeAccountInfo();
                      try {
                        Boolean response = future.getResult();
                        // Only a true result goes to CoverActivity and clears the reinstall flag.
                        if (response) {
                          Intent coverActivityIntent = new Intent(activity, CoverActivity.class);
                          activity.startActivity(coverActivityIntent);
                          NemoManagers.pref.setEnterDeleteAccount(false);
                          activity.finish();
                          return;
                        }
                      } catch (OperationCanceledException e) {
                        e.printStackTrace();
                      } catch (AuthenticatorException e) {
                        e.printStackTrace();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                      // A false result or any of the caught exceptions ends in the system
                      // uninstall screen, with the reinstall flag still set.
                      gotoUninstall();
                      activity.finish();
                    }
                    
                    private void gotoUninstall() {
                      Uri packageUri = Uri.parse("package:" + BuildConfig.APPLICATION_ID);
                      Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                      activity.startActivity(uninstallIntent);
                    }
                  });
                }
              }
            }).create();
        dialog.show();
      }
    }
    
  }
  
  /**
   * Dialog ids handled by onCreateDialog: 4 and 6 are waiting spinners (6 can be cancelled), 5 is
   * the syncing spinner.
   */
  public static final int WAITING_KEY = 4;
  public static final int CANCELABLE_WAITING_KEY = 6;
  protected static final int SYNCING_KEY = 5;
  private FutureSession futureSession;
  private boolean isReceiverRegistered = false;
  private final ErrorBroadcastReceiver errorReceiver = new ErrorBroadcastReceiver();
  /**
   * Static, so shared by every activity: true after a normal onResume and false after onPause.
   */
  public static boolean isCubieActivityInForeground = false;
  private final Activity activity;
  
  /**
   * Made on the first throttleOnce call and reset and dropped in onDestroy.
   */
  private TaskThrottler taskThrottler;
  
  /**
   * Listeners are only added, never removed, and are called on pause, resume and destroy.
   */
  private final List<ILifecycleListener> lifecycleListeners = new ArrayList<ILifecycleListener>();

  public BaseActivityHelper(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * Null until onCreateFinished runs.
   */
  private PasscodeLockManager passcodeMgr;

  /**
   * Kept so onResume does not stack a second prompt and onDestroy can dismiss it.
   */
  private Dialog reinstallDialog;
  
  /**
   * Returns true after sending the user to CoverActivity (clearing the activities above it) and
   * finishing this one.
   */
  private boolean finishIfNoAccount() {
    boolean noAccount = false;
    if (!NemoManagers.pref.isAccountExists()) {
      Intent intent = new Intent(activity, CoverActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(intent);
      activity.finish();
      noAccount = true;
    }
    return noAccount;
  }

  public IFuture<Void> throttleOnce(String taskName, MoreFutures.Supplier<IFuture<?>> task) {
    if (taskThrottler == null) {
      taskThrottler = new TaskThrottler();
    }
    // Work for a given task name is handed to the throttler; throttleReset clears that name.
    return taskThrottler.once(taskName, task);
  }
  
  public void throttleReset(String taskName) {
    // Nothing to reset when no task has been throttled yet.
    if (taskThrottler != null) {
      taskThrottler.reset(taskName);
    }
  }

  /**
   * @return 傳進來的 future，除了做為傳回值以外，也加入到 FutureSession 內，
   *    當這個 Activity 被 destroy 時，自動把 session 內的 Future 都清除。
   */
  public <T> IFuture<T> addToSession(IFuture<T> future) {
    // The session is made on the first add; onDestroy purges and drops it.
    if (futureSession == null) {
      futureSession = new FutureSession();
    }
    futureSession.add(future);
    return future;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request and result codes are ignored; only the passcode manager is told.
    passcodeMgr.passcodeOnActivityResult();
  }

  public void onCreate() {
    AnalyticsServices.getInstance().createInActivity(activity);
    AnalyticsServices.getInstance().setUser(NemoManagers.pref.getUsername(), NemoManagers.pref.getNickname());
    
    // The error receiver is registered only when an account exists; otherwise the activity is
    // already finishing.
    if (!finishIfNoAccount()) {
        registReceivers();
    }
  }
  
  public Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Any other id yields null.
    switch (id) {
    case WAITING_KEY:
      dialog = NemoUIs.createProgressDialog(activity, false, R.string.waiting);
      break;
    case SYNCING_KEY:
      dialog = NemoUIs.createProgressDialog(activity, false, R.string.syncing);
      break;
    case CANCELABLE_WAITING_KEY:
      dialog = NemoUIs.createProgressDialog(activity, true, R.string.waiting);
      break;
    }
    return dialog;
  }

  public void onCreateFinished() {
    passcodeMgr = new PasscodeLockManager(activity);
  }

  public void onDestroy() {
    AnalyticsServices.getInstance().destroyInActivity(activity);
    for (ILifecycleListener lifecycleListener : lifecycleListeners) {
      lifecycleListener.onDestroy();
    }
    unregistReceivers();
    // Dismissed here so the dialog does not outlive its activity.
    if (reinstallDialog != null) {
      reinstallDialog.dismiss();
    }
    if (futureSession != null) {
      // Purging in onDestroy ends the futures this activity added.
      futureSession.purge();
      futureSession = null;
    }
    if (taskThrottler != null) {
      taskThrottler.resetAll();
      taskThrottler = null;
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean value;
    switch (item.getItemId()) {
    // The up/home button closes the activity.
    case android.R.id.home:
      activity.finish();
      value = true;
      break;
    
    default:
      value = false;
      break;
    }
    return value;
  }

  public void onPause() {
    for (ILifecycleListener lifecycleListener : lifecycleListeners) {
      lifecycleListener.onPause();
    }
    passcodeMgr.passcodeOnPause();
    // Cleared before the next activity's onResume can set it again.
    isCubieActivityInForeground = false;
  }

  public void onResume() {
    // While the reinstall flag is set, only the uninstall prompt runs: analytics, listeners, the
    // passcode check and the foreground flag are skipped.
    if (NemoManagers.pref.isEnterDeleteAccount()) {
      // Returning here keeps one prompt on screen across repeated resumes.
      if (reinstallDialog != null && reinstallDialog.isShowing()) {
        return;
      }
      reinstallDialog = CustomAlertDialogBuilder.create(activity).setTitle(R.string.need_reinstall_dialog_title)
          .setMessage(R.string.need_reinstall_dialog_message).setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          Uri packageUri = Uri.parse("package:" + BuildConfig.APPLICATION_ID);
          Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
          activity.startActivity(uninstallIntent);
          activity.finish();
        }
      }).show();
    }
    else {
      // Normal path: analytics session, activation submit if needed, listeners, then the passcode
      // check.
      AnalyticsServices.getInstance().resumeSessionInActivity(activity);
      
      ActiveIntentService.startSubmitActivationIfRequired(activity);
      
      for (ILifecycleListener lifecycleListener : lifecycleListeners) {
        lifecycleListener.onResume();
      }
      passcodeMgr.checkPasscode();
      isCubieActivityInForeground = true;
    }
  }

  public void onStart() {
    AnalyticsServices.getInstance().startSessionInActivity(activity);
    passcodeMgr.passcodeOnStart();
  }

  public void onStop() {
    AnalyticsServices.getInstance().endSessionInActivity(activity);
    passcodeMgr.passcodeOnStop();
  }

  public void registerManagedLifecycleListener(ILifecycleListener lifecycleListener) {
    lifecycleListeners.add(lifecycleListener);
  }

  private void registReceivers() {
    // Set first so unregistReceivers knows there is a receiver to remove.
    isReceiverRegistered = true;
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.obtazo.nemo.NEMO_EVENT");
    // Only senders holding the app's own signature permission reach the receiver, so no other
    // app can raise the update or reinstall dialog.
    activity.registerReceiver(errorReceiver, intentFilter, Manifest.permission.INTERNAL_PERMISSION, null);
  }

  private void unregistReceivers() {
    // The guard matters because onCreate skips registration when no account exists.
    if (isReceiverRegistered) {
      activity.unregisterReceiver(errorReceiver);
    }
  }
  
}
