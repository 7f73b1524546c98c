/*
 * Holds up to six picked image URIs for a new article and previews them in two rows of three
 * square slots. A URI's position in the list is always its slot index. addImage fills the next
 * free slot, and removing an image shifts the later images back one slot. Each image view is
 * tagged with its URI for a view intent on click, and each remove button is tagged with its fixed
 * slot index. init must supply the image loader before any image is added.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.targetedintent.TargetedIntentMatcher;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.UriLoadableImage;

import java.util.ArrayList;
import java.util.List;

public class CreateArticleImagePreviewer extends LinearLayout {
	
	/**
	 * Ordered attached URIs. Position i is shown in slot i.
	 */
	private List<Uri> uris = new ArrayList<Uri>();
	private List<ImageView> previewImageViews = new ArrayList<ImageView>();
	private List<ImageButton> buttons = new ArrayList<ImageButton>();
	private ImageLoader imageLoader;
	public static final int MAX_URIS = 6;
	private int squareSide;
	private OnRemoveAllPicturesListener onRemoveAllPicturesListener;
	
	public CreateArticleImagePreviewer(Context context) {
		this(context, null);
	}
	
	public CreateArticleImagePreviewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Screen width minus a fixed 30 and twice the small padding, split in three. For example,
		// a 1080 px screen with 12 px padding gives (1080 - 30 - 24) / 3 = 342 px per side.
		int contentWidth = (NemoUIs.getScreenWidth(context) - 30 - context.getResources().getDimensionPixelSize(R.dimen.pp_padding_small_extra)*2);
		this.squareSide = contentWidth / 3;
		LinearLayout topParentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.picture_row, this, false);
		LinearLayout bottomParentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.picture_row, this, false);
		addView(topParentView);
		addView(bottomParentView);
		
		for (int i = 0; i < MAX_URIS; i++) {
			View itemView = LayoutInflater.from(context).inflate(R.layout.widget_create_article_image_previewer, this, false);
			// A width of 0 with weight 1 shares each row's width equally among its three slots,
			// and the height is the square side.
			LayoutParams layoutParams = new LayoutParams(0, squareSide, 1.0f);
			itemView.setLayoutParams(layoutParams);
			// Slots 0-2 go in the top row and slots 3-5 in the bottom row.
			if (i < (MAX_URIS / 2)) {
				topParentView.addView(itemView);
			} else {
				bottomParentView.addView(itemView);
			}
			
			ImageView previewImage = (ImageView) itemView.findViewById(R.id.previewImage);
			previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			previewImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onImageClick(v);
				}
			});
			previewImageViews.add(previewImage);
			
			ImageButton removeBtn = (ImageButton) itemView.findViewById(R.id.removeBtn);
			// The tag is the slot index, not a URI. onRemoveClick reads it back as the list
			// position to remove.
			removeBtn.setTag(i);
			removeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onRemoveClick(v);
				}
			});
			// The button stays hidden until its slot holds an image.
			removeBtn.setVisibility(View.GONE);
			buttons.add(removeBtn);
		}
	}

	public void init(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	public void addImage(Uri uri) {
		// Once six images are held, a further URI only shows a toast and is dropped.
		if (uris.size() >= MAX_URIS) {
			NemoUIs.showToast(getContext(), R.string.create_article_attach_pictures_over_limit);
			return;
		}
		
		int index = uris.size();
		ImageView imageView = previewImageViews.get(index);
		UriLoadableImage loadable = new UriLoadableImage(uri, squareSide, squareSide);
		imageLoader.remove(loadable);
		imageLoader.loadImage(imageView, loadable);
		imageView.setTag(uri);
		buttons.get(index).setVisibility(View.VISIBLE);
		
		// The URI is added last, so index was the first free slot before this add.
		this.uris.add(uri);
	}
	
	/**
	 * Opens the URI from the view tag with an ACTION_VIEW intent, but only when a matching
	 * activity is found.
	 */
	final void onImageClick(View view) {
		Uri uri = (Uri) view.getTag();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (TargetedIntentMatcher.hasMatchedActivity(view.getContext(), intent)) {
			view.getContext().startActivity(intent);
		}
	}
	
	final void onRemoveClick(View view) {
		// shift the remaining images forward from the removed slot and hide the now unused slots
		int removePos = (Integer)view.getTag();
		
		// removePos is an int, so this removes by position, not by object.
		uris.remove(removePos);
		// For example, with four images and slot 1 removed, slots 1 and 2 reload the former slots
		// 2 and 3, and slots 3-5 are cleared.
		for (int i = removePos; i < MAX_URIS; i++) {
			ImageView imageView = previewImageViews.get(i);
			if (i < uris.size()) {
				Uri uri = uris.get(i);
				UriLoadableImage loadable = new UriLoadableImage(uri, squareSide, squareSide);
				imageLoader.remove(loadable);
				imageLoader.loadImage(imageView, loadable);
				buttons.get(i).setVisibility(View.VISIBLE);
				imageView.setTag(uri);
			} else {
				imageView.setImageDrawable(null);
				buttons.get(i).setVisibility(View.GONE);
				imageView.setTag(null);
			}
		}
		
		// The listener fires only when this click removed the last image.
		if (uris.isEmpty() && onRemoveAllPicturesListener != null) {
			onRemoveAllPicturesListener.onRemoved();
		}
	}

	public List<Uri> getUris() {
		// Returns the live list. A caller's changes alter the previewer's state without updating
		// the slots.
		return uris;
	}

	/**
	 * Drops every image and empties all slots; the remove-all listener is not told.
	 */
	public void removeAllImages() {
		uris.clear();
		for (int i = 0; i < MAX_URIS; i++) {
			previewImageViews.get(i).setImageDrawable(null);
			previewImageViews.get(i).setTag(null);
			buttons.get(i).setVisibility(View.GONE);
		}
	}

	public boolean isFull() {
		// addImage keeps the size from going past MAX_URIS, so equality marks the limit.
		return uris.size() == MAX_URIS;
	}
	
	public void setOnRemoveAllPicturesListener(OnRemoveAllPicturesListener onRemoveAllPicturesListener) {
		this.onRemoveAllPicturesListener = onRemoveAllPicturesListener;
	}
	
	public interface OnRemoveAllPicturesListener {
		void onRemoved();
	}
}
