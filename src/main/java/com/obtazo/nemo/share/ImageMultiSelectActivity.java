/*
 * Shows the pictures passed in the intent as a staggered grid, lets the user toggle any number of
 * them, and passes the chosen PictureInfos to SelectSharingChatGroupActivity before finishing.
 * Each PictureInfo is wrapped in a PictureInfoImage on a background AsyncTask, because the wrapper
 * decodes image dimensions, and a dialog shows meanwhile. Selection lives in selectedPictureInfos,
 * which is shared by the row bindings, the row click listeners and the Next button.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.staggerd.StaggeredGridView;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Dimension;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageMultiSelectActivity extends BaseActivity {
	
	private Button nextBtn;
	ImageThumbnailAdapter adapter;
	/**
	 * Uses equals and hashCode; getView always looks up the same wrapper instance from the adapter
	 * list, so a toggle finds its own entry.
	 */
	private final Set<PictureInfoImage> selectedPictureInfos = new HashSet<PictureInfoImage>();
	
	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_image_multi_select);
		setTitle(R.string.image_multi_select_title);
		final StaggeredGridView imageGridView = (StaggeredGridView) findViewById(R.id.imageGridView);
		// Read back from the serializable extra that CreateIntent stores.
		final List<PictureInfo> pictureInfos = CreateIntent.getPictureInfos(getIntent());
		final ImageLoader imageLoader = ImageLoader.createImageLoader(this);

		// Wrapping runs off the main thread because each PictureInfoImage constructor decodes the
		// image's dimensions.
		new AsyncTask<Void, Void, List<PictureInfoImage>>() {

			@Override
			protected List<PictureInfoImage> doInBackground(Void... params) {
				List<PictureInfoImage> images = new ArrayList<PictureInfoImage>();
				for(PictureInfo pictureInfo : pictureInfos) {
					images.add(new PictureInfoImage(pictureInfo));
				}
				
				return images;
			}

			@Override
			protected void onCancelled(List<PictureInfoImage> result) {
				// The dialog is removed on cancel as well, so it never stays up.
				removeDialog(4);
			}

			@Override
			protected void onPostExecute(List<PictureInfoImage> result) {
				removeDialog(4);
				// The grid has no adapter until wrapping finishes, so no picture can be selected
				// before then.
				adapter = new ImageThumbnailAdapter(ImageMultiSelectActivity.this, imageLoader, result);
				imageGridView.setAdapter(adapter);
			}

			@Override
			protected void onPreExecute() {
				showDialog(4);
			}
		}.execute();
		
		nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(selectedPictureInfos.isEmpty()) {
					NemoUIs.showToast(ImageMultiSelectActivity.this, R.string.image_multi_select_no_selected);
				} else {
					ArrayList<PictureInfo> selecteds = new ArrayList<PictureInfo>();
					// Set iteration order is unspecified, so the list passed on need not match the
					// order of taps.
					for(PictureInfoImage selected : selectedPictureInfos) {
						selecteds.add(selected.pictureInfo);
					}
					
					Intent intent = SelectSharingChatGroupActivity.createExternalMediaFromDetectExternalImage(ImageMultiSelectActivity.this, selecteds);
					startActivity(intent);
					// Finishing means going back from the next screen does not return here.
					ImageMultiSelectActivity.this.finish();
				}
			}
		});
	}
	
	/**
	 * Creates the start intent for the enclosing activity, copying the list into an ArrayList so
	 * it can be stored as a serializable extra.
	 */
	public static class CreateIntent extends Intent {
		
		public static List<PictureInfo> getPictureInfos(Intent intent) {
			return (List<PictureInfo>) intent.getSerializableExtra("pictureInfos");
		}
		
		public CreateIntent(Context context, List<PictureInfo> pictureInfos) {
			super(context, CreateIntent.class.getEnclosingClass());
			putExtra("pictureInfos", new ArrayList<PictureInfo>(pictureInfos));
		}
	}
	
	private class PictureInfoImage extends AbstractLoadableImage {

		private final PictureInfo pictureInfo;
		private final int thumbnailWidthInPixel;
		private final int thumbnailHeightInPixel;
		
		public PictureInfoImage(PictureInfo pictureInfo) {
			this.pictureInfo = pictureInfo;
			// Screen width in dp, minus 10 × 3 dp, halved; for example a 360 dp screen gives (360
			// − 30) / 2 = 165 dp.
			final int thumbnailWidthInDp = (NemoUIs.getScreenWidthInDp(ImageMultiSelectActivity.this) - 10 * 3) / 2;
			thumbnailWidthInPixel = NemoUIs.toPixel(ImageMultiSelectActivity.this, thumbnailWidthInDp);
			Dimension dimension = ImageUtils.decodeDimension(pictureInfo.toImageSrc(ImageMultiSelectActivity.this));
			final float ratio = (float) thumbnailWidthInPixel / (float) dimension.width;
			// Height keeps the source aspect ratio; for example a 330 px width and a 1000 × 1500
			// source give a ratio of 0.33 and a height of 495 px.
			thumbnailHeightInPixel = Math.round((float) dimension.height * ratio);
		}
		
		@Override
		public boolean keyEquals(Object obj) {
			if (this == obj)
				return true;
			if (getClass() != obj.getClass())
				return false;
			PictureInfoImage other = (PictureInfoImage) obj;
			if (pictureInfo == null) {
				if (other.pictureInfo != null)
					return false;
			} else if (!pictureInfo.equals(other.pictureInfo))
				return false;
			// Size is part of the key, so the same picture at another thumbnail size gets a
			// separate entry.
			if (thumbnailWidthInPixel != other.thumbnailWidthInPixel)
				return false;
			if (thumbnailHeightInPixel != other.thumbnailHeightInPixel)
				return false;
			return true;
		}

		@Override
		public int keyHashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((pictureInfo == null) ? 0 : pictureInfo.hashCode());
			result = prime * result + thumbnailWidthInPixel;
			result = prime * result + thumbnailHeightInPixel;
			
			return result;
		}

		@Override
		public Bitmap load(Context context) {
			// Decodes scaled down to the thumbnail width, returning null when no bitmap is
			// produced.
			return ImageUtils.decodeAndScaleDownToBitmap(pictureInfo.toImageSrc(ImageMultiSelectActivity.this), thumbnailWidthInPixel).orNull();
		}

		@Override
		public void predictSize(float density, View view) {
			// Reserves the computed size before loading so the staggered grid can lay out rows
			// with their final heights.
			view.setMinimumWidth(thumbnailWidthInPixel);
			view.setMinimumHeight(thumbnailHeightInPixel);
		}
	}
	
	private class ImageThumbnailAdapter extends BaseAdapter {

		private final Context context;
		private final List<PictureInfoImage> pictureInfos;
		private final ImageLoader imageLoader;
		
		public ImageThumbnailAdapter(Context context, ImageLoader imageLoader, List<PictureInfoImage> pictureInfos) {
			this.context = context;
			this.pictureInfos = pictureInfos;
			this.imageLoader = imageLoader;
		}
		
		@Override
		public int getCount() {
			return pictureInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return pictureInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View itemView;
			if(convertView == null) {
				itemView = LayoutInflater.from(context).inflate(R.layout.item_multi_select_image, null);
			} else {
				itemView = convertView;
			}
			
			ImageView thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnailImageView);
			final ImageView imageSelectView = (ImageView) itemView.findViewById(R.id.imageSelectView);
			final View selectedMaskView = itemView.findViewById(R.id.selectedMaskView);
			final PictureInfoImage info = pictureInfos.get(position);
			// Recycled views carry the state of their previous item, so the check icon, mask and
			// click listener are rebound from the set every time.
			updateSelectImageView(imageSelectView, selectedPictureInfos.contains(info));
			selectedMaskView.setVisibility(selectedPictureInfos.contains(info) ? View.VISIBLE : View.GONE);
			imageLoader.loadImage(thumbnailView, info);
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(selectedPictureInfos.contains(info)) {
						selectedPictureInfos.remove(info);
						updateSelectImageView(imageSelectView, false);
						selectedMaskView.setVisibility(View.GONE);
					} else {
						selectedPictureInfos.add(info);
						updateSelectImageView(imageSelectView, true);
						selectedMaskView.setVisibility(View.VISIBLE);
					}
					final String nextStep = context.getResources().getString(R.string.next_step);
					// The Next button label shows how many pictures are currently selected.
					nextBtn.setText(nextStep + " (" + selectedPictureInfos.size() + ")");
				}
			});
			
			return itemView;
		}
	}

	private void updateSelectImageView(ImageView imageSelectView, boolean on) {
		if(on) {
			imageSelectView.setImageResource(R.drawable.list_checkbox_on);
		} else {
			imageSelectView.setImageResource(R.drawable.list_checkbox_off);
		}
	}
	
}
