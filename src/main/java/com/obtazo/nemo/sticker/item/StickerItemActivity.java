/*
 * Shows one sticker item, given by the item code in the launching intent, as a four-column grid
 * with full-width header, footer and loading rows, plus a floating preview of a tapped sticker. On
 * login it loads the item, then its sticker package from the server, and reloads the item after
 * purchase broadcasts. A broadcast receiver, registered in onLoggedInCreate and unregistered in
 * onDestroy, passes download and purchase events to the adapter. A billing helper exists only when
 * the intent has a product id, and it also receives activity results. The share menu item stays
 * hidden until a downloaded, non-empty sample image can be attached.
 */
package com.obtazo.nemo.sticker.item;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.chat.widget.emoji.StickerPreviewInShopLayout;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.sticker.StickerEvent;
import com.obtazo.nemo.sticker.StickerInAppBilling;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class StickerItemActivity extends BaseActivity {

  public static final Logger debugLogger = Logger.getInstance(StickerItemActivity.class);

  /**
   * Intent extra keys. CreateIntent writes them and its static finders read them back, so both
   * sides must use these same constants.
   */
  private static final String ITEM_CODE = "ITEM_CODE";
  private static final String PRODUCT_ID = "PRODUCT_ID";
  private String stickerItemCode;
  private MenuItem shareItem;

  /**
   * Builds the launch intent for this activity. The product id extra is written only when it is
   * non-null, so findProductId returns null for items without one, and onLoggedInCreate then skips
   * creating the BillingFlow.
   */
  public static class CreateIntent extends Intent {

    public static String findItemCode(Intent intent) {
      return intent.getStringExtra(ITEM_CODE);
    }

    public static String findProductId(Intent intent) {
      return intent.getStringExtra(PRODUCT_ID);
    }

    public CreateIntent(Context context, String stickerItemCode, String productId) {
      super(context, StickerItemActivity.class);
      putExtra(ITEM_CODE, stickerItemCode);
      if (productId != null) {
        putExtra(PRODUCT_ID, productId);
      }
    }

    public CreateIntent(Context context, StickerItemDto stickerItemDto) {
      super(context, StickerItemActivity.class);
      putExtra(ITEM_CODE, stickerItemDto.getCode());
      if (stickerItemDto.getProductId() != null) {
        putExtra(PRODUCT_ID, stickerItemDto.getProductId());
      }
    }
  }

  private BillingFlow billingFlow;

  private RecyclerView recyclerView;
  private StickerItemAdapter adapter;

  private ImageLoader imageLoader;

  private StickerItemReceiver receiver;
  /**
   * Tracks registration so that unregisterReceivers can run safely when registerReceivers never
   * ran.
   */
  private boolean isReceiverRegistered;

  private StickerPreviewInShopLayout stickerPreviewLayout;
  private View stickerPreviewMask;

  private void unregisterReceivers() {
    if (isReceiverRegistered) {
      unregisterReceiver(receiver);
      isReceiverRegistered = false;
    }
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_sticker_item);
    getSupportActionBar().setTitle(R.string.sticker_setting_and_download);
    imageLoader = ImageLoader.createImageLoader(this);

    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

    stickerPreviewLayout = (StickerPreviewInShopLayout) findViewById(R.id.stickerPreviewLayout);
    stickerPreviewMask = findViewById(R.id.stickerPreviewMask);
    // Touching the dim mask closes the preview and hides the mask. Returning false leaves the
    // touch unconsumed.
    stickerPreviewMask.setOnTouchListener((v, event) -> {
      stickerPreviewLayout.close();
      stickerPreviewMask.setVisibility(View.GONE);
      return false;
    });

    // A BillingFlow exists only for purchasable items, so the adapter may receive null, and every
    // other use checks for null.
    if (CreateIntent.findProductId(getIntent()) != null) {
      billingFlow = new BillingFlow();
    }

    OnStickerClickListener onStickerClickListener = (stickerPackage, sticker, stickerThumbnailView) -> {
      // The mask is shown first. The first post waits for it to be laid out, and the second waits
      // for the preview to be measured, because the position below needs both measured sizes.
      stickerPreviewMask.setVisibility(View.VISIBLE);
      stickerPreviewMask.post(() -> {
        stickerPreviewLayout.preview(stickerPackage, sticker);
        stickerPreviewLayout.post(() -> {
          float screenWidth = NemoUIs.getScreenWidth(StickerItemActivity.this);
          // Centres the preview on a thumbnail taken as a quarter of the screen wide, clamped
          // between 0 and the mask's right edge. Example: screen 1080, preview 600, thumbnail x
          // 810, mask x 0 and width 1080 gives 810 - (600 - 270) / 2 = 645, and min(480, 645) =
          // 480. The y line below applies the same rule vertically.
          float x = Math.min(ViewHelper.getX(stickerPreviewMask) + stickerPreviewMask.getMeasuredWidth() - stickerPreviewLayout.getMeasuredWidth(), Math.max(0, ViewHelper.getX(stickerThumbnailView) - (stickerPreviewLayout.getMeasuredWidth() - screenWidth / 4f) / 2));
          float y = Math.min(ViewHelper.getY(stickerPreviewMask) + stickerPreviewMask.getMeasuredHeight() - stickerPreviewLayout.getMeasuredHeight(), Math.max(0, ViewHelper.getY(stickerThumbnailView) - (stickerPreviewLayout.getMeasuredHeight() - screenWidth / 4f) / 2));
          ViewHelper.setX(stickerPreviewLayout, x);
          ViewHelper.setY(stickerPreviewLayout, y);
        });
      });
    };

    adapter = new StickerItemAdapter(imageLoader, billingFlow, onStickerClickListener);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int padding = getResources().getDimensionPixelSize(R.dimen.pp_padding_small);
        // Half padding on each side adds up to a full padding gap between neighbouring columns.
        // Only adapter position 0 gets top padding, so the list does not start flush against the
        // top.
        outRect.left = padding / 2;
        outRect.right = padding / 2;
        outRect.bottom = padding;
        if (parent.getChildPosition(view) == 0) {
          outRect.top = padding;
        }
      }
    });

    GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Header, footer and loading rows span all 4 columns. Every other row takes one cell.
        return adapter.isHeader(position) ? layoutManager.getSpanCount() : adapter.isFooter(position) ? layoutManager.getSpanCount() : adapter.isLoading(position) ? layoutManager.getSpanCount() : 1;
      }
    });
    recyclerView.setLayoutManager(layoutManager);

    // The receiver is registered before the first load, so download or purchase broadcasts that
    // arrive during loading are not missed.
    registerReceivers();

    stickerItemCode = CreateIntent.findItemCode(getIntent());
    loadStickerItem();
  }

  private void registerReceivers() {
    // The flag is set before registerReceiver is called, so onDestroy will try to unregister even
    // if this registration fails.
    isReceiverRegistered = true;
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
    filter.addAction("com.obtazo.nemo.sticker.StickerEvent");
    receiver = new StickerItemReceiver();
    registerReceiver(receiver, filter);
  }

  @Override
  protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
    debugLogger.debug("onLoggedInActivityResult(" + requestCode + "," + resultCode + "," + data);
    if (billingFlow != null) {
      // Purchase results come back as activity results. Without a BillingFlow they are only
      // logged.
      billingFlow.handleActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onLoggedInResume() {
    // Refreshes the header on every resume, for example after returning from the purchase screen.
    adapter.notifyHeaderChange();
  }

  private void loadStickerItem() {
    // A null item closes the activity. An error offers retry, which calls this method again, or
    // skip, which finishes. On success the header and share menu are refreshed before the package
    // is fetched.
    addToSession(NemoManagers.stickerDaemon.findStickerItemByItemCode(stickerItemCode)).consume(o -> {
      StickerItemDto item = o;
      if (item == null) {
        finish();
      } else {
        adapter.refreshStickerItem(item);
        updateShareItemMenu();
        tryLoadStickers(item);
      }
    }).consumeError(Exception.class, e -> {
      showItemErrorDialog();
    });
  }

  private void tryLoadStickers(StickerItemDto item) {
    // Runs only after the item itself has loaded. No error handler is attached here.
    addToSession(NemoManagers.stickerDaemon.findStickerPackageFromServer(item.getCode()))
            .consume(adapter::refreshStickers);
  }

  private void showItemErrorDialog() {
    CustomAlertDialogBuilder.create(this)
            .setTitle(R.string.alert_dialog_error_title)
            .setMessage(R.string.network_error_exception)
            .setPositiveButton(R.string.recovery_retry, (dialog, which) -> {
              loadStickerItem();
            })
            .setNegativeButton(R.string.recovery_skip, (dialog, which) -> {
              finish();
            }).show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceivers();
    if (billingFlow != null) {
      billingFlow.destroy();
      billingFlow = null;
    }
  }

  @Override
  public boolean onLoggedInCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_sticker_item, menu);
    shareItem = menu.findItem(R.id.shareItem);
    shareItem.setVisible(false);
    // The share item starts hidden on every menu creation. It becomes visible only once the item
    // is loaded and a share provider can be built from one of its sample files.
    if (adapter.findStickerItem() != null) {
      ShareActionProvider provider = tryCreateShareItemProvider(adapter.findStickerItem());
      if (provider != null) {
        MenuItemCompat.setActionProvider(shareItem, provider);
        shareItem.setVisible(true);
      }
    }
    return true;
  }

  private ShareActionProvider tryCreateShareItemProvider(StickerItemDto itemDto) {
    // Returns a provider for the first sample path whose file exists with a length above 0, or
    // null when none does. The share intent sends that file's Uri as an image stream.
    ShareActionProvider provider = new ShareActionProvider(this);
    provider.setShareHistoryFileName("cubie_share_history.xml");
    List<String> paths = itemDto.getSampleImagePaths();
    for (String path : paths) {
      File file = NemoManagers.nemoFileService.getExternalKeyPathFile(path);
      if (Files.exists(file) && file.length() > 0) {
        Uri phototUri = Uri.fromFile(file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setData(phototUri);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, phototUri);
        provider.setShareIntent(shareIntent);
        return provider;
      }
    }
    return null;
  }

  private void updateShareItemMenu() {
    // The menu is rebuilt only while the share item exists and is still hidden. Once it is
    // visible, further sample downloads do not invalidate the menu again.
    if (shareItem != null && !shareItem.isVisible()) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Wraps StickerInAppBilling, built on the application context, and passes its futures through
   * addToSession. The activity must call destroy, which onDestroy does.
   */
  class BillingFlow {

    private StickerInAppBilling stickerInAppBilling;
    private Method mStartIntentSender;

    private BillingFlow() {
      initCompatibilityLayer();
      stickerInAppBilling = new com.obtazo.nemo.sticker.StickerInAppBilling(getApplicationContext());
    }

    private void destroy() {
      stickerInAppBilling.destroy();
    }

    IFuture<Boolean> checkInAppBillingSupport() {
      return addToSession(stickerInAppBilling.checkInAppBillingSupport());
    }

    IFuture<Void> launchPurchaseFlow(StickerItemDto stickerItem) {
      return addToSession(stickerInAppBilling.launchPurchaseFlow(StickerItemActivity.this, stickerItem));
    }

    void tryRecoverPurchase(StickerItemDto itemDto) {
      stickerInAppBilling.tryRecoverPurchasedStickerItem(itemDto);
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
      debugLogger.debug("onLoggedInActivityResult(" + requestCode + "," + resultCode + "," + data);
      stickerInAppBilling.handleActivityResult(requestCode, resultCode, data);
    }

    // looks up the activity's startIntentSender reflectively; null when it cannot be accessed
    private void initCompatibilityLayer() {
      try {
        mStartIntentSender = StickerItemActivity.this.getClass().getMethod("startIntentSender", IntentSender.class, Intent.class, int.class, int.class, int.class);
      } catch (SecurityException e) {
        mStartIntentSender = null;
      } catch (NoSuchMethodException e) {
        mStartIntentSender = null;
      }
    }

  }

  class StickerItemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // These action strings must match the ones added to the filter in registerReceivers.
      if ("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT".equals(intent.getAction())) {
        ExtraFileTransferEvent event = (ExtraFileTransferEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        String extraFileType = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE");
        if (ExtraFileType.STICKER_ITEM_SAMPLE.name().equals(extraFileType)) {
          // Sample downloads matter only when complete. The adapter reports whether the code
          // matched, and only then can the share item appear.
          if (ExtraFileTransferEvent.COMPLETE.equals(event)) {
            String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
            String path = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_PATH");
            boolean downloaded = adapter.onStickerItemSampleDownloaded(code, path);
            if (downloaded) {
              updateShareItemMenu();
            }
          }
        } else if (ExtraFileType.STICKER_ITEM_THUMBNAIL.name().equals(extraFileType)) {
          // Thumbnail events reach the adapter whatever their transfer state, because no COMPLETE
          // check is made here.
          String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
          adapter.onStickerThumbnailDownloaded(code);
        }
      } else if ("com.obtazo.nemo.sticker.StickerEvent".equals(intent.getAction())) {
        StickerEvent event = (StickerEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
        // This event is handled before the product check below, so it works even when the
        // broadcast carries no products.
        if (StickerEvent.PACKAGE_DOWNLOADING_STATE_CHANGED.equals(event)) {
          String packageCode = intent.getStringExtra("com.obtazo.nemo.sticker.KEY_PACKAGE");
          adapter.onPackageDownloadingStateChanged(packageCode);
        }
        String[] purchasedProducts = intent.getStringArrayExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS");
        // Every purchase event below needs at least one product code. Broadcasts with a missing or
        // empty array stop here.
        if (purchasedProducts == null || purchasedProducts.length <= 0) {
          return;
        }
        if (StickerEvent.PURCHASE_RPC_SUCCESS.equals(event)) {
          // After a successful purchase the adapter is updated first, and then the item is
          // reloaded from the daemon so the header reflects ownership. A limited-time offer
          // success only reloads.
          adapter.onPurchaseRpcSuccess(purchasedProducts);
          loadStickerItem();
        } else if (StickerEvent.LIMITED_TIME_OFFER_SUCCESS.equals(event)) {
          loadStickerItem();
        } else if (StickerEvent.PURCHASE_RPC_FAILED_AFTER_RETRIES.equals(event)) {
          // failed purchases leave the adapter unchanged
        } else if (StickerEvent.PURCHASE_CANCELED.equals(event)) {
          adapter.onUpdatePurchaseCanceled(purchasedProducts);
        } else if (StickerEvent.PURCHASE_RPC_STARTED.equals(event)) {
          adapter.onPurchaseRpcStarted(purchasedProducts);
        }
      }
    }

  }

  /**
   * Called by the adapter with the tapped thumbnail view, which onLoggedInCreate uses to position
   * the preview.
   */
  public interface OnStickerClickListener {
    void onStickerClick(StickerPackageDto pack, StickerDto sticker, View view);
  }

}
