/*
 * Gates the app's activities behind the stored passcode. Each activity owns a manager that lays a
 * black mask over its content and passes its lifecycle calls here. The static fields hold state
 * that every manager shares: the simple class name of the activity recorded as current, whether
 * the passcode counts as verified, and whether the screen has been off. The lifecycle hooks update
 * that shared state. checkPasscode reads it and either shows the verify dialog or uncovers the
 * activity, and a correct entry reports back through the listener methods.
 */
package com.obtazo.nemo.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.Logger;

import org.apache.commons.lang3.StringUtils;

public class PasscodeLockManager implements PasscodeLockDialog.IPasscodeVerifyListener {
  private final static Logger logger = Logger.getInstance(PasscodeLockManager.class);

  /**
   * Holds a simple class name, not an instance, so two instances of one activity class compare
   * equal; null or blank means no activity is recorded as current.
   */
  private static String currentActivity;
  private static boolean isPasscodeVerified;
  private static boolean hasScreenBeenOff;
  public static final boolean hasScreenBeenOff() {
    return hasScreenBeenOff;
  }
  private static boolean isCurrentActivityEmpty() {
    return StringUtils.isBlank(currentActivity);
  }

  /**
   * The result depends only on whether a passcode is stored: it is true when the passcode is
   * blank, whatever the verified flag in the log says.
   */
  public static final boolean isNotificationShowContent() {
    logger.debug("isNotificationShowContent: hasPasscode:" + !StringUtils.isBlank(NemoManagers.pref.getPasscode()) + " verified:" + isPasscodeVerified());
    return StringUtils.isBlank(NemoManagers.pref.getPasscode());
  }

  private static final boolean isPasscodeVerified() {
    return isPasscodeVerified;
  }
  private static boolean sameAsCurrentActivity(Activity activity) {
    return StringUtils.equals(currentActivity, activity.getClass().getSimpleName());
  }
  private static void setCurrentActivity(Activity activity) {
    if (activity != null) {
      currentActivity = activity.getClass().getSimpleName();
    } else {
      currentActivity = null;
    }
  }
  public static final void setHasScreenBeenOff(boolean b) {
    logger.debug("setHasScreenBeenOff:" + b);
    hasScreenBeenOff = b;
  }
  private static final void setPasscodeVerified(boolean b) {
    isPasscodeVerified = b;
  }

  private final Activity activity;
  private final View mask;
  private PasscodeLockDialog passcodeDialog;

  /**
   * The mask is added over the whole window and starts hidden; passcodeOnStop shows it so the
   * black view covers the content, and passing the check or entering the passcode hides it again.
   */
  public PasscodeLockManager(Activity activity) {
    this.activity = activity;
    mask = new View(activity);
    mask.setBackgroundColor(Color.BLACK);
    mask.setVisibility(View.GONE);
    activity.getWindow().addContentView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));

  }

  @SuppressLint("NewApi")
  private void addSecureFlag() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  /**
   * A prompt is needed when a passcode is set and either nothing has been verified since the last
   * start or the screen went off in between.
   */
  public void checkPasscode() {
    logger.debug("check: activity:" + currentActivity + " verified:" + isPasscodeVerified() + " off:"
        + hasScreenBeenOff());
    if (NemoManagers.pref.hasSetPasscode() && (!isPasscodeVerified() || hasScreenBeenOff())) {
      // The dialog is built once per manager and reused by later checks.
      if (passcodeDialog == null) {
        passcodeDialog = new PasscodeLockDialog(activity, 2);
        passcodeDialog.setVerifyListener(this);
      }
      passcodeDialog.showDialog();

      // Clearing the current activity stops this activity's passcodeOnStop from matching, and
      // makes any start before verification count as unverified.
      setCurrentActivity(null);
    } else {
      if (passcodeDialog != null) {
        passcodeDialog.dismissDialog();
      }
      // There is nothing to verify, so the content is uncovered and FLAG_SECURE is dropped, which
      // allows screenshots and the recent-apps preview again.
      mask.setVisibility(View.GONE);
      clearSecureFlag();
    }
  }


  @SuppressLint("NewApi")
  private void clearSecureFlag() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onEnterCorrectPasscode() {
    // Restores the state that a verified start would record, and clears the screen-off flag so the
    // next checkPasscode passes without a prompt.
    setCurrentActivity(activity);
    setPasscodeVerified(true);
    setHasScreenBeenOff(false);
    mask.setVisibility(View.GONE);
    clearSecureFlag();
  }

  @Override
  public void onFailEnteringCorrectPasscode() {
    Toast.makeText(activity, R.string.passcode_lock_verify_error, Toast.LENGTH_SHORT).show();
  }

  /**
   * Marks this activity current and verified, so a following checkPasscode shows no prompt unless
   * the screen has been off.
   */
  public void passcodeOnActivityResult() {
    logger.debug("passcodeOnActivityResult before: activity:" + currentActivity + " verified:" + isPasscodeVerified);
    setCurrentActivity(activity);
    setPasscodeVerified(true);
    logger.debug("passcodeOnActivityResult after: activity:" + currentActivity + " verified:" + isPasscodeVerified);
  }

  /**
   * FLAG_SECURE hides the content from screenshots and the recent-apps preview while the app is
   * away; only a passed check or a correct entry clears it.
   */
  public void passcodeOnPause() {
    if (NemoManagers.pref.hasSetPasscode()) {
      addSecureFlag();
    }
  }

  public void passcodeOnStart() {
    logger.debug("passcodeOnStart before: activity:" + currentActivity + " verified:" + isPasscodeVerified);
    // A non-empty value means another activity of the app is still recorded as current, as when
    // activity A opens B: B starts before A stops, so verification carries over. An empty value
    // means a fresh return or a pending prompt, so verification is needed again.
    if (isCurrentActivityEmpty()) {
      setPasscodeVerified(false);
    } else {
      setPasscodeVerified(true);
    }
    setCurrentActivity(activity);
    logger.debug("passcodeOnStart after: activity:" + currentActivity + " verified:" + isPasscodeVerified);
  }

  public void passcodeOnStop() {
    logger.debug("passcodeOnStop before: activity:" + currentActivity + " verified:" + isPasscodeVerified);
    // Only the recorded activity clears the state: when A opens B, B has already replaced the
    // name, so A stopping keeps verification, while A stopping on its own empties it.
    if (sameAsCurrentActivity(activity)) {
      setCurrentActivity(null);
      setPasscodeVerified(false);
    }
    logger.debug("passcodeOnStop after: activity:" + currentActivity + " verified:" + isPasscodeVerified);
    // The mask is shown now so the content is already covered when the activity comes back, before
    // checkPasscode decides.
    if (NemoManagers.pref.hasSetPasscode()) {
      mask.setVisibility(View.VISIBLE);
    }
  }



}
