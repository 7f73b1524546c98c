/*
 * Robolectric test of the first launch with no account. It starts CoverActivity and takes the
 * intent that activity fired. It then launches InputPhoneNumberActivity with that same intent and
 * checks which activity registration starts next.
 */
package com.obtazo.nemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtazo.nemo.regist.InputPhoneNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

  // The launcher without an account opens registration, which shows the intro pages on top.
  // (With an account it opens home: HomeActivityTest.)
  @Test
  public void withoutAccountLeadsToRegistration() {
    CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
    Intent next = shadowOf(cover).getNextStartedActivity();
    assertEquals(InputPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
    // Registration is built from the captured intent, so it sees exactly what CoverActivity sent.
    InputPhoneNumberActivity registration = Robolectric.buildActivity(InputPhoneNumberActivity.class, next).setup().get();
    // Registration must stay alive rather than finish itself once the intro is started.
    assertEquals(false, registration.isFinishing());
    assertEquals(IntroActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
  }
}
