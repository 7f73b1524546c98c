/*
 * Asks the sticker manager to finish pending Adways campaigns, then sends one analytics event per
 * returned record with that record's campaign and product ids.
 */
package com.obtazo.nemo.background;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.sticker.model.AdwaysCampaignRecord;

import java.util.List;

public class FinishAdwaysCampaignTask implements BackgroundRunnable {

	private static final long serialVersionUID = -6160567677323717091L;

	@Override
	public void runInBackground(Context context) {
		// Any exception ends the loop silently: events already sent stay sent and the remaining
		// records are skipped.
		try{
			List<AdwaysCampaignRecord> successRecords = NemoManagers.stickerManager.tryFinishAdwaysCampaign();
			for(AdwaysCampaignRecord record : successRecords){
				AnalyticsServices.getInstance().finishAdwaysCampaign(record.getCampaignId(), record.getProductId());
			}
		}catch(Exception e){
			// do nothing, just discard it
		}
	}

}
