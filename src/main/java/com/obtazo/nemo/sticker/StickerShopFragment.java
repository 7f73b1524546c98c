/*
 * Shows the shop's tabs and items as one ListView in which each tab's title row is followed by its
 * item rows, built by ShopAdapter.reset when loadShop completes off the main thread. The progress
 * bar is shown while loading and hidden when the load completes. An error shows a toast instead.
 * Item taps and an optional sticker code from the arguments both go through openItem, which
 * chooses between the host's callback and StickerItemActivity.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.future.Futures;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentCallback;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.model.sticker.StickerShopDto;
import com.obtazo.nemo.sticker.item.StickerItemActivity;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker shop: each tab of the shop with its items. A free or owned item opens through the
 * activity's callback, a paid one opens its item screen with its product id for billing. An
 * argument sticker code opens the item holding that sticker once.
 */
public class StickerShopFragment extends BaseFragment {

  /**
   * The host activity has to implement this, because openItem casts getActivity() to it.
   */
  public interface StickerShopCallback extends BaseFragmentCallback {
    void goToFreeItem(StickerItemDto item);
  }

  private static final int ITEMS_PER_TAB = 30;

  /**
   * What the item costs the user: owned, free, offered for a limited time, paid or not for sale.
   */
  public static void displayItemPrice(Context context, StickerItemDto item, TextView priceView) {
    // The order of checks decides the label: an item that is both owned and free reads as owned.
    // One with none of the flags reads as not for sale.
    int text;
    if (item.isOwned()) {
      text = R.string.sticker_package_owned;
    } else if (item.isCanFree()) {
      text = R.string.sticker_price_free;
    } else if (item.isCanLimitedTimeOffer()) {
      text = R.string.sticker_package_limited_time_offer;
    } else if (item.isCanBuy()) {
      text = R.string.sticker_price_paid;
    } else {
      text = R.string.sticker_not_for_sale;
    }
    priceView.setText(context.getString(text));
  }

  private ShopAdapter adapter;
  private View progressBar;

  /**
   * openItem relies on the host implementing this interface for its cast.
   */
  @Override
  protected Class<? extends BaseFragmentCallback> getMustImplementedCallback() {
    return StickerShopCallback.class;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_sticker_shop, container, false);
    progressBar = view.findViewById(R.id.stickerShopProgressBar);
    ListView listView = (ListView) view.findViewById(R.id.stickerShopListView);
    // The adapter exists before loadShop starts, since the load's result is written into it.
    adapter = new ShopAdapter(getImageLoader());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener((parent, itemView, position, id) -> {
      // Tab title rows are disabled and are not StickerItemDto, so only item rows reach openItem.
      Object row = adapter.getItem(position);
      if (row instanceof StickerItemDto) {
        openItem((StickerItemDto) row);
      }
    });
    loadShop();
    String stickerCode = StickerShopActivity.resolveGotoItemByStickerCode(getArguments());
    // The savedInstanceState check keeps a recreated fragment from opening the item a second time.
    if (savedInstanceState == null && stickerCode != null) {
      addToSession(NemoManagers.stickerManager.findStickerItemByStickerCode(NemoManagers.pref.getUid(), stickerCode))
          .consume(item -> {
            // The lookup gives null when no item holds the code, and then nothing is opened.
            if (item != null) {
              openItem(item);
            }
          });
    }
    return view;
  }

  private void loadShop() {
    progressBar.setVisibility(View.VISIBLE);
    // getStickerShop gives null without a sticker root, so one is fetched first when none is loaded.
    addToSession(Futures.async(() -> {
      if (!NemoManagers.stickerManager.isReady()) {
        NemoManagers.stickerManager.updateStickerRoot(getActivity(), NemoManagers.pref.getUid());
      }
      // The uid comes from the preferences both here and above, so the fetch and the read use the
      // same user.
      return NemoManagers.stickerManager.getStickerShop(getActivity(), NemoManagers.pref.getUid(), ITEMS_PER_TAB);
    }))
        .consume(shop -> adapter.reset(shop))
        .consumeError(Exception.class, e -> NemoUIs.showToast(getActivity(), R.string.error_please_try_later))
        .whenComplete(() -> progressBar.setVisibility(View.GONE));
  }

  private void openItem(StickerItemDto item) {
    // The split differs from displayItemPrice: limited-time, paid and not-for-sale items all open
    // StickerItemActivity.
    if (item.isCanFree() || item.isOwned()) {
      ((StickerShopCallback) getActivity()).goToFreeItem(item);
    } else {
      startActivity(new StickerItemActivity.CreateIntent(getActivity(), item));
    }
  }

  /**
   * Rows of the shop: a tab's title followed by its items.
   */
  private static final class ShopAdapter extends BaseAdapter {

    private static final int TYPE_TAB = 0;
    private static final int TYPE_ITEM = 1;

    private final ImageLoader imageLoader;
    private final List<Object> rows = new ArrayList<Object>();

    ShopAdapter(ImageLoader imageLoader) {
      this.imageLoader = imageLoader;
    }

    /**
     * The rows are rebuilt from scratch. For example, tabs with 3 and 2 items give 7 rows, with
     * titles at positions 0 and 4.
     */
    void reset(StickerShopDto shop) {
      rows.clear();
      for (StickerShopDto.Tab tab : shop.getTabs()) {
        rows.add(tab);
        rows.addAll(tab.getItems());
      }
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return rows.size();
    }

    @Override
    public Object getItem(int position) {
      return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getViewTypeCount() {
      // Two view types let the ListView recycle a convertView only between rows of the same type.
      // That is why getView reuses convertView without checking which layout it holds.
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      return rows.get(position) instanceof StickerItemDto ? TYPE_ITEM : TYPE_TAB;
    }

    @Override
    public boolean isEnabled(int position) {
      // Only item rows can be clicked or selected, so tab titles act as section headers.
      return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Context context = parent.getContext();
      Object row = rows.get(position);
      if (!(row instanceof StickerItemDto)) {
        View view = convertView != null ? convertView
            : LayoutInflater.from(context).inflate(R.layout.item_sticker_shop_tab, parent, false);
        ((TextView) view.findViewById(R.id.stickerShopTabTitle)).setText(((StickerShopDto.Tab) row).getTitle());
        return view;
      }
      StickerItemDto item = (StickerItemDto) row;
      View view = convertView != null ? convertView
          : LayoutInflater.from(context).inflate(R.layout.item_sticker_shop, parent, false);
      ((TextView) view.findViewById(R.id.stickerItemTitle)).setText(item.getTitle());
      displayItemPrice(context, item, (TextView) view.findViewById(R.id.stickerItemPrice));
      // The pixel size is truncated by the cast and used for both sides, so the thumbnail is
      // square.
      int size = (int) (StickerItemThumbnail.DEFAULT_WIDTH_IN_DP * NemoUIs.getDensity(context));
      imageLoader.loadImage((ImageView) view.findViewById(R.id.stickerItemThumbnail), new StickerItemThumbnail(item, size, size));
      return view;
    }
  }
}
