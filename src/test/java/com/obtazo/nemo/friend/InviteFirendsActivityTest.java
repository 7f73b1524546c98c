package com.obtazo.nemo.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.friend.model.QrCodeFriendUrl;
import com.obtazo.nemo.qrcode.view.BarcodeScannerActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.timeline.TimelineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteFirendsActivityTest {

  // H4
  @Test
  public void findAPalByPalPlusIdFromTheInviteScreen() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      String palPlusId = "bob" + bob.uid.substring(0, 8);
      bob.rest("accountService/createPalPlusId", "palPlusId", palPlusId, "password", "secret1");
      TestAccounts.signUp("Alice");
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(
          RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.FRIENDS)).setup().get();
      Background.idleMainLooper();
      ListView friends = (ListView) home.findViewById(R.id.friendListView);
      assertTrue(hasText(friends.getAdapter().getView(0, null, friends), home.getString(R.string.invite_add_pal)));
      friends.performItemClick(null, 0, 0);
      Intent invite = shadowOf(home).getNextStartedActivity();
      InviteFirendsActivity inviteScreen = Robolectric.buildActivity(InviteFirendsActivity.class, invite).setup().get();
      Background.idleMainLooper();
      RecyclerView rows = (RecyclerView) inviteScreen.findViewById(R.id.listView);
      rowWithText(rows, inviteScreen.getString(R.string.search_id_title)).performClick();
      SearchPalPlusIdActivity search = Robolectric.buildActivity(SearchPalPlusIdActivity.class,
          shadowOf(inviteScreen).getNextStartedActivity()).setup().get();
      ((EditText) search.findViewById(R.id.searchPalPlusIdEditText)).setText(palPlusId.toUpperCase());
      search.findViewById(R.id.searchFriendBtn).performClick();
      Background.until(() -> shadowOf(search).peekNextStartedActivity() != null);
      Intent profile = shadowOf(search).getNextStartedActivity();
      assertEquals(TimelineActivity.class.getName(), profile.getComponent().getClassName());
      assertEquals(bob.uid, profile.getStringExtra("uid"));
    }
  }

  // H4 (QR code)
  @Test
  public void findAPalByScanningTheirQrCode() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      String username = bob.rest("accountService/findAccountByUid", "uid", bob.uid).get("username").getTextValue();
      TestAccounts.signUp("Alice");
      AppServices.run(ChattingAndroidService.class);
      FriendQrCodeActivity qr = Robolectric.buildActivity(FriendQrCodeActivity.class).setup().get();
      qr.findViewById(R.id.openBarcodeScanner).performClick();
      Intent scan = shadowOf(qr).getNextStartedActivity();
      assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
      shadowOf(qr).receiveResult(scan, Activity.RESULT_OK,
          new Intent().putExtra(BarcodeScannerActivity.SCANNED_TEXT_RESULT_KEY, new QrCodeFriendUrl(username).toUrl()));
      SearchProfileUrlActivity search = Robolectric.buildActivity(SearchProfileUrlActivity.class,
          shadowOf(qr).getNextStartedActivity()).setup().get();
      Background.until(() -> shadowOf(search).peekNextStartedActivity() != null);
      assertEquals(bob.uid, shadowOf(search).getNextStartedActivity().getStringExtra("uid"));
    }
  }

  private static View rowWithText(RecyclerView rows, String text) {
    rows.measure(0, 0);
    rows.layout(0, 0, 480, 4000);
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (hasText(rows.getChildAt(i), text)) {
        return rows.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + text);
  }

  private static boolean hasText(View view, String text) {
    if (view instanceof TextView) {
      return text.equals(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (hasText(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
