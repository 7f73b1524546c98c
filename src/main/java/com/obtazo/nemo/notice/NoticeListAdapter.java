/*
 * Binds notices to RecyclerView rows. An optional header view can sit at position 0 and shift
 * every notice index down by one. Each notice picks a view type by its class. Friend notices load
 * the friend's icon into the circle image. Sticker notices fill a row of ten preallocated
 * thumbnail views. Every other notice keeps the default icon. Clicking a row opens the notice
 * stored in the row's tag, marks it read and saves it through the notice manager.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.util.urlimage.UrlLoadableImage;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private View header;
	private final LayoutInflater mInflater;
	/**
	 * Held by reference, so reset changes the caller's list as well.
	 */
	private final List<BaseNotice> noticeList;

	public final static int NOTICE_STICKER_THUMBNAIL_WIDTH_IN_DP = 52;

	private final ImageLoader imageLoader;

	/**
	 * Caches one fixed-size UrlLoadableImage per thumbnail URL, so rebinding a row reuses the same
	 * object.
	 */
	private final Map<String, UrlLoadableImage> loadableImageMap = new HashMap<String, UrlLoadableImage>();

	private final Context context;

	public NoticeListAdapter(Context context, ImageLoader imageLoader, List<BaseNotice> noticeList) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.mInflater = LayoutInflater.from(context);
		this.noticeList = noticeList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		// Types are passed around as ViewType ordinals, so reordering the enum changes which
		// holder each number builds.
		switch (ViewType.values()[viewType]) {
		case DEFAULT:
			holder = new NoticeViewHolder(mInflater.inflate(R.layout.item_notice, parent, false));
			break;
		case HEADER:
			// Every header holder wraps the one header view given to setHeader.
			holder = new HeaderViewHolder(header);
			break;
		case FRIEND:
			holder = new NoticeViewHolder(mInflater.inflate(R.layout.item_notice, parent, false));
			break;
		case STICKER:
			holder = new StickerThumbnailNoticeViewHolder(mInflater.inflate(R.layout.item_notice, parent, false));
			break;
		}
		return holder;
	}

	@Override
	public int getItemCount() {
		// Example: 5 notices with a header give 6 items, without a header 5.
		return noticeList.size() + (null == header ? 0 : 1);
	}

	@Override
	public int getItemViewType(int position) {
		int pos = position;
		if (header != null) {
			if (position == 0) {
				return ViewType.HEADER.ordinal();
			}
			pos--;
		}
		// With a header, position 3 maps to notice index 2.
		BaseNotice notice = noticeList.get(pos);
		// Friend notices are checked first, so a notice matching both classes counts as FRIEND.
		if (notice instanceof BaseFriendNotice) {
			return ViewType.FRIEND.ordinal();
		} else if (notice instanceof StickerThumbnailNotice) {
			return ViewType.STICKER.ordinal();
		} else {
			return ViewType.DEFAULT.ordinal();
		}
	}

	private UrlLoadableImage getUrlLoadableImage(String url) {
		UrlLoadableImage urlLoadableImage;
		if (loadableImageMap.containsKey(url)) {
			urlLoadableImage = loadableImageMap.get(url);
		} else {
			urlLoadableImage = UrlLoadableImage.createFixedSize(url, UrlFileType.STICKER_NOTICE_THUMBNAIL,
					NOTICE_STICKER_THUMBNAIL_WIDTH_IN_DP, NOTICE_STICKER_THUMBNAIL_WIDTH_IN_DP);
			loadableImageMap.put(url, urlLoadableImage);
		}
		return urlLoadableImage;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder rawViewHolder, int position) {
		int pos = position;
		if (header != null) {
			if (position == 0) {
				// The header view is bound as given, so it needs no data.
				return;
			}
			pos -= 1;
		}

		// Every non-header type is built as a NoticeViewHolder or a subclass, so this cast holds
		// after the header check.
		final NoticeViewHolder viewHolder = (NoticeViewHolder) rawViewHolder;
		BaseNotice notice = noticeList.get(pos);
		// The tag carries the notice to the click listener, which has no position of its own.
		viewHolder.itemView.setTag(notice);
		Spannable titleSpannable = new SpannableString(notice.getDisplayTitle(context));
		// Emoji spans are drawn 8 px larger than the text size.
		EmojiUtil.setEmojiSpan(context, titleSpannable, viewHolder.content.getTextSize() + 8);
		viewHolder.content.setText(titleSpannable);
		viewHolder.time.setText(DateUtils.getRelativeTimeSpanString(notice.getNoticeTime().getTime(), new Date().getTime(),
				0));
		// Unread notices are drawn in the selected state, so a row's look follows its read flag.
		viewHolder.itemView.setSelected(!notice.isRead());
		// Reset on every bind because holders are recycled; the FRIEND branch of updateView then
		// replaces it with the user icon.
		viewHolder.image.setDefaultImageResId(R.drawable.icon_notice, ImageView.ScaleType.CENTER_CROP);

		// The type comes from the raw position, which still counts the header, to match what
		// getItemViewType returned.
		updateView(viewHolder, ViewType.values()[getItemViewType(position)], notice);

	}

	static class NoticeViewHolder extends RecyclerView.ViewHolder {

		final CircleNetworkImageView image;
		final TextView content;
		final TextView time;

		public NoticeViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseNotice baseNotice = (BaseNotice) v.getTag();
					baseNotice.onNoticeClick(v.getContext());
					// Marks the notice read and saves it through the notice manager. The row's
					// selected look only changes on the next bind.
					baseNotice.setRead(true);
					NemoManagers.noticeManager.updateNotice(baseNotice);
				}

			});

			image = (CircleNetworkImageView) itemView.findViewById(R.id.imageView);
			content = (TextView) itemView.findViewById(R.id.contentView);
			time = (TextView) itemView.findViewById(R.id.timeView);
		}
	}

	static class StickerThumbnailNoticeViewHolder extends NoticeViewHolder {

		LinearLayout stickerThumbnailLayout;

		public StickerThumbnailNoticeViewHolder(View view) {
			super(view);
			stickerThumbnailLayout = (LinearLayout) view.findViewById(R.id.stickerIconsLayout);

			// Exactly ten thumbnail views are created once per holder; updateView shows at most
			// that many URLs.
			for (int i = 0; i < 10; i++) {
				ImageView thumbnailIconView = new ImageView(view.getContext());
				thumbnailIconView.setLayoutParams(new LinearLayout.LayoutParams(NemoUIs.toPixel(view.getContext(),
						NOTICE_STICKER_THUMBNAIL_WIDTH_IN_DP), NemoUIs.toPixel(view.getContext(),
						NOTICE_STICKER_THUMBNAIL_WIDTH_IN_DP)));
				stickerThumbnailLayout.addView(thumbnailIconView);
			}

		}
	}

	static class HeaderViewHolder extends RecyclerView.ViewHolder {

		public HeaderViewHolder(View view) {
			super(view);
		}

	}

	public void reset(List<BaseNotice> notices) {
		// Clears first and then copies, then redraws every row.
		noticeList.clear();
		noticeList.addAll(notices);
		notifyDataSetChanged();
	}

	public void setHeader(View header) {
		this.header = header;
		notifyDataSetChanged();
	}

	private void updateView(NoticeViewHolder viewHolder, ViewType viewType, BaseNotice notice) {
		switch (viewType) {
		case DEFAULT:
			break;
		case HEADER:
			break;
		case FRIEND:
			BaseFriendNotice friendNotice = (BaseFriendNotice) notice;
			String friendId = friendNotice.getFriendId();
			String key = Account.createIconRemoteKeyPath(friendId).toPublicUrl();
			viewHolder.image.setDefaultImageResId(R.drawable.forum_user_default_icon, ImageView.ScaleType.CENTER_CROP);
			viewHolder.image.setImageUrl(key, NemoManagers.imageLoader);
			break;
		case STICKER:
			StickerThumbnailNoticeViewHolder stickerViewHolder = (StickerThumbnailNoticeViewHolder) viewHolder;
			StickerThumbnailNotice stickerThumbnailNotice = (StickerThumbnailNotice) notice;
			List<String> stickerThumbnailUrlList = stickerThumbnailNotice.getThumbnailUrls();
			LinearLayout stickerThumbnailLayout = stickerViewHolder.stickerThumbnailLayout;
			// Example: 3 URLs make views 0–2 visible and loaded and hide views 3–9; URLs beyond
			// the tenth are not shown.
			for (int i = 0; i < stickerThumbnailLayout.getChildCount(); i++) {
				ImageView thumbnailIconView = (ImageView) stickerThumbnailLayout.getChildAt(i);
				if (i < stickerThumbnailUrlList.size()) {
					thumbnailIconView.setVisibility(View.VISIBLE);
					imageLoader.loadImage(thumbnailIconView, getUrlLoadableImage(stickerThumbnailUrlList.get(i)));
				} else {
					thumbnailIconView.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	enum ViewType {
		DEFAULT, HEADER, FRIEND, STICKER
	}
}
