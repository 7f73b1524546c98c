/*
 * The sticker item arrives in the intent built by CreateIntent, and the campaign list is fetched
 * by an RPC after the screen is built. While the activity is visible without a pending exit, a
 * receiver redraws the list whenever an ad image download completes. After a campaign is opened,
 * needFinishOnResume makes the next resume start HomeActivity with CLEAR_TOP instead of
 * registering that receiver.
 */
package com.obtazo.nemo.sticker.promo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.ads.AdwaysCampaignDto;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.sticker.model.AdwaysCampaignRecord;
import com.obtazo.nemo.util.BroadcastEventMatcher;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.urlimage.UrlFileType;

import java.util.Arrays;
import java.util.List;

/**
 * Lists campaigns for one sticker item. Tapping a campaign records the choice and opens its
 * location, and the next resume returns to HomeActivity.
 */
public class SelectAdwaysCampaignActivity extends BaseActivity {

	/**
	 * Tracks registration so register and unregister stay paired: repeated resumes do not register
	 * twice, and a pause never unregisters a receiver that is not registered.
	 */
	private boolean isBroadcastReceiverRegistered;
	private CampaignDownloadFileReceiver receiver;
	private SelectAdwaysCampaignAdapter campaignAdapter;
	boolean needFinishOnResume = false;

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.adways_select_campaign_title);

		setContentView(R.layout.activity_select_adways_campaign);

		// Reads the sticker item that CreateIntent stored under its extra key.
		final StickerItemDto stickerItemDto = CreateIntent.getAdwaysCampaignRecord(getIntent());

		final ListView campaignListView = (ListView) findViewById(R.id.campaignListView);
		// Starts with an empty list, so only the header shows until the RPC result arrives.
		campaignAdapter = new SelectAdwaysCampaignAdapter(Arrays.<AdwaysCampaignDto>asList(), ImageLoader.createImageLoader(this));
		
		View promotionHeader = LayoutInflater.from(this).inflate(R.layout.item_adways_promotion_header, null);
		((TextView)promotionHeader.findViewById(R.id.promotionTextView)).setText(R.string.adways_select_campaign);
		
		// The header takes list position 0, so campaign rows start at position 1.
		campaignListView.addHeaderView(promotionHeader);
		
		campaignListView.setAdapter(campaignAdapter);
		campaignListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header clicks are skipped by asking the list's own adapter, which reports the
				// header's view type. For example, position 0 is ignored and position 1 yields the
				// first campaign.
				if (parent.getAdapter().getItemViewType(position) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
					AdwaysCampaignDto campaignDto = (AdwaysCampaignDto) parent.getItemAtPosition(position);
					// Saves which campaign was chosen for which sticker, with the click time in
					// milliseconds.
					AdwaysCampaignRecord record = new AdwaysCampaignRecord(campaignDto.getId(), stickerItemDto.getProductId(), stickerItemDto.getTitle(), stickerItemDto.getCode(),
							stickerItemDto.getThumbnailPath(), System.currentTimeMillis());
					NemoManagers.pref.addAdwaysCampaignRecord(record);
					AnalyticsServices.getInstance().clickAdwaysCampaignApp(campaignDto.getId());
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaignDto.getLocation()));
					startActivity(intent);
					
					// Set after the campaign's location has been opened, so returning to this
					// screen leads back to HomeActivity.
					needFinishOnResume = true;
				}
			}
		});

		new RpcAsyncTask<Void, Void, List<AdwaysCampaignDto>>(this) {

			@Override
			protected List<AdwaysCampaignDto> doInBackground(Void... params) throws AsyncException, DomainException {
				return NemoManagers.stickerManager.listAdwaysCampaigns(SelectAdwaysCampaignActivity.this, NemoManagers.pref.getUid(), stickerItemDto.getProductId());
			}

			@Override
			protected void onPreExecute() {
				// Dialog id 4 is shown here and removed by the same id in postExecute.
				showDialog(4);
			}

			@Override
			protected void postExecute() {
				removeDialog(4);
			}

			@Override
			protected void postExecuteSuccess(List<AdwaysCampaignDto> optionalObject) {
				// An empty result only shows a toast, and the adapter stays empty.
				if (optionalObject.isEmpty()) {
					NemoUIs.showToast(SelectAdwaysCampaignActivity.this, R.string.adways_no_campaign);
				} else {
					campaignAdapter.update(optionalObject);
				}
			}

		}.execute();
	}

	public static class CreateIntent extends Intent {

		public CreateIntent(Context context, StickerItemDto stickerItemDto) {
			// The enclosing class is SelectAdwaysCampaignActivity, so the intent opens this
			// activity.
			super(context, CreateIntent.class.getEnclosingClass());
			putExtra("stickerItemDto", stickerItemDto);
		}

		public static StickerItemDto getAdwaysCampaignRecord(Intent intent) {
			return (StickerItemDto) intent.getSerializableExtra("stickerItemDto");
		}
	}

	@Override
	protected void onLoggedInResume() {
		super.onLoggedInResume();
		// Once a campaign has been opened, the receiver is not registered again, because the
		// activity is leaving.
		if (needFinishOnResume) {
			Intent intent = new Intent(this, com.obtazo.nemo.HomeActivity.class);
	        // CLEAR_TOP finishes the activities above an existing HomeActivity in the task,
	        // including this one.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
		} else {
			registBroadcastReceiver();
		}
	}

	@Override
	protected void onPause() {
		// Unregistering in onPause pairs with the registration in onLoggedInResume.
		unregistBroadcastReceiver();
		super.onPause();
	}
	private void	registBroadcastReceiver() {
		if (! isBroadcastReceiverRegistered) {
			// A new receiver instance is made for each registration, and it is the one later
			// passed to unregisterReceiver.
			receiver = new CampaignDownloadFileReceiver();
			isBroadcastReceiverRegistered = true;
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
			registerReceiver(receiver, intentfilter);
		} 
	}

	private void	unregistBroadcastReceiver() {
		if (isBroadcastReceiverRegistered) {
			isBroadcastReceiverRegistered = false;
			unregisterReceiver(receiver);
		} 
	}

	private class CampaignDownloadFileReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only completed transfers of AD_ITEM files trigger a redraw, so downloaded campaign
			// thumbnails appear.
			if (BroadcastEventMatcher.matchUrlFileTransferCompleteEvent(intent, UrlFileType.AD_ITEM)) {
				campaignAdapter.notifyDataSetChanged();
			}
		}
	}

}
