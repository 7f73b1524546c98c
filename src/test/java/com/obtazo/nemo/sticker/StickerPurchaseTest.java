/*
 * Checks that the dogs package is not granted on a purchase the server cannot verify, whichever
 * way payment goes: no billing, the current Google Play flow, restoring owned purchases, the older
 * billing service, or carrier billing. A fake billing binder can be bound so Google Play answers
 * as if paid. Each test waits for the app's refusal in the log or its purchase records, then reads
 * the item from the sticker daemon to confirm it is unowned.
 */
package com.obtazo.nemo.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.fortumo.FortumoPaymentActivity;
import com.obtazo.nemo.model.sticker.FortumoProductName;
import com.obtazo.nemo.model.InAppBillingSignatureException;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.purchase.model.GooglePlayPurchase;
import com.obtazo.nemo.sticker.item.StickerItemActivity;
import com.obtazo.nemo.sticker.shop.BillingService;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Paid stickers stay behind the billing check and the server's receipt check. Where a test needs
 * Google Play to answer "paid", it installs PaidBilling below (test code only); the server must
 * still refuse the receipt it cannot verify.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerPurchaseTest {

  /**
   * Purchase data in Google Play's receipt format for product sticker.dogs; it always travels with
   * the signature "unverifiable", so no valid signature backs it.
   */
  private static final String DOGS_RECEIPT = "{\"orderId\":\"order-1\",\"packageName\":\"com.obtazo.nemo\","
      + "\"productId\":\"sticker.dogs\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\","
      + "\"developerPayload\":\"{}\"}";

  /** Google Play answering as if billing works and, with a receipt, the item were bought. */
  private static final class PaidBilling extends IInAppBillingService.Stub {
    private final String owned;

    PaidBilling(String owned) {
      this.owned = owned;
      // attachInterface makes queryLocalInterface return this object, so the app's asInterface on
      // the bound binder calls these methods directly.
      attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
      // 0 is the in-app billing API's OK response, so billing reads as supported.
      return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
      Bundle b = new Bundle();
      b.putInt("RESPONSE_CODE", 0);
      // The app launches this PendingIntent as an intent sender; the test then answers that
      // request itself with a result.
      b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.application, 0, new Intent("buy"), 0));
      return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
      Bundle b = new Bundle();
      b.putInt("RESPONSE_CODE", 0);
      // The data and signature lists are built to the same length, empty or one entry each, as the
      // billing API pairs them by index.
      b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned == null ? Collections.<String>emptyList()
          : Collections.singletonList(owned)));
      b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(owned == null ? Collections.<String>emptyList()
          : Collections.singletonList("unverifiable")));
      return b;
    }
  }

  private static void installPaidBilling(String owned) {
    // The app binds billing with this action and package; registering a resolve info and a binder
    // for that intent lets bindService succeed and hand over PaidBilling.
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.android.vending";
    info.serviceInfo.name = "BillingService";
    shadowOf(RuntimeEnvironment.application.getPackageManager()).addResolveInfoForIntent(bind, info);
    shadowOf(RuntimeEnvironment.application).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName("com.android.vending", "BillingService"), new PaidBilling(owned));
  }

  @Before
  public void signUp() throws Exception {
    TestAccounts.signUp("Alice");
  }

  private static StickerItemActivity openDogs() {
    return Robolectric.buildActivity(StickerItemActivity.class,
        new StickerItemActivity.CreateIntent(RuntimeEnvironment.application, "dogs", "sticker.dogs")).setup().get();
  }

  private static View header(StickerItemActivity activity, int id) throws Exception {
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recyclerView);
    // The item loads in the background, so this waits until the header at adapter position 0 is
    // bound and the requested button visible.
    Background.until(() -> recycler.findViewHolderForAdapterPosition(0) != null
        && recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(id).getVisibility() == View.VISIBLE);
    return recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
  }

  /** The server refused the receipt: the app logs the refusal and shows nothing else. */
  private static void awaitRefusal() throws Exception {
    Background.until(() -> {
      for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("StickerInAppBilling")) {
        // Only an error log carrying InAppBillingSignatureException under this tag counts as the
        // refusal.
        if (log.type == Log.ERROR && log.throwable instanceof InAppBillingSignatureException) {
          return true;
        }
      }
      return false;
    });
  }

  private static void assertDogsNotOwned() throws Exception {
    AtomicReference<StickerItemDto> item = new AtomicReference<>();
    NemoManagers.stickerDaemon.findStickerItemByItemCode("dogs").consume(item::set);
    Background.until(() -> item.get() != null);
    assertFalse(item.get().isOwned());
  }

  @Test
  public void buyWithoutBillingSaysNotSupported() throws Exception {
    StickerItemActivity item = openDogs();
    // With no billing binder registered, pressing buy ends in a dialog, and dogs must still be
    // unowned.
    header(item, R.id.stickerItemBuyBtn).performClick();
    Background.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    assertDogsNotOwned();
  }

  @Test
  public void paidGooglePlayPurchaseIsRefusedByTheServer() throws Exception {
    // Billing answers OK but owns nothing, so pressing buy goes through getBuyIntent.
    installPaidBilling(null);
    StickerItemActivity item = openDogs();
    header(item, R.id.stickerItemBuyBtn).performClick();
    ShadowActivity shadow = shadowOf(item);
    // The app has launched the buy intent for a result; the test answers it with an OK code, the
    // dogs receipt and its unverifiable signature, as Google Play would after paying.
    Background.until(() -> shadow.getLastIntentSenderRequest() != null);
    Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", DOGS_RECEIPT)
        .putExtra("INAPP_DATA_SIGNATURE", "unverifiable");
    shadow.receiveResult(new Intent("buy"), Activity.RESULT_OK, result);
    awaitRefusal();
    assertDogsNotOwned();
  }

  @Test
  public void restoringAnUnverifiableReceiptGrantsNothing() throws Exception {
    // Here Google Play already reports the dogs receipt as owned, so just opening the screen makes
    // the app restore it, and the server's refusal must leave it unowned.
    installPaidBilling(DOGS_RECEIPT);
    openDogs();
    awaitRefusal();
    assertDogsNotOwned();
  }

  /** Picks a payment in the menu; nothing in the app constructs it, so it is built as an item screen would. */
  private static StickerItemActivity pickPayment(int which) throws Exception {
    // Loads the dogs item, pops its payment menu on the item screen and clicks row which; the
    // tests below use row 0 for Google Play and row 1 for carrier billing.
    StickerItemActivity screen = openDogs();
    AtomicReference<StickerItemDto> dogs = new AtomicReference<>();
    NemoManagers.stickerDaemon.findStickerItemByItemCode("dogs").consume(dogs::set);
    Background.until(() -> dogs.get() != null);
    new SelectPaymentMenu(screen, dogs.get()).popup();
    ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    menu.performItemClick(menu.getAdapter().getView(which, null, menu), which, which);
    return screen;
  }

  @Test
  public void olderBillingFlowAsksGooglePlayWhichAnswersUnavailable() throws Exception {
    // The older BillingService must run for row 0's request to be handled; the test then waits for
    // it to log RESULT_BILLING_UNAVAILABLE.
    AppServices.run(BillingService.class);
    pickPayment(0);
    Background.until(() -> {
      for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("BillingService")) {
        if (log.msg.contains("RESULT_BILLING_UNAVAILABLE")) {
          return true;
        }
      }
      return false;
    });
    // The record for sticker.dogs stays in the waiting phase because no purchase result arrived.
    assertEquals(GooglePlayPurchase.PHASE_WAITING_PURCHASE,
        NemoManagers.purchaseManager.findGooglePlayPurchase("sticker.dogs", "").getPhaseNumber());
    assertDogsNotOwned();
  }

  @Test
  public void carrierBillingBilledWithoutProofGrantsNothing() throws Exception {
    StickerItemActivity screen = pickPayment(1);
    // Carrier billing starts the Fortumo payment screen; the product name read back from its
    // intent ties the purchase record to the broadcast below.
    Intent pay = shadowOf(screen).getNextStartedActivity();
    FortumoProductName product = FortumoPaymentActivity.CreateIntent.getFortumoProductName(pay);
    // the Fortumo stand-in cancels: nothing is billed
    assertTrue(Robolectric.buildActivity(FortumoPaymentActivity.class, pay).setup().get().isFinishing());
    // The pending purchase record exists even though that payment was cancelled.
    assertNotNull(NemoManagers.purchaseManager.findFortumoPurchase(product));
    // Fortumo reporting it billed (the test plays a paying carrier); the server cannot verify it
    RuntimeEnvironment.application.sendBroadcast(new Intent("com.fortumo.android.PAYMENT_STATUS_CHANGED")
        .putExtra("billing_status", 2).putExtra("product_name", product.encode()).putExtra("user_id", "fortumo-user")
        .putExtra("payment_code", "code-1"), "com.obtazo.nemo.fortumo.PAYMENT_BROADCAST_PERMISSION");
    // The broadcast is handled asynchronously, and the pending record disappearing shows that the
    // app has processed the server's answer. After that, dogs must still be unowned.
    Background.until(() -> NemoManagers.purchaseManager.findFortumoPurchase(product) == null);
    assertDogsNotOwned();
  }
}
