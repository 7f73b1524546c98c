/*
 * Shows one sticker item: its title, note, owner, summary, price and thumbnail, a looping
 * animation of sample images, a share action and a download button. onCreateView binds the views
 * and then either shows an item passed in the arguments or fetches one by code. resetItem then
 * fills the views, starts the animation and refreshes the buttons and the share menu.
 * BaseStickerItemReceiver feeds later events back in: each completed sample download appends a
 * frame through sampleAnimationAddFrame, and download-state changes call updateView. Download
 * state lives in the shared sticker manager, keyed by item code, so the buttons are read from it
 * again on every refresh.
 */
package com.obtazo.nemo.sticker;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BaseStickerItemFragment extends BaseFragment {
	public static final Logger debugLogger = Logger.getInstance(BaseStickerItemFragment.class);
	
	/**
	 * Milliseconds each sample frame stays on screen, used both when building the animation and
	 * when extending it.
	 */
	private static final int SAMPLE_ANIMATION_FRAME_DURATION = 500;

	protected StickerItemDto itemDto;
	protected TextView stickerItemTitle;
	protected TextView stickerItemNote;
	protected TextView stickerItemOwner;
	protected TextView stickerItemSummary;
	protected TextView stickerItemPrice;
	protected ImageView stickerItemThumbnail;
	/**
	 * Thumbnail request handed to the image loader; resetItem creates it once, and the receiver
	 * replaces it when a thumbnail download completes.
	 */
	protected StickerItemThumbnail loadableImage;
	protected Button buyButton;
	protected Button limitedFreeButton;
	protected Button downloadButton;
	protected TextView purchasedTextView;
	protected ImageView sampleImage;
	private View fragmentView;

	/**
	 * Set in onCreateView from the arguments and exposed to subclasses through isFromReactivation.
	 */
	private boolean fromReactivation;
	
	/**
	 * Kept so onDestroy can cancel the item lookup if it is still running.
	 */
	private RpcAsyncTask<Void, Void, List<StickerItemDto>> loadItemRpc;
	private View progressBar;
	
	/**
	 * Animation currently shown in sampleImage; sampleAnimationAddFrame swaps it for a copy with
	 * one more frame.
	 */
	private AnimationDrawable animationDrawable;
	
	/**
	 * Set in onCreateOptionsMenu and null until the menu is first created, which updateShareItem
	 * checks.
	 */
	private MenuItem shareItem;
	private BroadcastReceiver receiver;

	/**
	 * Builds a looping animation from whatever sample bitmaps the sticker manager returns for the
	 * screen width. The list may be empty, which gives zero frames. The image view's minimum size
	 * is taken from the first frame so the view reserves room for the frames.
	 */
	protected AnimationDrawable createSampleAnimation() {
		int width = NemoUIs.getScreenWidth(getActivity());
		List<Bitmap> sampleBitmaps = NemoManagers.stickerManager
				.getStickerItemSampleBitmaps(itemDto, width);

		AnimationDrawable animation = new AnimationDrawable();
		for (Bitmap bitmap : sampleBitmaps) {
			BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
			animation.addFrame(frame, SAMPLE_ANIMATION_FRAME_DURATION);
		}
		animation.setOneShot(false);
		
		// Sizes the view only when a frame exists; with no samples yet the view keeps its layout
		// size.
		if (animation.getNumberOfFrames() > 0) {
			Drawable firstFrame = animation.getFrame(0);
			sampleImage.setMinimumHeight(firstFrame.getMinimumHeight());;
			sampleImage.setMinimumWidth(firstFrame.getMinimumWidth());
		}

		return animation;
	}

	/**
	 * Asks the server for this item's package and hands it to the sticker manager to download. The
	 * manager's downloading flag is set before the request and cleared on either kind of failure
	 * or on a null result. On success the flag is left set, and the package and the item's
	 * thumbnail path pass to downloadStickerPackage.
	 */
	protected void downloadStickerPackage() {
		new RpcAsyncTask<Void, Void, StickerPackageDto>(this.getActivity(),
				true) {
			@Override
			protected StickerPackageDto doInBackground(Void... params)
					throws AsyncException, DomainException {
				// The fragment may have detached while the task waited; the null result then
				// clears the downloading flag in postExecuteSuccess.
				if (BaseStickerItemFragment.this.getActivity() == null) {
					return null;
				}
				StickerPackageDto dto = NemoManagers.stickerManager
						.getStickerPackageFromServer(BaseStickerItemFragment.this.getActivity(),
								NemoManagers.pref.getUid(),
								itemDto.getCode());
				return dto;
			}
			
			@Override
			protected void onPreExecute() {
				// Marks the code before the request starts, so isStickerPackageDownloading reports
				// true for it from here on.
				NemoManagers.stickerManager.setStickerPackageDownloadingBegin(itemDto.getCode());
			}

			@Override
			protected void postExecute() {
			}

			@Override
			protected void postExecuteFail(AsyncException exception) {
				NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
			}

			@Override
			protected void postExecuteFail(DomainException exception) {
				NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
			}

			@Override
			protected void postExecuteSuccess(StickerPackageDto result) {
				debugLogger.debug("getStickerPackage: " + result);
				if (result != null) {
					NemoManagers.stickerManager.downloadStickerPackage(result, itemDto.getThumbnailPath());
				} else {
					NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
				}
			}
		}.execute();
	}

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		// Created lazily once and reused, so every call returns the same receiver instance.
		if (receiver == null) {
			receiver = new BaseStickerItemReceiver(this, getImageLoader());
		}
		return receiver;
	}

	@Override
	protected List<String> getIntentFilterActions() {
		// These action strings must match those compared in BaseStickerItemReceiver.onReceive, or
		// its branches never run.
		return Arrays.asList(
				"com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT", "com.obtazo.nemo.sticker.StickerEvent");
	}

	/**
	 * A passed item is shown at once; otherwise it is fetched by code, and the views stay empty
	 * until it arrives.
	 */
	protected void init(StickerItemDto dto, String code) {
		if (dto != null) {
			resetItem(dto);
		} else {
			loadItem(code);
		}
	}

	protected final boolean isFromReactivation() {
		return fromReactivation;
	}

	/**
	 * Fetches the item by code behind a progress dialog. On a network failure the user can retry,
	 * which starts a new lookup with the same code, or skip, which closes the screen.
	 */
	protected void loadItem(final String code) {
		loadItemRpc = new RpcAsyncTask<Void, Void, List<StickerItemDto>>(
				this.getActivity()) {
			@Override
			protected List<StickerItemDto> doInBackground(Void... params)
					throws AsyncException, DomainException {
				List<StickerItemDto> dtos = NemoManagers.stickerManager.
						listStickerItemsByCodes(BaseStickerItemFragment.this.getActivity(), NemoManagers.pref.getUid(), 
								Arrays.asList(code));
				return dtos;
			}

			@Override
			protected void onPreExecute() {
				// Shown here and removed in postExecute under the same id.
				showDialog(4);
			}

			@Override
			protected void postExecute() {
				removeDialog(4);
			}

			@Override
			protected void postExecuteFail(AsyncException exception) {
				CustomAlertDialogBuilder
						.create(BaseStickerItemFragment.this.getActivity())
						.setTitle(R.string.alert_dialog_error_title)
						.setMessage(R.string.network_error_exception)
						.setPositiveButton(R.string.recovery_retry,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										loadItem(code);
									}
								})
						.setNegativeButton(
								R.string.recovery_skip, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										close();
									}
								})
						.show();
			}

			@Override
			protected void postExecuteSuccess(List<StickerItemDto> result) {
				// With an empty list itemDto stays null, so onResume and the share menu skip their
				// item-dependent work.
				if (!result.isEmpty()) {
					StickerItemDto dto = result.get(0);
					resetItem(dto);
				}
			}
		};
		loadItemRpc.execute();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which sets up the share item.
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		shareItem = menu.findItem(R.id.shareItem);
		// Inflates only when the share item is not already in the menu, so repeated calls do not
		// add it twice.
		if (shareItem == null) {
			inflater.inflate(R.menu.fragment_sticker_item, menu);
			shareItem = menu.findItem(R.id.shareItem);
		} 
		
		// Hidden by default and shown only once a sample file exists and is non-empty. The first
		// such sample in list order becomes the shared image, and the method returns.
		shareItem.setVisible(false);
		if (itemDto != null) {
			ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
			shareActionProvider.setShareHistoryFileName("cubie_share_history.xml");
			List<String> keyPaths = itemDto.getSampleImagePaths();
			for (String keyPath : keyPaths) {
				File file = NemoManagers.nemoFileService.getExternalKeyPathFile(keyPath);
				if (Files.exists(file) && file.length() > 0) {
					Uri photoUri = Uri.fromFile(file);
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setData(photoUri);
					shareIntent.setType("image/*");
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
					shareActionProvider.setShareIntent(shareIntent);
					shareItem.setVisible(true);
					
					return;
				}
			}
		}
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		StickerItemDto item = (StickerItemDto) getArguments().getSerializable(
				BaseStickerItemActivity.ITEM);
		String code = getArguments().getString(BaseStickerItemActivity.ITEM_CODE);

		// Needs either a serialized item or a non-blank code; with neither, the screen closes and
		// no view is returned.
		if (item == null && StringUtils.isBlank(code)) {
			close();
			return null;
		} else {
			fromReactivation = false;
			if (BaseStickerItemActivity.CreateIntent.isFromReactivation(getArguments())) {
				fromReactivation = true;
				AnalyticsServices.getInstance().clickReactivationStickerNotification();
			}
			
			fragmentView = inflater.inflate(R.layout.fragment_sticker_item,
					container, false);
			progressBar = fragmentView.findViewById(R.id.sampelImgProgressBar);
			stickerItemTitle = (TextView) fragmentView
					.findViewById(R.id.stickerItemTitle);
			stickerItemNote = (TextView) fragmentView
					.findViewById(R.id.stickerItemNote);
			stickerItemSummary = (TextView) fragmentView
					.findViewById(R.id.stickerItemSummary);
			stickerItemOwner = (TextView) fragmentView
					.findViewById(R.id.stickerItemOwner);
			stickerItemPrice = (TextView) fragmentView
					.findViewById(R.id.stickerItemPrice);
			stickerItemThumbnail = (ImageView) fragmentView
					.findViewById(R.id.stickerItemThumbnail);
			buyButton = (Button) fragmentView
					.findViewById(R.id.stickerItemBuyBtn);
			limitedFreeButton = (Button) fragmentView
					.findViewById(R.id.stickerItemLimitedFreeBtn);
			downloadButton = (Button) fragmentView
					.findViewById(R.id.stickerItemDownloadBtn);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the click for analytics before starting the package lookup; itemDto
					// must already be set when this runs.
					AnalyticsServices.getInstance().clickOnStickerItemButton(
							itemDto.getCode(), "download", "cubie");
					downloadStickerPackage();
				}
			});
			purchasedTextView = (TextView) fragmentView
					.findViewById(R.id.stickerItemPurchased);
			purchasedTextView.setVisibility(View.GONE);
			sampleImage = (ImageView) fragmentView
					.findViewById(R.id.stickerItemSample);

			// Runs after every view is bound, because resetItem writes into them.
			init(item, code);
		}

		return fragmentView;
	}

	public void onDestroy() {
		// Cancels only a lookup that has started and not finished, so a late result does not reach
		// the views of a destroyed fragment.
		if (loadItemRpc != null
				&& loadItemRpc.getStatus().isPresent()
				&& !loadItemRpc.getStatus().get().equals(AsyncTask.Status.FINISHED)) {
			loadItemRpc.cancel(true);
		}
		super.onDestroy();
	}	

	public void onResume() {
		super.onResume();
		// Reads the download state again on return, since it can change while the screen is
		// paused.
		if (itemDto != null) {
			updateView();
		}
	}

	/**
	 * Stores the item and fills the views from it. The thumbnail request is created only on the
	 * first call and reused afterwards, sized from the thumbnail view's layout params.
	 */
	protected void resetItem(StickerItemDto dto) {
		this.itemDto = dto;
		stickerItemTitle.setText(dto.getTitle());
		if (StringUtils.isBlank(dto.getShopNote())) {
			stickerItemNote.setVisibility(View.GONE);
		} else {
			stickerItemNote.setVisibility(View.VISIBLE);
			stickerItemNote.setText(dto.getShopNote());
		}
		stickerItemSummary.setText(dto.getSummary());
		stickerItemOwner.setText(dto.getOwner());
		StickerShopFragment.displayItemPrice(getActivity(), dto, stickerItemPrice);
		
		if(this.loadableImage == null) {
			this.loadableImage = new StickerItemThumbnail(itemDto, 
					stickerItemThumbnail.getLayoutParams().width, 
					stickerItemThumbnail.getLayoutParams().height);
		}
		getImageLoader().loadImage(stickerItemThumbnail, this.loadableImage);
		// The animation and buttons read itemDto, so they must follow the assignment above.
		resetSampleAnimation();
	
		updateView();
		updateShareItem();
	}

	/**
	 * Reuses an animation already in sampleImage, so a second resetItem keeps frames added by
	 * sampleAnimationAddFrame; otherwise it builds a new one. The progress bar shows only while
	 * there are no frames: 0 cached samples gives VISIBLE, and 3 gives GONE.
	 */
	private void resetSampleAnimation() {
		if(sampleImage.getDrawable() == null) {
			animationDrawable = createSampleAnimation();
		} else {
			animationDrawable = (AnimationDrawable) sampleImage.getDrawable();
		}
		int frames = animationDrawable.getNumberOfFrames();
		sampleImage.setImageDrawable(animationDrawable);

		// Starting is deferred by 100 ms so the drawable starts after it has been set on the view.
		sampleImage.postDelayed(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		}, 100);
		if (frames == 0) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Appends one downloaded sample image as the new last frame. The existing frames are copied
	 * into a fresh AnimationDrawable with the new bitmap after them, so 2 frames become 3. The new
	 * drawable then replaces the old one in both the view and the field. A missing file or a
	 * failed decode leaves the animation as it was, and the share item is refreshed either way.
	 */
	protected void sampleAnimationAddFrame(String keyPath) {
		File file = NemoManagers.nemoFileService.getExternalKeyPathFile(keyPath);
		if (!Files.exists(file)) {
			return;
		}
		
		debugLogger.debug("sampleAnimationAddFrame:" + keyPath);
		
		Optional<Bitmap> optionalBitmap = ImageUtils.decodeAndScaleDownToBitmap(
				file.getAbsolutePath(), 0, NemoUIs.getScreenWidth(getActivity()), -1);
		if (optionalBitmap.isPresent()) {
			AnimationDrawable newAnimationDrawable = new AnimationDrawable();
			
			for (int i=0;i<animationDrawable.getNumberOfFrames();i++) {
				newAnimationDrawable.addFrame(animationDrawable.getFrame(i), SAMPLE_ANIMATION_FRAME_DURATION);
			}
			newAnimationDrawable.addFrame(new BitmapDrawable(getResources(), optionalBitmap.get()), SAMPLE_ANIMATION_FRAME_DURATION);
			sampleImage.setImageDrawable(newAnimationDrawable);
			this.animationDrawable = newAnimationDrawable;
			this.animationDrawable.setOneShot(false);
			debugLogger.debug("sampleAnimationAddFrame:" + animationDrawable.getNumberOfFrames());
			
			if(this.animationDrawable.getNumberOfFrames() > 0) {
				Drawable firstFrame = this.animationDrawable.getFrame(0);
				sampleImage.setMinimumHeight(firstFrame.getMinimumHeight());;
				sampleImage.setMinimumWidth(firstFrame.getMinimumWidth());
			}
			sampleImage.invalidate();	
			animationDrawable.start();
			progressBar.setVisibility(View.GONE);
		}
		updateShareItem();
	}
	
	/**
	 * Hook called at the end of updateView; empty here, so subclasses can show purchase state.
	 */
	protected void updatePurchaseStateAndButtons() {}

	/**
	 * Rebuilds the options menu only while the share item is hidden, so a newly cached sample can
	 * make it visible; once shown, it is left as set.
	 */
	private void updateShareItem() {
		if (shareItem != null && !shareItem.isVisible()) {
			getActivity().supportInvalidateOptionsMenu();
		}		
	}

	protected void updateView() {
		// Disables the button while the manager reports a download in progress for this code.
		boolean downloading = NemoManagers.stickerManager.isStickerPackageDownloading(itemDto.getCode());
		debugLogger.debug("updateView: " + downloading);
		if (downloading) {
			downloadButton.setEnabled(false);
		} else {
			downloadButton.setEnabled(true);
		}
		
		// Because && binds tighter than ||, the button hides when the item is neither free nor
		// owned, or when the package is already downloaded. It shows only for a free or owned item
		// that is not yet downloaded.
		if (!itemDto.isCanFree() && !itemDto.isOwned() || 
				NemoManagers.stickerManager.isStickerPackageDownloaded(itemDto.getCode())) {
			downloadButton.setVisibility(View.GONE);
		} else {
			downloadButton.setVisibility(View.VISIBLE);
		}

		updatePurchaseStateAndButtons();
	}
	
	public void purchaseRpcStarted() {
		
	}
	
}
