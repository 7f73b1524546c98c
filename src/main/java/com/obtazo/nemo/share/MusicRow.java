/*
 * Lays out one row of music tiles in the share list. The constructor inflates a fixed number of
 * tiles set by a resource integer, and updateContent binds them to a slice of the track list that
 * starts at startIndex. Each frame's tag is its checkbox, and each checkbox's tag is a mutable
 * record of whether the tile shows a track, a show-more tile or nothing. The click and checked
 * listeners read those tags when an event fires, so rebinding a recycled row only rewrites the
 * tags. The row background follows from whether the row is first, last, both or neither.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.AudioInfo;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;
import java.util.Set;

public class MusicRow extends RelativeLayout {

	/**
	 * NONE is an empty slot, MORE a show-more tile, and MUSIC a tile bound to a track.
	 */
	private static enum CheckBoxTagType {
		NONE, MORE, MUSIC
	}

	/**
	 * Created once per tile in the constructor and rewritten by updateContent on each bind.
	 */
	private static class CheckBoxTag {

		private CheckBoxTagType checkBoxTagType = CheckBoxTagType.NONE;

		private AudioInfo audioInfo;

		public AudioInfo getAudioInfo() {
			return audioInfo;
		}

		public CheckBoxTagType getCheckBoxTagType() {
			return checkBoxTagType;
		}

		public void update(CheckBoxTagType checkBoxTagType, AudioInfo audioInfo) {
			this.checkBoxTagType = checkBoxTagType;
			this.audioInfo = audioInfo;
		}
	}

	/**
	 * Tiles per row, read from resources; it sizes every view array below.
	 */
	private final int numColumns;

	private final TextView[] titleViews;
	private final TextView[] artistViews;
	private final ImageView[] pics;
	private final CheckBox[] checkboxes;
	private final ImageView[] moreMusicImageViews;

	private OnShowMoreClickListener onShowMoreClickListener;

	public MusicRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		numColumns = context.getResources().getInteger(R.integer.music_row_columns);
		final LayoutInflater inflater = LayoutInflater.from(context);

		// getRowCount returns numColumns, so this must come after numColumns is assigned.
		final int numRows = getRowCount();

		pics = new ImageView[numRows];
		checkboxes = new CheckBox[numRows];
		titleViews = new TextView[numRows];
		artistViews = new TextView[numRows];
		moreMusicImageViews = new ImageView[numRows];

		for (int i = 0; i < numRows; i++) {
			// Inflated without attaching so the frame can be wired up before addView adds it.
			final RelativeLayout frame = (RelativeLayout) inflater.inflate(R.layout.view_share_media_music_thumbnail, this,
					false);

			pics[i] = (ImageView) frame.findViewById(R.id.shareMediaImageView);
			moreMusicImageViews[i] = (ImageView) frame.findViewById(R.id.moreMusic);
			checkboxes[i] = (CheckBox) frame.findViewById(R.id.shareMediaCheckBox);
			titleViews[i] = (TextView) frame.findViewById(R.id.shareMediaTitleTextView);
			artistViews[i] = (TextView) frame.findViewById(R.id.shareMediaArtistTextView);

			frame.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The frame's tag is its checkbox, set at construction.
					final CheckBox checkBox = (CheckBox) v.getTag();
					final CheckBoxTagType checkBoxTagType =
							((CheckBoxTag) checkBox.getTag()).getCheckBoxTagType();

					// Only a MORE tile triggers show-more; only a MUSIC tile toggles its checkbox.
					if (checkBoxTagType == CheckBoxTagType.MORE) {
						if (onShowMoreClickListener != null) {
							onShowMoreClickListener.onMore();
						}
					} else if (checkBoxTagType == CheckBoxTagType.MUSIC) {
						checkBox.toggle();
					}
				}
			});
			// Lets the click listener reach this tile's checkbox through the clicked view.
			frame.setTag(checkboxes[i]);
			final CheckBoxTag checkBoxTag = new CheckBoxTag();
			checkboxes[i].setTag(checkBoxTag);
			addView(frame);
		}
	}

	public int getRowCount() {
		return numColumns;
	}

	/**
	 * Replaces the checked listener on every tile. The track is read from the checkbox tag at
	 * event time, so it is always the one from the latest bind.
	 */
	public void setOnMediaInfoCheckedListener(final MediaInfoCheckedListener listener) {
		for (int i = 0; i < getRowCount(); i++) {
			checkboxes[i]
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							final AudioInfo musicInfo = ((CheckBoxTag) buttonView.getTag()).getAudioInfo();
							listener.onCheckedChanged(musicInfo, isChecked);
						}
					});
		}
	}

	public void setOnShowMoreClickListener(OnShowMoreClickListener onShowMoreClickListener) {
		this.onShowMoreClickListener = onShowMoreClickListener;
	}

	/**
	 * Tile i shows musics[startIndex + i], and checkedMediaInfos decides each checkbox's state.
	 * Example: 7 tracks, 3 tiles, startIndex 6 gives one track tile and two slots past the end.
	 * With showMore, both slots become MORE tiles; without it, both become NONE.
	 */
	public void updateContent(List<AudioInfo> musics, int startIndex,
			Set<MediaInfo> checkedMediaInfos, ImageLoader imageLoader, boolean showMore) {

		final boolean isStartRow = startIndex == 0;
		boolean isLastRow = false;

		for (int i = 0; i < getRowCount(); i++) {

			final int musicIndex = startIndex + i;
			// Reset first; only a MORE slot makes it visible again.
			moreMusicImageViews[i].setVisibility(View.GONE);

			if (musicIndex >= musics.size()) {
				if (showMore) {
					moreMusicImageViews[i].setVisibility(View.VISIBLE);
					((CheckBoxTag) checkboxes[i].getTag()).update(CheckBoxTagType.MORE, null);
				} else {
					((CheckBoxTag) checkboxes[i].getTag()).update(CheckBoxTagType.NONE, null);
				}
				// Clears the image, background and tag left from a previous bind.
				pics[i].setImageBitmap(null);
				pics[i].setBackgroundDrawable(null);
				pics[i].setTag(null);
				checkboxes[i].setVisibility(View.GONE);
				titleViews[i].setVisibility(View.GONE);
				artistViews[i].setVisibility(View.GONE);
				pics[i].setVisibility(View.GONE);

				// Any slot past the end of the list makes this the last row.
				isLastRow = true;
			} else {
				pics[i].setVisibility(View.VISIBLE);

				final AudioInfo musicInfo = musics.get(musicIndex);
				final CheckBoxTag checkBoxtag = ((CheckBoxTag) checkboxes[i].getTag());
				// The tag is updated before setChecked below, so a checked change fired during
				// binding reports this track.
				checkBoxtag.update(CheckBoxTagType.MUSIC, musicInfo);

				imageLoader.loadImage(pics[i], new AlbumArt(musicInfo));
				// The placeholder icon is set as the background beneath the album-art image.
				pics[i].setBackgroundResource(R.drawable.music_icon_normal);

				checkboxes[i].setVisibility(View.VISIBLE);
				checkboxes[i].setChecked(checkedMediaInfos.contains(musicInfo));

				titleViews[i].setVisibility(View.VISIBLE);
				artistViews[i].setVisibility(View.VISIBLE);
				titleViews[i].setText(musicInfo.getTitle());
				artistViews[i].setText(musicInfo.getArtist());

				// A row that ends exactly on the final track is the last row only when no MORE
				// tile follows, e.g. 6 tracks, 3 tiles, startIndex 3.
				if (musicIndex == musics.size() - 1 && !showMore) {
					isLastRow = true;
				}
			}
		}

		// Picks the single, top, bottom or center background from the two flags.
		if (isStartRow && isLastRow) {
			setBackgroundResource(R.drawable.picture_row_single_bg);
		} else if (isStartRow) {
			setBackgroundResource(R.drawable.picture_row_top_bg);
		} else if (isLastRow) {
			setBackgroundResource(R.drawable.picture_row_bottom_bg);
		} else {
			setBackgroundResource(R.drawable.picture_row_center_bg);
		}

	}
}
