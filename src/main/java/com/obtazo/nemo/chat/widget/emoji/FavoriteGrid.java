/*
 * Shows the favorite emojis and stickers saved in preferences in one shared grid. init fixes the
 * two listeners, the image loader and which of the two kinds to include. Each updateGrid call
 * rebuilds the adapter from preferences, so new favorites appear only after the next call. On a
 * tap, the adapter decides whether the cell is a sticker: sticker cells go to the sticker listener
 * and the rest go to the emoji listener, and both receive the cell's string code.
 */
package com.obtazo.nemo.chat.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.FavoriteAdapter;
import com.obtazo.nemo.util.ImageLoader;

import java.util.Collections;
import java.util.List;

public class FavoriteGrid extends AbstractEmojiGrid {
	
	private final GridView emojiGrid;
	
	private EmojiGrid.OnEmojiClickListener onEmojiClickListener;
	private StickerGrid.OnStickerClickListener onStickerClickListener;
	private ImageLoader imageLoader;
	/**
	 * When either flag is false, updateGrid swaps the matching preference list for an empty one,
	 * so that kind never appears in the grid.
	 */
	private boolean containsEmoji; 
	private boolean containsSticker;
	
	public FavoriteGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final LayoutInflater inflater = LayoutInflater.from(context);		
		final View view = inflater.inflate(R.layout.view_favorite_emoji_grid, this);
		emojiGrid = (GridView)view.findViewById(R.id.gridView);
	}
	
	public void init(EmojiGrid.OnEmojiClickListener onEmojiClickListener, StickerGrid.OnStickerClickListener onStickerClickListener, ImageLoader imageLoader, boolean containsEmoji, boolean containsSticker){
		this.onEmojiClickListener = onEmojiClickListener;
		this.onStickerClickListener = onStickerClickListener;
		this.imageLoader = imageLoader;
		this.containsEmoji = containsEmoji;
		this.containsSticker = containsSticker;
	}
	
	@Override
	public void updateGrid(String typeOrCategory) {
		// typeOrCategory is not read; the content depends only on the flags set in init and on the
		// stored favorites.
		List<String> emojiCodes = containsEmoji ? NemoManagers.pref.getFavoriteEmojis() : Collections.emptyList();
		List stickers = containsSticker ? NemoManagers.pref.getFavoriteStickers() : Collections.emptyList();
		
		final FavoriteAdapter adapter = new FavoriteAdapter(this.getContext(), emojiCodes, stickers, imageLoader);
		emojiGrid.setAdapter(adapter);
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String code = (String)parent.getItemAtPosition(position);
				if(adapter.isSticker(position)){
					onStickerClickListener.onStickerClick(code);
				} else {
					onEmojiClickListener.onEmojiClick(code);
				}
			}
		});
	}
}
