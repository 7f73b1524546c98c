/*
 * Wraps another RecyclerView adapter and inserts campaign rows directly after its first two items,
 * translating every position before it reaches the base adapter. Campaign rows are created, bound
 * and counted here, and all other rows are delegated to the base adapter with a shifted index. Any
 * change in the base adapter triggers a full refresh of this one. Tapping a campaign opens its URL
 * with an ACTION_VIEW intent.
 */
package com.obtazo.nemo.forum;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;
import com.obtazo.nemo.model.forum.campaign.ForumCampaignDto;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class InjectCampaignArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Tells campaign rows apart in onCreateViewHolder; the base adapter must never use this view
	 * type.
	 */
	public static final int CAMPAIGN_VIEW_TYPE = Integer.MAX_VALUE * -1;

	private static final int INSERT_AT_INDEX = 2;

	/**
	 * Shown in insertion order; changed only through reset and addCampaigns.
	 */
	private final List<ForumCampaignDto> campaigns = new ArrayList<>();
	private RecyclerView.Adapter baseAdapter;

	public InjectCampaignArticleAdapter(RecyclerView.Adapter adapter) {
		super();
		this.baseAdapter = adapter;

		// Every base change, including range events, becomes a full refresh because base positions
		// no longer line up with this adapter's shifted positions.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				notifyDataSetChanged();
			}
		});

	}

	// Campaigns are shown right after the first INSERT_AT_INDEX base items.
	private boolean isCampaign(int position) {
		return position >= INSERT_AT_INDEX && position < campaigns.size() + INSERT_AT_INDEX;
	}

	/**
	 * Worked example with two campaigns: positions 0 and 1 map to base 0 and 1, positions 2 and 3
	 * map to campaigns 0 and 1, and position 4 maps to base 4 - 2 = 2.
	 */
	private int positionToIndex(int position) {
		if (position >= INSERT_AT_INDEX) {
			if (position < campaigns.size() + INSERT_AT_INDEX) {
				return position - INSERT_AT_INDEX;
			}
			return position - campaigns.size();
		}
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (isCampaign(position)) {
			return CAMPAIGN_VIEW_TYPE;
		} else {
			return baseAdapter.getItemViewType(positionToIndex(position));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Campaign holders are built here; every other view type is created by the base adapter.
		if (viewType == CAMPAIGN_VIEW_TYPE) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sponsored_story, parent, false);
			return new SponsoredStoryViewHolder(view);
		} else {
			return baseAdapter.onCreateViewHolder(parent, viewType);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (isCampaign(position)) {
			// A campaign position always reports CAMPAIGN_VIEW_TYPE, so its holder was created as
			// a SponsoredStoryViewHolder.
			bindCampaign((InjectCampaignArticleAdapter.SponsoredStoryViewHolder) viewHolder, campaigns.get(positionToIndex(position)));
		} else {
			baseAdapter.onBindViewHolder(viewHolder, positionToIndex(position));
		}
	}

	private void bindCampaign(SponsoredStoryViewHolder viewHolder, final ForumCampaignDto campaign) {
		viewHolder.articleTitleTextView.setText(campaign.getContent());
		viewHolder.articlePictureImageView.setImageUrl(campaign.getImageUrl(), NemoManagers.imageLoader);
		viewHolder.itemView.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The campaign URL is parsed as-is and handed to whichever activity handles
			// ACTION_VIEW for it.
			intent.setData(Uri.parse(campaign.getUrl()));
			v.getContext().startActivity(intent);
		});
	}

	@Override
	public int getItemCount() {
		// Campaigns appear only once the base adapter has at least two items; a base of 1 item
		// with 3 campaigns counts 1, while a base of 5 with 2 campaigns counts 7.
		return baseAdapter.getItemCount() < INSERT_AT_INDEX ? baseAdapter.getItemCount() : baseAdapter.getItemCount() + campaigns.size();
	}

	public static class SponsoredStoryViewHolder extends RecyclerView.ViewHolder {
		final DebugNetworkImageView articlePictureImageView;
		final CircleNetworkImageView creatorIconImageView;
		final TextView articleTitleTextView;
		final TextView extraTextView;

		public SponsoredStoryViewHolder(View itemView) {
			super(itemView);
			articlePictureImageView = (DebugNetworkImageView) itemView.findViewById(R.id.articlePictureImageView);
			articlePictureImageView.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
			creatorIconImageView = (CircleNetworkImageView) itemView.findViewById(R.id.creatorIconImageView);
			articleTitleTextView = (TextView) itemView.findViewById(R.id.articleTitleTextView);
			articleTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
			extraTextView = (TextView) itemView.findViewById(R.id.extraTextView);
			extraTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 4);
		}
	}

	/**
	 * Clears the campaigns and refreshes, so the list shows only base items again.
	 */
	public void reset() {
		campaigns.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends to any campaigns already held without removing duplicates, then refreshes everything
	 * because the positions of all later rows shift.
	 */
	public void addCampaigns(List<ForumCampaignDto> campaigns) {
		this.campaigns.addAll(campaigns);
		notifyDataSetChanged();
	}
}
