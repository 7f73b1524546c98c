/*
 * Lays out one row of picture thumbnails. The constructor inflates one frame per column, with the
 * count set by a resource integer, and updateContent binds the frames to a slice of the media
 * list. State lives in view tags. A frame's tag is its checkbox, or null for the show-more slot. A
 * checkbox's tag is its bound MediaInfo, or null for an unbound slot. The click and checked
 * listeners branch on these tags. Thumbnails come from a ThumbnailFactory that must be set before
 * updateContent binds any item.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;
import java.util.Set;

public class PictureRow extends LinearLayout {

	/**
	 * Builds the loadable image for a media id parsed from MediaInfo.getId.
	 */
	public interface ThumbnailFactory {

		AbstractLoadableImage createThumbnail(long id);
	}

	private final int columnCount;
	/**
	 * createThumbnail uses this directly, so it must be set through setThumbnailFactory before any
	 * item is bound.
	 */
	private ThumbnailFactory thumbnailFactory;

	protected final ImageView[] pics;
	protected final CheckBox[] checkboxes;
	private OnShowMoreClickListener onShowMoreClickListener;

    protected final FrameLayout[] frames;

    public PictureRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        columnCount = context.getResources().getInteger(R.integer.picture_row_columns);

        final LayoutInflater inflater = LayoutInflater.from(context);

        frames = new FrameLayout[columnCount];
        pics = new ImageView[columnCount];
        checkboxes = new CheckBox[columnCount];

        for (int i = 0; i < columnCount; i++) {
            // Inflated without attaching; addView below adds it.
            frames[i] = (FrameLayout) inflater.inflate(R.layout.view_share_media_picture_thumbnail, this, false);

            pics[i] = (ImageView) frames[i].findViewById(R.id.shareMediaImageView);
            checkboxes[i] = (CheckBox) frames[i].findViewById(R.id.shareMediaCheckBox);

            frames[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A null frame tag marks the show-more slot. Blank slots still hold their
                    // checkbox, so tapping one toggles a hidden checkbox whose null tag makes the
                    // checked listener ignore it.
                    if (v.getTag() == null) {
                        if (onShowMoreClickListener != null) {
                            onShowMoreClickListener.onMore();
                        }
                    } else {
                        final CheckBox checkBox = (CheckBox) v.getTag();
                        checkBox.toggle();
                    }
                }
            });
            addView(frames[i]);
        }
    }

	private AbstractLoadableImage createThumbnail(long id) {
		return thumbnailFactory.createThumbnail(id);
	}

	public int getRowCount() {
		return columnCount;
	}

	public void setOnMediaInfoCheckedListener(final MediaInfoCheckedListener listener) {
		for (int i = 0; i < columnCount; i++) {
			checkboxes[i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Blank and show-more slots have a null checkbox tag, so their changes are not
					// reported.
					if (buttonView.getTag() != null) {
						final MediaInfo picInfo = (MediaInfo) buttonView.getTag();
						listener.onCheckedChanged(picInfo, isChecked);
					}
				}
			});
		}
	}

	public void setOnShowMoreClickListener(OnShowMoreClickListener onShowMoreClickListener) {
		this.onShowMoreClickListener = onShowMoreClickListener;
	}

	public void setThumbnailFactory(ThumbnailFactory thumbnailFactory) {
		this.thumbnailFactory = thumbnailFactory;
	}

	/**
	 * Example: 10 items, 4 columns, startIndex 8. Frames 0 and 1 show items 8 and 9. Frame 2, at
	 * index 10, equals the size, so it becomes the more tile when showMore is set. Frame 3 is
	 * blank.
	 */
	public <T extends MediaInfo> void updateContent(List<T> mediaInfos, int startIndex,
			Set<MediaInfo> checkedMediaInfos, ImageLoader imageLoader, boolean showMore) {

		final boolean isStartRow = startIndex == 0;
		boolean isLastRow = false;

		for (int i = 0; i < columnCount; i++) {

			final int infoIndex = startIndex + i;

			if (infoIndex >= mediaInfos.size()) {
				// Only the first slot past the end can become the more tile; later slots stay
				// blank.
				if (showMore && infoIndex == mediaInfos.size()) {
					pics[i].setImageResource(R.drawable.picture_row_more);
					frames[i].setTag(null); // flag this frame as "more"
				} else {
					pics[i].setImageBitmap(null);
					frames[i].setTag(checkboxes[i]);
				}

				checkboxes[i].setVisibility(View.GONE);
				// A null tag keeps the checked listener from reporting this slot.
				checkboxes[i].setTag(null);

				isLastRow = true;
			} else {
				// Ids must be decimal longs; otherwise Long.parseLong throws
				// NumberFormatException.
				final long photoId = Long.parseLong(mediaInfos.get(infoIndex).getId());
				imageLoader.loadImage(pics[i], createThumbnail(photoId));

				checkboxes[i].setVisibility(View.VISIBLE);
				// The tag is set before setChecked, so a checked change fired during binding
				// reports this item.
				checkboxes[i].setTag(mediaInfos.get(infoIndex));
                checkboxes[i].setChecked(checkedMediaInfos.contains(mediaInfos.get(infoIndex)));

                frames[i].setTag(checkboxes[i]);
				// A full row ending on the final item is last only when no more tile follows.
				if (infoIndex == mediaInfos.size() - 1 && !showMore) {
					isLastRow = true;
				}
			}
		}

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
