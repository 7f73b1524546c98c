/*
 * Robolectric tests of the chat connection service's states, observed through the ConnectionState
 * broadcasts it sends. Before each test, a receiver stores the latest broadcast state in a shared
 * reference, and awaitState polls that reference. The tests drive transitions from outside: the
 * boot broadcast, a forced disconnect followed by firing the reconnect alarm by hand, a
 * server-side minimum client version, and losing the active network. Each test waits only on the
 * state or dialog it expects, since the service works on its own threads.
 */
package com.obtazo.nemo.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.CoverActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.KeepConnectionAndroidService.ConnectionState;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.StandInServer;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import server.NemoServer;

@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {

  /**
   * Only the most recent broadcast state is kept; each new broadcast overwrites the one before.
   */
  private final AtomicReference<ConnectionState> state = new AtomicReference<>();
  private Context app;

  @Before
  public void listen() {
    app = RuntimeEnvironment.getApplication();
    // Registered on the application context, so it keeps receiving across every activity built in
    // the test.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        state.set((ConnectionState) intent.getSerializableExtra(ConnectionState.KEY_CONNECT_STATE));
      }
    }, new IntentFilter(ConnectionState.ACTION_NAME));
  }

  private void awaitState(ConnectionState expected) throws Exception {
    Background.until(() -> state.get() == expected);
  }

  @Test
  public void bootStartsTheChatServiceWhichLogsIn() throws Exception {
    TestAccounts.signUp("Boot");
    // the start at registration is not the one under test
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    AppServices.run(ChattingAndroidService.class);
    // The boot broadcast alone must start the service and bring it to LOGINED.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    awaitState(ConnectionState.LOGINED);
  }

  // Logged in, the account is disabled on the server; the reconnect alarm logs in again, the
  // server refuses, and the screen on top offers the reinstall dialog.
  @Test
  public void reconnectAfterDisableShowsReinstallDialog() throws Exception {
    TestAccounts.signUp("Conn");
    AppServices.run(ChattingAndroidService.class);
    awaitState(ConnectionState.LOGINED);
    // an RPC over the service's socket
    Background.call(() -> {
      // The account is disabled while still logged in, so the refusal appears only on the next
      // login.
      NemoManagers.accountService.disableUser(NemoManagers.pref.getUid());
      return null;
    });
    // Home must be on top before the reconnect, so that it is the screen that shows the dialog.
    HomeActivity onTop = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(app, "test")).setup().get();
    ChattingAndroidService.tryDisconnect(app);
    awaitState(ConnectionState.SCHEDULE_RECONNECT);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Only the alarm whose saved intent has the reconnect action is sent by hand; other alarms the
    // service booked are left alone.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if ("com.obtazo.nemo.ACTION_RECONNECT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        alarm.operation.send();
      }
    }
    Background.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The positive button's text is what identifies the reinstall dialog here.
    assertEquals(onTop.getString(R.string.alert_dialog_confirm), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
  }

  // The stand-in's minimum client version is above the app's; it refuses the login as too old,
  // and Home, on top since the app's start, shows the forced-update dialog, whose button opens the
  // download page
  @Test
  public void loginBelowTheMinimumVersionShowsUpdateDialog() throws Exception {
    TestAccounts.signUp("Old");
    NemoServer server = StandInServer.start();
    // One patch above the app's current version: a current patch of 5 gives "1.0.6", which puts
    // the app below the minimum.
    server.setMinClientVersion("1.0." + (Constants.CURRENT_VERSION.getPatch() + 1));
    try {
      CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
      // Home is built from the intent the cover screen started, as on a real launch.
      HomeActivity onTop = Robolectric.buildActivity(HomeActivity.class, shadowOf(cover).getNextStartedActivity()).setup().get();
      AppServices.run(ChattingAndroidService.class);
      Background.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(onTop.getString(R.string.need_update_dialog_message), shadowOf(dialog).getMessage().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Drained so that any work posted by the click runs before the started activity is read.
      Background.idleMainLooper();
      assertEquals(Intent.ACTION_VIEW, shadowOf(onTop).getNextStartedActivity().getAction());
    } finally {
      // the app's own version logs in again
      server.setMinClientVersion(Constants.CURRENT_VERSION.toString());
    }
  }

  // logged in, the phone loses every network; the service drops its link and waits for one
  @Test
  public void losingEveryNetworkDropsTheConnection() throws Exception {
    TestAccounts.signUp("Offline");
    AppServices.run(ChattingAndroidService.class);
    awaitState(ConnectionState.LOGINED);
    // With no active network info, the service finds itself offline once the connectivity
    // broadcast arrives.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    awaitState(ConnectionState.WAITING_NETWORK_STATE);
  }
}
