/*
 * Shows the user's custom stickers in a grid whose first cell adds a new one. The constructor
 * inflates the layout into this frame. init must run before updateGrid, because updateGrid reloads
 * the custom stickers from the custom sticker daemon into the adapter that init creates, and that
 * adapter is null until then. Taps go to a single listener: position zero asks to add a sticker,
 * and any other position sends the sticker at that position.
 */
package com.obtazo.nemo.chat.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.WidgetManager;
import com.obtazo.nemo.sticker.custom.CustomStickerAdapter;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;

public class CustomStickerGrid extends AbstractEmojiGrid {
	
	private final GridView gridView;
	private CustomStickerAdapter customStickerAdapter;
	private final RelativeLayout manageCustomStickerBtn;

	public CustomStickerGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final LayoutInflater inflater = LayoutInflater.from(context);		
		final View view = inflater.inflate(R.layout.view_custom_sticker_grid, this);
		
		gridView = (GridView)view.findViewById(R.id.gridView);
		manageCustomStickerBtn = (RelativeLayout)findViewById(R.id.manageCustomStickerBtn);
	}
	
	public void init(final WidgetManager.OnCustomStickerListener onCustomStickerSendListener, final ImageLoader imageLoader){
		// The adapter is kept in a field so updateGrid can reset its contents rather than replace
		// it.
		customStickerAdapter = new CustomStickerAdapter(this.getContext(), imageLoader, true);
		
		gridView.setAdapter(customStickerAdapter);		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the first cell is the "add" entry
				if(position == 0){
					onCustomStickerSendListener.onCustomStickerAdd();
				} else {
					// Positions after zero are read back from the adapter, so they line up with
					// whatever list its last reset received.
					CustomSticker customSticker = (CustomSticker)parent.getAdapter().getItem(position);
					onCustomStickerSendListener.onCustomStickerSend(customSticker);
				}
			}
		});
	}
	
	public void setOnManageButtonClickListener(OnClickListener onClickListener){
		manageCustomStickerBtn.setOnClickListener(onClickListener);
	}
	
	@Override
	public void updateGrid(String emojiTypeOrCategoryCode) {
		// The code argument is not read; each call asks the daemon for all stored custom stickers
		// again.
		final List<CustomSticker> customStickers = NemoManagers.customStickerDaemon.listAll();
		customStickerAdapter.reset(customStickers);
	}
}
