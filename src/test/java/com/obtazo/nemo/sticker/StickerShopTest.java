/*
 * Checks how a new account reaches the sticker shop, and what the item screen does with free,
 * offered and bundled packages. Every test signs up and runs the chatting and file transfer
 * services so the screens' requests get answered. Lists and item headers fill in the background,
 * so tests wait on adapter counts or bound recycler rows before clicking. Started activities are
 * rebuilt with Robolectric from the recorded intent.
 */
package com.obtazo.nemo.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.sticker.item.StickerItemActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerShopTest {

  @Before
  public void signUp() throws Exception {
    TestAccounts.signUp("Alice");
    // Services the app starts later are handed on too, so screens built in the tests can rely on
    // them.
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
  }

  @Test
  public void shopListsServerItemsAndOpensOne() throws Exception {
    StickerShopActivity shop = Robolectric.buildActivity(StickerShopActivity.class,
        new Intent(RuntimeEnvironment.application, StickerShopActivity.class)).setup().get();
    ListView list = (ListView) shop.findViewById(R.id.stickerShopListView);
    // The list also holds rows that are not StickerItemDto, so rows are matched by type and item
    // code.
    Background.until(() -> list.getAdapter().getCount() > 0);
    int smiles = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object row = list.getAdapter().getItem(i);
      if (row instanceof StickerItemDto && "smiles".equals(((StickerItemDto) row).getCode())) {
        smiles = i;
      }
    }
    list.performItemClick(list.getAdapter().getView(smiles, null, list), smiles, smiles);
    // The click only records the start request; it must name the item screen with item code
    // smiles.
    Intent next = shadowOf(shop).getNextStartedActivity();
    assertEquals(StickerItemActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("smiles", StickerItemActivity.CreateIntent.findItemCode(next));
  }

  // Where a new account finds the shop: the shop button of a bundled sticker tab in a chat's emoji panel
  @Test
  public void emojiPanelShopButtonOpensTheShop() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    // The chat screen binds the file transfer service, so its binder is registered before the chat
    // opens.
    AppServices.bindable(FileTransferAndroidService.class);
    ChattingActivity chat = FriendChat.open(FriendChat.befriend(bob));
    chat.findViewById(R.id.selectEmojiBtn).performClick();
    // The bundled cupcake tab is picked by its view tag; its grid holds the shop button.
    chat.findViewById(R.id.categoryLayout).findViewWithTag("cupcake").performClick();
    chat.findViewById(R.id.emojiAnimGridView).findViewById(R.id.stickerShopBtn).performClick();
    StickerShopActivity shop = Robolectric.buildActivity(StickerShopActivity.class,
        shadowOf(chat).getNextStartedActivity()).setup().get();
    ListView list = (ListView) shop.findViewById(R.id.stickerShopListView);
    Background.until(() -> list.getAdapter().getCount() > 0);
    List<String> items = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i) instanceof StickerItemDto) {
        items.add(((StickerItemDto) list.getAdapter().getItem(i)).getCode());
      }
    }
    // containsAll rather than equality, since the shop may list further items beyond these bundled
    // and server packages.
    assertTrue(items.containsAll(Arrays.asList("cupcake", "rabbit", "rageface", "smiles", "dogs")));
    bob.close();
  }

  private static View header(StickerItemActivity activity, int id) throws Exception {
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recyclerView);
    Background.until(() -> recycler.findViewHolderForAdapterPosition(0) != null
        && recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(id).getVisibility() == View.VISIBLE);
    return recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
  }

  @Test
  public void freePackageDownloads() throws Exception {
    // A null product id opens smiles as a free package, whose header offers the download button.
    StickerItemActivity item = Robolectric.buildActivity(StickerItemActivity.class,
        new StickerItemActivity.CreateIntent(RuntimeEnvironment.application, "smiles", null)).setup().get();
    header(item, R.id.stickerItemDownloadBtn).performClick();
    Background.until(() -> NemoManagers.stickerManager.isStickerPackageDownloaded("smiles"));
  }

  // A sticker's preview shows over the package's stickers only on a tap; a touch on the mask closes it
  @Test
  public void stickerPreviewShowsOnATap() throws Exception {
    StickerItemActivity item = Robolectric.buildActivity(StickerItemActivity.class,
        new StickerItemActivity.CreateIntent(RuntimeEnvironment.application, "cupcake", null)).setup().get();
    RecyclerView recycler = (RecyclerView) item.findViewById(R.id.recyclerView);
    View preview = item.findViewById(R.id.stickerPreviewLayout);
    View mask = item.findViewById(R.id.stickerPreviewMask);
    // Position 1 is the first sticker row after the header; its thumbnail must be bound before the
    // tap.
    Background.until(() -> recycler.findViewHolderForAdapterPosition(1) != null
        && recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.stickerThumbnail) != null);
    assertEquals(View.GONE, preview.getVisibility());
    assertEquals(View.GONE, mask.getVisibility());
    recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
    // The tap's effect is posted, so the main looper is idled before checking.
    Background.idleMainLooper();
    assertEquals(View.VISIBLE, preview.getVisibility());
    // The mask covers the whole sticker list, so its height equals the recycler's.
    assertEquals(recycler.getHeight(), mask.getHeight());
    // A single ACTION_DOWN at (1, 1) on the mask must close the preview and hide the mask at once.
    mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals(View.GONE, preview.getVisibility());
    assertEquals(View.GONE, mask.getVisibility());
  }

  @Test
  public void limitedTimeOfferGrantsThePackage() throws Exception {
    StickerItemActivity item = Robolectric.buildActivity(StickerItemActivity.class,
        new StickerItemActivity.CreateIntent(RuntimeEnvironment.application, "cats", "sticker.cats")).setup().get();
    // Taking the offer makes the header show the download button, which header() waits for before
    // clicking.
    header(item, R.id.stickerItemLimitedFreeBtn).performClick();
    header(item, R.id.stickerItemDownloadBtn).performClick();
    Background.until(() -> NemoManagers.stickerManager.isStickerPackageDownloaded("cats"));
  }
}
