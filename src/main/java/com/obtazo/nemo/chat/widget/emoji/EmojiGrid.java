/*
 * Shows the emojis of one emoji type in a grid and reports taps by emoji code. init only stores
 * the listener, and each updateGrid call builds a new adapter and click handler for the requested
 * type. init should therefore run before the first tap reaches the grid.
 */
package com.obtazo.nemo.chat.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiAdapter;
import com.obtazo.nemo.chat.EmojiUtil;

import java.util.List;

public class EmojiGrid extends AbstractEmojiGrid {

	private final GridView emojiGrid;
	private OnEmojiClickListener listener;

	public EmojiGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = LayoutInflater.from(context);		
		final View view = inflater.inflate(R.layout.view_emoji_grid, this);
		emojiGrid = (GridView)view.findViewById(R.id.gridView);
	}
	
	public void init(OnEmojiClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void updateGrid(String emojiTypeOrCategoryCode) {
		// The code must be the exact name of an EmojiUtil.EmojiType constant; valueOf throws
		// IllegalArgumentException for any other string and NullPointerException for null.
		final List<String> emojiCodes = EmojiUtil.getEmojiCodes(EmojiUtil.EmojiType.valueOf(emojiTypeOrCategoryCode));

		emojiGrid.setAdapter(new EmojiAdapter(this.getContext(), emojiCodes));
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String emojiCode = (String)parent.getItemAtPosition(position);
				listener.onEmojiClick(emojiCode);
			}
		});
	}


	public interface OnEmojiClickListener {
		void onEmojiClick(String code);
	}
}
