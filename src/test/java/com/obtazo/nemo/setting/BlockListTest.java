package com.obtazo.nemo.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

  // T6: a blocked user is listed, and unblocking goes to the server and empties the list
  @Test
  public void blockedUserIsListedAndUnblocked() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Blocker");
      AppServices.run(ChattingAndroidService.class);
      AtomicReference<AccountDto> found = new AtomicReference<>();
      NemoManagers.accountService.findAccountByUid(bob.uid, true).consume(found::set);
      Background.until(() -> found.get() != null);
      AtomicReference<Boolean> blocked = new AtomicReference<>();
      NemoManagers.friendDaemon.blockAccount(found.get()).consume(v -> blocked.set(true));
      Background.until(() -> blocked.get() != null);

      BlockListActivity screen = Robolectric.buildActivity(BlockListActivity.class).setup().get();
      ListView list = (ListView) screen.findViewById(R.id.blockedMemberListView);
      assertEquals(1, list.getAdapter().getCount());
      list.performItemClick(null, 0, 0);
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      Background.until(() -> NemoManagers.friendManager.listBlockedFriends().isEmpty() && list.getAdapter().getCount() == 0);
    }
  }
}
