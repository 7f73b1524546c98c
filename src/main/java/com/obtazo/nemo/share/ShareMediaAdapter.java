/*
 * Lays out recent pictures, videos and music in one ListView as three sections, each a title row
 * followed by grid rows with a column count read from resources. reset reloads all three lists,
 * each capped by an expected line count that grows when a row's show-more is clicked, then tells
 * the list to redraw. getView maps a position to its section and the list index of the row's first
 * item, then reuses or inflates a row that draws from the matching list. Rows report check changes
 * into one set, which the activity reads through getCheckedMediaInfos.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.AudioInfo;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.android.provider.VideoInfo;
import com.obtazo.nemo.android.service.MediaType;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageLoader;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The share media for files in device external storage
 */
public class ShareMediaAdapter extends BaseAdapter {
	
	/**
	 * Ordinals serve as the view type ids, which must stay below getViewTypeCount; the count is
	 * the number of constants, so adding one keeps them in step.
	 */
	private static enum ItemViewType {
		TITLE,
		PIC,
		VIDEO,
		MUSIC
	}

	/** Title rows */
	private static final int TITLE_ROWS = 3;
	
	private final Context context;
	private final LayoutInflater layoutInflater;
	private final ImageLoader imageLoader;
	
	private int musicLines;
	private int videoLines;
	
	private final int picColumnCount;
	private final int videoColumnCount;
	private final int musicColumnCount;
	
	private int picLines;
	private List<PictureInfo> pictures;
	private List<VideoInfo> videos;
	private List<AudioInfo> musics;
	
	private boolean hasMorePictures;
	private boolean hasMoreVideos;
	private boolean hasMoreMusics;
	
	/**
	 * Shared by every row and not cleared by reset; rows receive it so they can show check state,
	 * and getCheckedMediaInfos hands out this same live set.
	 */
	private final Set<MediaInfo> checkedMediaInfos = new HashSet<MediaInfo>();
	
	private static final int PICTURE_ROWS_INCREMENT = 2;	
	private static final int VIDEO_ROWS_INCREMENT = 2;
	private static final int MUSIC_ROWS_INCREMENT = 5;
	
	/**
	 * Each show-more click adds the increment and reloads. For example, with 4 picture columns the
	 * first load asks for 2 * 4 + 1 = 9 pictures, and one click raises that to 17.
	 */
	private int expectedPicLines = PICTURE_ROWS_INCREMENT;
	private int expectedVideoLines = VIDEO_ROWS_INCREMENT;
	private int expectedMusicLines = MUSIC_ROWS_INCREMENT;
	

	private final OnShowMoreClickListener onShowMorePicsClickListener = new OnShowMoreClickListener() {
		
		@Override
		public void onMore() {
			expectedPicLines += PICTURE_ROWS_INCREMENT;
			reset();
		}
	};
	
	private final OnShowMoreClickListener onShowMoreMusicsClickListener = new OnShowMoreClickListener() {
		
		@Override
		public void onMore() {
			expectedMusicLines += MUSIC_ROWS_INCREMENT;
			reset();
		}
	};
	
	private final OnShowMoreClickListener onShowMoreVideosClickListener = new OnShowMoreClickListener() {
		
		@Override
		public void onMore() {
			expectedVideoLines += VIDEO_ROWS_INCREMENT;
			reset();
		}
	};
	
	public ShareMediaAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		
		// Each column count is used as a divisor when lines are computed, so a resource value of 0
		// would throw ArithmeticException.
		picColumnCount = context.getResources().getInteger(R.integer.picture_row_columns);
		videoColumnCount = context.getResources().getInteger(R.integer.video_row_columns);
		musicColumnCount = context.getResources().getInteger(R.integer.music_row_columns);
		
		reset();
	}
	
	public Set<MediaInfo> getCheckedMediaInfos() {
		return this.checkedMediaInfos;
	}
	
	@Override
	public int getCount() {
		// Every section adds one title row even when it is empty. For example, picLines 2,
		// videoLines 1 and musicLines 0 give 6 rows.
		return picLines + videoLines + musicLines + TITLE_ROWS;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int ordinal;
		// With picLines 2 and videoLines 1: position 0 is a title, 1 to 2 are pictures, 3 is a
		// title, 4 is video, 5 is a title, and 6 onward is music.
		if(position == 0) {
			ordinal = ItemViewType.TITLE.ordinal();
		} else if(position <= picLines) {
			ordinal = ItemViewType.PIC.ordinal();
		} else if(position == picLines + 1) {
			ordinal = ItemViewType.TITLE.ordinal();
		} else if(position <= picLines + videoLines + 1) {
			ordinal = ItemViewType.VIDEO.ordinal();
		} else if(position == picLines + videoLines + 2) {
			ordinal = ItemViewType.TITLE.ordinal();
		} else {
			ordinal = ItemViewType.MUSIC.ordinal();
		}
		
		return ordinal;
	}

	private View getMusicView(int startIndex, View view, ViewGroup parent) {
		MusicRow row;
		if(view == null) {
			row = (MusicRow) layoutInflater.inflate(R.layout.item_show_recent_musics, parent, false);
			// The listener is attached only when a row is inflated. Recycled rows keep theirs,
			// which is consistent because every listener writes to the same set.
			row.setOnMediaInfoCheckedListener(new MediaInfoCheckedListener() {
				
				@Override
				public void onCheckedChanged(MediaInfo mediaInfo, boolean checked) {
					if(checked) {
						checkedMediaInfos.add(mediaInfo);
					} else {
						checkedMediaInfos.remove(mediaInfo);
					}
				}
			});
			row.setOnShowMoreClickListener(onShowMoreMusicsClickListener);
		} else {
			row = (MusicRow) view;
		}
		row.updateContent(musics, startIndex, checkedMediaInfos, imageLoader, hasMoreMusics);
		return row;
	}

	private View getPictureView(int startIndex, View view, ViewGroup parent) {
		PictureRow row;
		if(view == null) {
			row = (PictureRow) layoutInflater.inflate(R.layout.item_show_recent_pics, parent, false);
			row.setOnMediaInfoCheckedListener(new MediaInfoCheckedListener() {
				
				@Override
				public void onCheckedChanged(MediaInfo mediaInfo, boolean checked) {
					if(checked) {
						checkedMediaInfos.add(mediaInfo);
					} else {
						checkedMediaInfos.remove(mediaInfo);
					}
				}
			});
			row.setOnShowMoreClickListener(onShowMorePicsClickListener);
			row.setThumbnailFactory(new PictureRow.ThumbnailFactory() {
				@Override
				public AbstractLoadableImage createThumbnail(long contentId) {
					return new PictureMediaThumbnail(contentId);
				}
			});
		} else {
			row = (PictureRow) view;
		}
		row.updateContent(pictures, startIndex, checkedMediaInfos, imageLoader, hasMorePictures);
		return row;
	}

	private View getTitleView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		
		if(convertView == null) {
			textView = (TextView) layoutInflater.inflate(R.layout.item_share_media_title, parent, false);
		} else {
			textView = (TextView) convertView;
		}
		
		// The title is chosen by position alone; any title other than the first two is the music
		// title at picLines + videoLines + 2.
		if(position == 0) {
			textView.setText(R.string.photo);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picture_icon, 0, 0, 0);
		} else if(position == picLines + 1) {
			textView.setText(R.string.video);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.movie_icon, 0, 0, 0);
		} else {
			textView.setText(R.string.music);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.music_icon, 0, 0, 0);
		}
		
		return textView;
	}

	private View getVideoView(int startIndex, View view, ViewGroup parent) {
		PictureRow row;
		if(view == null) {
			// Videos reuse the picture row layout and differ only in thumbnail factory and
			// listeners. Keeping VIDEO a separate view type stops a recycled picture row from
			// being handed video data.
			row = (PictureRow) layoutInflater.inflate(R.layout.item_show_recent_pics, parent, false);
			row.setOnMediaInfoCheckedListener(new MediaInfoCheckedListener() {
				
				@Override
				public void onCheckedChanged(MediaInfo mediaInfo, boolean checked) {
					if(checked) {
						checkedMediaInfos.add(mediaInfo);
					} else {
						checkedMediaInfos.remove(mediaInfo);
					}
				}
			});
			row.setOnShowMoreClickListener(onShowMoreVideosClickListener);
			row.setThumbnailFactory(new PictureRow.ThumbnailFactory() {
				@Override
				public AbstractLoadableImage createThumbnail(long contentId) {
					return new VideoMediaThumbnail(contentId);
				}
			});
		} else {
			row = (PictureRow) view;
		}
		
		row.updateContent(videos, startIndex, checkedMediaInfos, imageLoader, hasMoreVideos);
		
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		
		ItemViewType itemViewType = ItemViewType.values()[getItemViewType(position)];
		switch(itemViewType) {
		case PIC:
			// Row 1 starts at index 0. With 4 columns, position 2 starts at index 4.
			int picIndex = (position - 1) * picColumnCount;
			rowView = getPictureView(picIndex, convertView, parent);
			break;
		case VIDEO:
			// Video rows begin at position picLines + 2; with picLines 2, position 4 starts at
			// index 0.
			int videoIndex = (position - picLines - 2) * videoColumnCount;
			rowView = getVideoView(videoIndex, convertView, parent);
			break;
		case MUSIC:
			// Music rows begin after both earlier sections and the three title rows, at picLines +
			// videoLines + 3.
			int musicIndex = (position - picLines -videoLines - 3) * musicColumnCount;
			rowView = getMusicView(musicIndex, convertView, parent);
			break;
		case TITLE:
			rowView = getTitleView(position, convertView, parent);
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		return ItemViewType.values().length;
	}
	
	private void initMusics(final DeviceExternalStorage des) {
		File musicDir = des.getFile(MediaType.AUDIO.getLocalPreserveFolder());
		// One item beyond capacity is requested so that its arrival shows more exist. Lines use
		// ceiling division: 7 items in 3 columns give 2 + 1 = 3 lines.
		this.musics = Medias.listRecentMusics(context, (expectedMusicLines * musicColumnCount) + 1, new File[] { musicDir });
		this.musicLines = (musics.size() / musicColumnCount) + (musics.size() % musicColumnCount > 0 ? 1 : 0);
		
		if(musics.size() > expectedMusicLines * musicColumnCount) {
			this.hasMoreMusics = true;
		} else {
			this.hasMoreMusics = false;
		}
		// Trims the list in place, so the list returned by Medias must support remove.
		while(musics.size() > expectedMusicLines * musicColumnCount) {
			musics.remove(musics.size()-1);
		}
	}

	private void initPictures(final DeviceExternalStorage des) {
		// Pictures come from two folders, the paint folder and the picture folder.
		File paintDir = des.getFile(MediaType.PAINT.getLocalPreserveFolder());
		File picDir = des.getFile(MediaType.PICTURE.getLocalPreserveFolder());
		this.pictures = Medias.listRecentPictures(context, (expectedPicLines * picColumnCount) + 1, new File[] { paintDir, picDir });
		this.picLines = (pictures.size() / picColumnCount) + (pictures.size() % picColumnCount > 0 ? 1 : 0);
		// For example, with limit 2 * 4 = 8 and 9 pictures returned, hasMorePictures becomes true
		// and the loop below drops the ninth.
		if(pictures.size() > expectedPicLines * picColumnCount) {
			this.hasMorePictures = true;
		} else {
			this.hasMorePictures = false;
		}
		while(pictures.size() > expectedPicLines * picColumnCount) {
			pictures.remove(pictures.size() - 1);
		}
	}

	private void initVideos(final DeviceExternalStorage des) {
		File videoDir = des.getFile(MediaType.VIDEO.getLocalPreserveFolder());
		this.videos = Medias.listRecentVideos(context, (expectedVideoLines * videoColumnCount) + 1, new File[] { videoDir });
		this.videoLines = (videos.size() / videoColumnCount) + (videos.size() % videoColumnCount > 0 ? 1 : 0);
		if(videos.size() > expectedVideoLines * videoColumnCount) {
			this.hasMoreVideos = true;
		} else {
			this.hasMoreVideos = false;
		}
		while(videos.size() > expectedVideoLines * videoColumnCount) {
			videos.remove(videos.size() - 1);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void reset() {
		// Loads pictures, videos and music, then notifies so the ListView re-reads getCount and
		// the row types. Called from the constructor, each show-more listener and the activity's
		// refresh.
		final DeviceExternalStorage des = DeviceExternalStorage.getInstance();
		initPictures(des);
		initVideos(des);
		initMusics(des);
		
		notifyDataSetChanged();
	}
	
}
