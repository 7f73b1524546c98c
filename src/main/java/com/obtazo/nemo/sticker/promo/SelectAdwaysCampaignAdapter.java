/*
 * Supplies one row for each campaign, showing its name and a 52x52 icon loaded through the shared
 * ImageLoader. Rows reuse recycled views through a ViewHolder stored in each view's tag. update
 * swaps in a new list and asks the list to redraw.
 */
package com.obtazo.nemo.sticker.promo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.ads.AdwaysCampaignDto;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.util.urlimage.UrlLoadableImage;

import java.util.List;

public class SelectAdwaysCampaignAdapter extends BaseAdapter{

	class ViewHolder {
		TextView campaignTitleTextView;
		ImageView campaignThumbnail;
	}
    private final ImageLoader imageLoader;		
	private List<AdwaysCampaignDto> adwaysCampaignDtos;

	public SelectAdwaysCampaignAdapter(List<AdwaysCampaignDto> campaigns, ImageLoader imageLoader) {
		this.adwaysCampaignDtos = campaigns;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return adwaysCampaignDtos.size();
	}

	@Override
	public AdwaysCampaignDto getItem(int position) {
		return adwaysCampaignDtos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; its holder is cached in the
		// tag so reused rows skip findViewById.
		if (convertView == null) {
		    convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_adways_campaign, null);

			holder = new ViewHolder();
			holder.campaignTitleTextView = (TextView) convertView.findViewById(R.id.campaignItemTitle);
		    holder.campaignThumbnail = (ImageView) convertView.findViewById(R.id.campaignThumbnail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AdwaysCampaignDto campaign = getItem(position);
		holder.campaignTitleTextView.setText(campaign.getName());

		// Runs on every bind, including recycled rows, so a reused ImageView is given this
		// campaign's icon.
		imageLoader.loadImage(holder.campaignThumbnail, UrlLoadableImage.createFixedSize(campaign.getIcon(), UrlFileType.AD_ITEM, 52, 52));

		return convertView;
	}
	
    public void update(List<AdwaysCampaignDto> campaigns) {
		// Stores the given list itself rather than a copy, then redraws.
		this.adwaysCampaignDtos = campaigns;
	    notifyDataSetChanged();
    }

}
