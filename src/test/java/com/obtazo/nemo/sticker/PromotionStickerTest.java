/*
 * Opens the promotion sticker screen directly with an empty list. With the chatting service
 * carrying its request to the server, it checks that the app answers with the no-campaign toast.
 */
package com.obtazo.nemo.sticker;

import static org.junit.Assert.assertEquals;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.sticker.promo.SelectPromotionStickerActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionStickerTest {

  // Nothing in the app starts this screen; the stand-in server runs no partner campaigns
  @Test
  public void promotionScreenAsksTheServerForCampaignStickers() throws Exception {
    TestAccounts.signUp("Alice");
    // Without the chatting service running, the screen's request would not reach the server and no
    // toast would come.
    AppServices.run(ChattingAndroidService.class);
    Robolectric.buildActivity(SelectPromotionStickerActivity.class,
        new SelectPromotionStickerActivity.CreateIntent(RuntimeEnvironment.application, new ArrayList<String>())).setup();
    Background.until(() -> ShadowToast.getLatestToast() != null);
    assertEquals(RuntimeEnvironment.application.getString(R.string.adways_no_campaign), ShadowToast.getTextOfLatestToast());
  }
}
