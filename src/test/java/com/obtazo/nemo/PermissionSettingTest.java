/*
 * Robolectric test of the contacts permission path on the invite screen. It signs up a test
 * account, finds the row with the find-friends-in-contacts text and clicks it. It then feeds a
 * denial of both contact permissions to onRequestPermissionsResult, accepts the dialog that
 * follows and checks that the settings intent names this app's package. Background.idleMainLooper
 * runs posted work between steps.
 */
package com.obtazo.nemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.main.InviteFriendActivity;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionSettingTest {

  /**
   * Depth-first search for a TextView whose text equals the given text; returns null when nothing
   * matches. On a match inside a group, the group is returned if it is clickable, otherwise the
   * match found below it. For example, a clickable LinearLayout holding the label yields the
   * layout.
   */
  private static View rowWithText(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = rowWithText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return view.isClickable() || found == view ? view : found;
        }
      }
    }
    return null;
  }

  // Contacts denied for good -> the dialog leads to the app's page in the system settings
  @Test
  public void permanentlyDeniedContactsLeadToAppSettings() throws Exception {
    TestAccounts.signUp("Perm");
    InviteFriendActivity screen = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
    View row = rowWithText(screen.findViewById(android.R.id.content), screen.getString(R.string.find_friends_in_contacts));
    assertNotNull(row);
    // The match may be a plain label, so the loop climbs parents until one has a click listener;
    // it stops at the root, whose parent is not a View.
    while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
      row = (View) row.getParent();
    }
    row.performClick();
    Background.idleMainLooper();
    String[] asked = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
    // Both permissions come back denied under request code 2, which the test uses for the user
    // refusing for good.
    screen.onRequestPermissionsResult(2, asked,
        new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
    Background.idleMainLooper();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The positive button of the newest dialog is the one expected to open the system settings.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Background.idleMainLooper();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The data URI is package: followed by the app id, which names this app's details page.
    assertEquals("package:com.obtazo.nemo", settings.getData().toString());
  }
}
