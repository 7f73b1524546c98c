/*
 * Shows a list of campaign stickers under a fixed header row, and opens
 * SelectAdwaysCampaignActivity for the sticker the user taps. onLoggedInCreate builds the list
 * with an empty adapter. An RpcAsyncTask then fetches the campaign stickers for the current uid in
 * the background and hands them to the adapter, or shows a toast when there are none. While the
 * activity is started, a broadcast receiver redraws the list each time a sticker thumbnail
 * transfer completes. CreateIntent builds an intent that targets this activity and carries a list
 * of sticker codes.
 */
package com.obtazo.nemo.sticker.promo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectPromotionStickerActivity extends BaseActivity {

    private SelectPromotionStickerAdapter promotionStickerAdapter;

    /**
     * notifyDataSetChanged makes every visible row run getView again, which reissues its thumbnail
     * load so a newly finished thumbnail can appear; it dereferences the adapter assigned in
     * onLoggedInCreate.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastEventMatcher.matchExtraFileTransferEvent(intent, ExtraFileType.STICKER_ITEM_THUMBNAIL, ExtraFileTransferEvent.COMPLETE)) {
                promotionStickerAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Keeps the receiver registered at most once across repeated starts, and makes onStop
     * unregister only a receiver that was registered; unregistering one that is not registered
     * throws IllegalArgumentException.
     */
    private boolean isRegistered = false;

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.adways_select_sticker_title);
        setContentView(R.layout.activity_select_promotion_sticker);
        final ListView promotionStickerListView = (ListView) findViewById(R.id.promoStickersListView);
        // Starts from an empty fixed-size list; update later replaces the whole list instead of
        // adding to this one.
        promotionStickerAdapter = new SelectPromotionStickerAdapter(this, Arrays.asList(new StickerItemDto[0]), ImageLoader.createImageLoader(this));
        View headerView = LayoutInflater.from(this).inflate(R.layout.item_adways_promotion_header, null);
        ((TextView) headerView.findViewById(R.id.promotionTextView)).setText(R.string.adways_select_sticker);
        // The header is added before setAdapter, so the ListView wraps the adapter and positions
        // shift by one: position 0 is the header and position 1 is the adapter's item 0.
        promotionStickerListView.addHeaderView(headerView);
        promotionStickerListView.setAdapter(promotionStickerAdapter);

        promotionStickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // -2 is the view type of the header row
                if(parent.getAdapter().getItemViewType(position) != -2) {
                    // parent.getAdapter() is the wrapping adapter, so getItem takes the list
                    // position directly and accounts for the header; tapping position 1 yields the
                    // first sticker.
                    StickerItemDto item = (StickerItemDto) parent.getAdapter().getItem(position);
                    AnalyticsServices.getInstance().clickAdwaysCampaignSticker(item.getProductId());
                    Intent intent = new SelectAdwaysCampaignActivity.CreateIntent(SelectPromotionStickerActivity.this, item);
                    startActivity(intent);
                }
            }
        });

        // Dialog 4 is shown before the fetch and removed in postExecute once it finishes;
        // postExecuteSuccess receives the fetched list.
        new RpcAsyncTask<Void, Void, List<StickerItemDto>>(this) {

            @Override
            protected List<StickerItemDto> doInBackground(Void... params) throws AsyncException, DomainException {
                return NemoManagers.stickerManager.listCampaignStickerCodes(SelectPromotionStickerActivity.this, NemoManagers.pref.getUid());
            }

            @Override
            protected void onPreExecute() {
                showDialog(4);
            }

            @Override
            protected void postExecute() {
                removeDialog(4);
            }

            @Override
            protected void postExecuteSuccess(List<StickerItemDto> result) {
                if (result.isEmpty()) {
                    NemoUIs.showToast(SelectPromotionStickerActivity.this, R.string.adways_no_campaign);
                } else {
                    promotionStickerAdapter.update(result);
                }
            }
        }.execute();
    }

    @Override
    protected void onLoggedInStart() {
        super.onLoggedInStart();
        if (!isRegistered) {
            isRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        if (isRegistered) {
            unregisterReceiver(receiver);
            isRegistered = false;
        }
        super.onStop();
    }

    /**
     * Builds an intent aimed at the enclosing class, this activity, with the sticker codes stored
     * under the stickerCodes extra; getStickerCodes reads the same key back and returns null when
     * the extra is absent.
     */
    public static class CreateIntent extends Intent {

        public static List<String> getStickerCodes(Intent intent) {
            return intent.getStringArrayListExtra(PARAM_STICKER_CODES);
        }

        private static final String PARAM_STICKER_CODES = "stickerCodes";

        public CreateIntent(Context context, ArrayList<String> stickerCodes) {
            super(context, CreateIntent.class.getEnclosingClass());
            putStringArrayListExtra(PARAM_STICKER_CODES, stickerCodes);

        }

    }
}
