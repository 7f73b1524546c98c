/*
 * Shows the stickers of one category in a grid, with a shop button and a preview popup drawn over
 * a dimming mask. updateGrid installs a new adapter and new handlers for the given category and
 * closes any open preview. The download callbacks later hide the spinner and refresh the grid or
 * the open preview as files arrive. When previews are enabled in preferences, a first tap previews
 * a sticker and a second tap on the same sticker sends it; when they are off, a tap sends it at
 * once.
 */
package com.obtazo.nemo.chat.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.StickerAdapter;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;

public class StickerGrid extends AbstractEmojiGrid {

	private final GridView stickerGrid;
	private final ProgressBar stickerDownloadProgressBar;
	private final TextView stickerShopTextView;
	private final RelativeLayout stickerShopBtn;
	private final StickerPreviewLayout stickerPreviewLayout;
	private final View maskView;
	private ImageLoader imageLoader;
	private OnStickerClickListener listener;

	private String categoryCode;
	private StickerAdapter stickerAdapter;

	/**
	 * previewCode is the sticker last passed to preview; touchDownPreviewCode keeps that code only
	 * if its preview was still open when the current touch began, and null otherwise.
	 */
	private String previewCode;
	private String touchDownPreviewCode;

	/**
	 * The first preview call clears this flag, because that call must wait for a layout pass
	 * before it can measure the popup.
	 */
	private boolean firstTimeRender = true;


	public StickerGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = LayoutInflater.from(context);		
		final View view = inflater.inflate(R.layout.view_sticker_grid, this);
		stickerGrid = (GridView)view.findViewById(R.id.gridView);
		stickerDownloadProgressBar = (ProgressBar)view.findViewById(R.id.stickerDownloadProgressBar);
		stickerShopTextView = (TextView)view.findViewById(R.id.stickerShopTextView);
		stickerShopBtn = (RelativeLayout)findViewById(R.id.stickerShopBtn);
		stickerPreviewLayout = (StickerPreviewLayout)findViewById(R.id.stickerPreviewLayout);
		maskView = findViewById(R.id.stickerPreviewMask);
	}

	public void init(OnStickerClickListener listener, ImageLoader imageLoader) {
		this.listener = listener;
		this.imageLoader = imageLoader;
	}
	
	@Override
	public boolean isStickerMode(){
		return true;
	}

	public void setOnShopBtnClickListener(OnClickListener onClickListener){
		stickerShopBtn.setOnClickListener(onClickListener);
	}

	@Override
	public void updateGrid(String categoryCode) {
		this.categoryCode = categoryCode;

		// The spinner stays visible until at least one thumbnail of this category has been
		// downloaded; the completion callbacks below hide it later.
		stickerDownloadProgressBar.setVisibility(NemoManagers.stickerManager.isAnyStickerThumbnailDownloaded(categoryCode) ? View.GONE : View.VISIBLE);
		stickerAdapter = new StickerAdapter(this.getContext(), categoryCode, imageLoader);		
		stickerGrid.setAdapter(stickerAdapter);		
		stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View anchorView, int position, long id) {
				final StickerDto sticker = (StickerDto)parent.getAdapter().getItem(position);
				
				if(NemoManagers.pref.isStickerPreviewEnabled()){
					// a second tap on the previewed sticker sends it
					if(stickerPreviewLayout.isPreviewing(sticker.getCode()) || sticker.getCode().equals(touchDownPreviewCode)){
						restorePreviewerState();
						listener.onStickerClick(sticker.getCode());
					} else {
						preview(anchorView, sticker);
					}
				} else {
					restorePreviewerState();
					listener.onStickerClick(sticker.getCode());
				}
			}
		});
		// Runs on every touch event before the GridView handles it: it records the open preview at
		// ACTION_DOWN, then closes the preview, and returning false lets the grid still process
		// the touch and deliver clicks.
		stickerGrid.setOnTouchListener((View v, MotionEvent ev) -> {
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				touchDownPreviewCode = (previewCode != null && stickerPreviewLayout.isPreviewing(previewCode)) ? previewCode : null;
			}
			restorePreviewerState(); return false;} );

		stickerShopTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sticker_shop, 0, NemoManagers.pref.isStickerShopUpdated() ? R.drawable.icon_new : 0, 0);
		
		restorePreviewerState();
	}

	private void restorePreviewerState(){
		stickerPreviewLayout.close();		
		maskView.setVisibility(View.GONE);
	}

	public void updateStickerPackageComplete(String stickerPackageCode) {
		// Callbacks that arrive before the first updateGrid are ignored.
		if(stickerAdapter == null || categoryCode == null){
			return;
		}

		List<String> stickerPackages = NemoManagers.stickerManager.listSendableStickerPackageCodes(categoryCode);
		// Only a package that can be sent from the category on screen triggers a refresh; a null
		// list is treated as containing none.
		if(stickerPackages != null && stickerPackages.contains(stickerPackageCode)){
			stickerDownloadProgressBar.setVisibility(View.GONE);
			stickerAdapter.notifyDataSetChanged();
		}
	}

	public void updateStickerComplete(String code) {
		if(stickerPreviewLayout.isPreviewing(code)){
			stickerPreviewLayout.refreshPngImageView();
		}
	}

	public void updateStickerThumbnailComplete(String code) {
		if(stickerAdapter == null || categoryCode == null){
			return;
		}

		// Refreshes once if the finished thumbnail belongs to the category on screen; the loop
		// stops at the first match.
		List<StickerDto> stickers = NemoManagers.stickerManager.listSendableStickers(categoryCode);
		for(StickerDto sticker : stickers){
			if(!sticker.getCode().equals(code)){
				continue;
			}
			stickerDownloadProgressBar.setVisibility(View.GONE);
			stickerAdapter.notifyDataSetChanged();
			break;
		}
	}

	public void preview(final View anchorView, final StickerDto sticker){
		maskView.setVisibility(View.VISIBLE);
		previewCode = sticker.getCode();

		if(firstTimeRender){
			// On the first render the stickerPreviewLayout is not measured yet, so wait for layout
			firstTimeRender = false;
			final View stickerPreviewLayoutView = findViewById(R.id.stickerPreviewLayout);
			final ViewTreeObserver observer = stickerPreviewLayoutView.getViewTreeObserver();			
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					moveStickerPreview(anchorView);
					stickerPreviewLayout.preview(sticker, listener);
					// Removed after the first callback so that later layout passes do not move or
					// restart the preview.
					observer.removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			moveStickerPreview(anchorView);
			stickerPreviewLayout.preview(sticker, listener);
		}
	}

	protected void moveStickerPreview(final View anchorView) {
		// Centres the popup on the anchor by subtracting half of (popup size minus 64dp in
		// pixels), then clamps it between 0 and the mask's far edge minus the popup size. Example:
		// popup width 300px, 64dp = 128px, anchor x 20px gives 20 - 86 = -66, which is clamped to
		// 0. Vertical placement uses the preview size dimension instead of the measured height.
		float stickerPreviewSize = this.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_preview_size);

		float x = Math.min(maskView.getMeasuredWidth() + ViewHelper.getX(maskView) - stickerPreviewLayout.getMeasuredWidth(),
				Math.max(0, ViewHelper.getX(anchorView) - (stickerPreviewLayout.getMeasuredWidth() - NemoUIs.toPixel(this.getContext(), 64)) / 2));
		float y = Math.min(maskView.getMeasuredHeight() + ViewHelper.getY(maskView) - stickerPreviewSize,
				Math.max(0, ViewHelper.getY(anchorView) - (stickerPreviewSize - NemoUIs.toPixel(this.getContext(), 64)) / 2));	

		ViewHelper.setX(stickerPreviewLayout, x);
		ViewHelper.setY(stickerPreviewLayout, y);
	}	

	/**
	 * Closes any open preview and hides the mask when the panel goes away.
	 */
	public void onHide() {
		restorePreviewerState();
	}

	
	public interface OnStickerClickListener {
		void onStickerClick(String code);
	}
}
