/*
 * Creates a Pal+ ID for a freshly signed-up account and then reopens the same screen to change
 * that ID's password. The screen shows one of two views depending on whether the account already
 * has an ID. The first pass fills the create form and waits for the activity to finish, and the
 * second pass must then show the change-password view with the new ID. Both passes go through
 * open(), which builds a new activity from an explicit intent.
 */
package com.obtazo.nemo.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PalPlusIdActivityTest {

  // Create a Pal+ ID, then open the screen again and change its password.
  @Test
  public void createsPalPlusIdThenChangesPassword() throws Exception {
    TestAccounts.signUp("Pal");
    AppServices.run(ChattingAndroidService.class);
    // The ID is "pal" plus the first eight characters of the uid, for example "pal3f9a1c2e" for a
    // uid starting "3f9a1c2e", so each signed-up account gets its own ID. A uid shorter than eight
    // characters would throw here.
    String id = "pal" + NemoManagers.pref.getUid().substring(0, 8);
    PalPlusIdActivity create = open();
    // The create view is polled for rather than checked at once, because the screen decides which
    // view to show asynchronously.
    Background.until(() -> create.findViewById(R.id.createPalPlusIdView).isShown());
    ((EditText) create.findViewById(R.id.connectPalPlusId)).setText(id);
    ((EditText) create.findViewById(R.id.connectPassword)).setText("secret1");
    ((EditText) create.findViewById(R.id.connectConfirmPassword)).setText("secret1");
    create.findViewById(R.id.connectBtn).performClick();
    // The activity finishes only when creation is done, so the second pass can rely on the ID
    // existing.
    Background.until(create::isFinishing);

    // With an ID on the account, the same screen now shows the change-password view, and the
    // connected ID field must show the created ID.
    PalPlusIdActivity change = open();
    Background.until(() -> change.findViewById(R.id.changePasswordView).isShown());
    assertEquals(id, ((TextView) change.findViewById(R.id.connectedPalPlusId)).getText().toString());
    ((EditText) change.findViewById(R.id.connectedPassword)).setText("secret2");
    ((EditText) change.findViewById(R.id.connectedConfirmPassword)).setText("secret2");
    change.findViewById(R.id.connectedBtn).performClick();
    // Finishing marks the password change as accepted. The test has no other assertion on the new
    // password.
    Background.until(change::isFinishing);
  }

  /**
   * Builds a brand-new PalPlusIdActivity through create, start and resume, with an explicit intent
   * and no extras. Both passes use it.
   */
  private static PalPlusIdActivity open() {
    return Robolectric.buildActivity(PalPlusIdActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), PalPlusIdActivity.class)).setup().get();
  }
}
