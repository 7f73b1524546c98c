/*
 * Robolectric test of the SDK entry points that another app uses: connect, the distinct id
 * broadcast, and disconnect. It installs a package for DEMO_APP with one signature.
 * startFromDemoApp then resolves each intent action through the manifest and builds the target
 * activity with DEMO_APP as the calling package. On agree, connect finishes with RESULT_OK, the
 * uid and a non-empty access token. A broadcast to SdkDistinctIdProvider is answered with the
 * distinct id stored in pref. Disconnect, given the same extras plus the uid, finishes without
 * showing a toast.
 */
package com.obtazo.nemo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.sdk.model.ConnectParameters;
import com.obtazo.nemo.sdk.model.SdkAccessToken;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkConnectTest {

  /**
   * The package name reported to the SDK screens as the calling app.
   */
  private static final String DEMO_APP = "com.example.demo";

  // Another app (the stand-in server's demo app) asks to connect; the user agrees and the app
  // gets an access token. It then asks for the SDK distinct id and disconnects this device.
  @Test
  public void anotherAppConnectsAsksDistinctIdAndDisconnects() throws Exception {
    TestAccounts.signUp("Sdk");
    PackageInfo demo = new PackageInfo();
    demo.packageName = DEMO_APP;
    demo.signatures = new Signature[] { new Signature("demo-signature".getBytes("UTF-8")) };
    // Registers the package with the shadow package manager so that lookups of the calling package
    // find it with a signature.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(demo);

    // The app key and device id extras are reused later for disconnect through putExtras.
    Intent connectIntent = new Intent(SdkConstants.CONNECT_INTENT_ACTION)
        .putExtra(SdkConstants.APP_KEY, "demo-app-key").putExtra(ConnectParameters.APP_UNIQUE_DEVICE_ID, "device-1");
    ConnectActivity connect = (ConnectActivity) startFromDemoApp(connectIntent);
    // The authorize layout is shown only after the app's details load, so the test polls until it
    // is visible.
    Background.until(() -> connect.findViewById(R.id.authorizeLayout).isShown());
    // The name shown is the one registered for the app key.
    assertEquals("Demo app", ((TextView) connect.findViewById(R.id.appName)).getText().toString());
    connect.findViewById(R.id.agreeBtn).performClick();
    Background.until(connect::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
    Intent result = shadowOf(connect).getResultIntent();
    assertEquals(NemoManagers.pref.getUid(), result.getStringExtra(SdkAccessToken.UID));
    assertTrue(result.getStringExtra(SdkAccessToken.ACCESS_TOKEN).length() > 0);

    AtomicReference<String> distinctId = new AtomicReference<>();
    Context app = RuntimeEnvironment.getApplication();
    // The receiver is registered before the request is sent so that the answer on this action is
    // not missed.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        distinctId.set(intent.getStringExtra("SDK_DISTINCT_ID"));
      }
    }, new IntentFilter("me.palplus.sdk.ResponseTrackingDistinctId"));
    // An explicit broadcast addressed to the provider's component asks for the distinct id.
    app.sendBroadcast(new Intent().setComponent(new ComponentName(app, SdkDistinctIdProvider.class)));
    Background.until(() -> distinctId.get() != null);
    assertEquals(NemoManagers.pref.getSdkDistinctId(), distinctId.get());

    Activity disconnect = startFromDemoApp(new Intent(SdkConstants.DISCONNECT_INTENT_ACTION)
        .putExtras(connectIntent).putExtra(SdkAccessToken.UID, NemoManagers.pref.getUid()));
    Background.until(disconnect::isFinishing);
    // A disconnect that succeeds reports nothing through a toast.
    assertNull(ShadowToast.getLatestToast());
  }

  /** Starts the activity the app's manifest resolves the intent to, as the demo app does for a result. */
  private static Activity startFromDemoApp(Intent intent) throws Exception {
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    // Naming the resolved class makes the intent explicit for the activity that is built.
    intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
        Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent);
    // The calling package is set before setup, so it is already in place when the activity's
    // lifecycle callbacks run.
    shadowOf(controller.get()).setCallingPackage(DEMO_APP);
    return controller.setup().get();
  }
}
