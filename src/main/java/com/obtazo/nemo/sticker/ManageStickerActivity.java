/*
 * Screen for reordering sticker categories by drag and switching them on or off, backed by
 * ManageStickerAdapter. On creation it wires a drag-sort controller and a drop listener onto the
 * list. It then fills the adapter from the sticker manager's category order and the saved disabled
 * list, shows or hides a drag-handle tip from preferences, and registers a receiver. The receiver
 * redraws the list when a category thumbnail download completes, and it is unregistered in
 * onDestroy.
 */
package com.obtazo.nemo.sticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.Optional;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class ManageStickerActivity extends BaseActivity {

  private ManageStickerReceiver receiver;
  /**
   * Guards register and unregister so that each happens once per pairing. Android's
   * unregisterReceiver throws for a receiver that is not registered.
   */
  private boolean isBroadcastReceiverRegistered;

  private DragSortListView mDslv;
  private DragSortController mController;
  ManageStickerAdapter adapter;
  private ImageLoader imageLoader;
  private View dragHandleTips;

  /**
   * Drags start only from the view with id dragHandle in each row. Removal is off and sorting is
   * on, so a drop can only reorder rows.
   */
  public DragSortController buildController(DragSortListView dslv) {
    DragSortController controller = new DragSortController(dslv);
    controller.setDragHandleId(R.id.dragHandle);
    controller.setRemoveEnabled(false);
    controller.setSortEnabled(true);
    controller.setBackgroundColor(Color.TRANSPARENT);
    return controller;
  }

  @Override
  protected void onDestroy() {
    unregistBroadcastReceiver();
    super.onDestroy();
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    getSupportActionBar().setTitle(R.string.sticker_edit);
    setContentView(R.layout.activity_manage_sticker);
    imageLoader = ImageLoader.createImageLoader(this);
    mDslv = (DragSortListView) findViewById(R.id.stickerList);
    mController = buildController(mDslv);
    mDslv.setFloatViewManager(mController);
    mDslv.setOnTouchListener(mController);
    mDslv.setDragEnabled(true);
    mDslv.setDropListener(onDrop);
    setListAdapter();
    dragHandleTips = findViewById(R.id.dragHandleTips);
    findViewById(R.id.dragHandleTipsCloseBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dragHandleTips.setVisibility(View.GONE);
        NemoManagers.pref.setShowDragHandleTips(false);
      }
    });
    // The tip shows until the user closes it or completes a reorder; both paths store false in
    // preferences.
    dragHandleTips.setVisibility(NemoManagers.pref.isShowDragHandleTips() ? View.VISIBLE : View.GONE);
    registBroadcastReceiver();
  }

  private void registBroadcastReceiver() {
    if (!isBroadcastReceiverRegistered) {
      receiver = new ManageStickerReceiver();

      isBroadcastReceiverRegistered = true;
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
      registerReceiver(receiver, intentFilter);
    }
  }

  /**
   * Rebuilds the rows in the sticker manager's category order and skips any category with no
   * representative package. A row is marked enabled unless its code is in the saved disabled list.
   * A new adapter replaces any earlier one.
   */
  public void setListAdapter() {
    List<String> sortedCategoryCodes = NemoManagers.stickerManager.listCategoriesByOrder();
    List<String> disabledCategoryCodes = NemoManagers.pref.getDisabledStickerCategories();
    List<ManageStickerAdapter.CategoryItem> categoryItems = new ArrayList<ManageStickerAdapter.CategoryItem>();
    for (String category : sortedCategoryCodes) {
      Optional<StickerPackageDto> stickerPackage = NemoManagers.stickerManager.getRepresentativePackage(category);
      if (stickerPackage.isPresent()) {
        categoryItems.add(new ManageStickerAdapter.CategoryItem(NemoManagers.stickerManager.getCategory(category),
            stickerPackage.get(), !disabledCategoryCodes.contains(category)));
      }
    }
    adapter = new ManageStickerAdapter(this, categoryItems, imageLoader);
    mDslv.setAdapter(adapter);
  }

  private void unregistBroadcastReceiver() {
    if (isBroadcastReceiverRegistered) {
      isBroadcastReceiverRegistered = false;
      unregisterReceiver(receiver);
    }
  }

  private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
    @Override
    public void drop(int from, int to) {
      // When from equals to, the item was dropped where it started, so nothing moves and the tip
      // stays.
      if (from != to) {
        adapter.move(adapter.getItem(from), to);
        dragHandleTips.setVisibility(View.GONE);
        NemoManagers.pref.setShowDragHandleTips(false);
      }
    }
  };

  class ManageStickerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only completed transfers of category thumbnails redraw the list. The redraw makes rows
      // call load again, which can now find the downloaded file.
      if (BroadcastEventMatcher.matchExtraFileTransferEvent(intent, ExtraFileType.STICKER_CATEGORY_THUMBNAIL,
          ExtraFileTransferEvent.COMPLETE)) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
