/*
 * Shows a popup row of four brush buttons above an anchor view and keeps exactly one of them
 * marked as selected. The secret flag picks a second set of icons and a second item background. A
 * click on an item reports its position and action id to the listener and moves the selection to
 * that item. The popup then closes unless the item is sticky. The caller's dismiss listener is
 * called only when the popup closes without a click on an item.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obtazo.nemo.R;

import java.util.ArrayList;
import java.util.List;

public class BrushsQuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private final LayoutInflater mInflater;
	private final List<LinearLayout> itemLayouts = new ArrayList<LinearLayout>();
	/**
	 * Fixed at construction; chooses the brush drawables and each item's background.
	 */
	private final boolean secret;
	
	private LinearLayout mRootView;
	
	private OnDismissListener mDismissListener;
	private OnActionItemClickListener mItemClickListener;

	/**
	 * The index in the root layout where the next item goes, and the position reported to the
	 * click listener; both start at 0 and go up together with each item added.
	 */
	private int mInsertPos;
	private int mChildPos;
	/**
	 * Measured on the first show and then kept.
	 */
	private int rootWidth = 0;
	
	/**
	 * Set when a click closes the popup, so onDismiss does not forward that close to the caller's
	 * listener.
	 */
	private boolean mDidAction;

	public interface OnActionItemClickListener {
		public abstract void onItemClick(BrushsQuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	public BrushsQuickAction(Context context, boolean secret) {
		super(context, false, true);
		
		this.secret = secret;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mChildPos = 0;

		// Must run before the addActionItem calls below, which add their views into mRootView.
		setRootViewId(R.layout.popup_brushs);
		
		if(secret) {
			// The action ids 0 to 3 match the positions the items get.
			addActionItem(new ActionItem(0, context.getResources().getDrawable(R.drawable.paint_brush_01_btn_secret)));
			addActionItem(new ActionItem(1, context.getResources().getDrawable(R.drawable.paint_brush_02_btn_secret)));
			addActionItem(new ActionItem(2, context.getResources().getDrawable(R.drawable.paint_brush_03_btn_secret)));
			addActionItem(new ActionItem(3, context.getResources().getDrawable(R.drawable.paint_brush_04_btn_secret)));
		} else {
			addActionItem(new ActionItem(0, context.getResources().getDrawable(R.drawable.paint_brush_01_btn)));
			addActionItem(new ActionItem(1, context.getResources().getDrawable(R.drawable.paint_brush_02_btn)));
			addActionItem(new ActionItem(2, context.getResources().getDrawable(R.drawable.paint_brush_03_btn)));
			addActionItem(new ActionItem(3, context.getResources().getDrawable(R.drawable.paint_brush_04_btn)));
		}
	}

	public void setRootViewId(int id) {
		// The view is inflated without a parent, so its layout params are set by hand.
		mRootView = (LinearLayout) mInflater.inflate(id, null);

		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mRootView);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);

		Drawable icon = action.getIcon();

		LinearLayout container 	= (LinearLayout) mInflater.inflate(R.layout.action_item_brush, null);
		
		if(secret) {
			container.setBackgroundResource(R.drawable.btn_background_secret);
		}

		final ImageView itemImageView = (ImageView) container.findViewById(R.id.imageview);

		if (icon != null) {
			itemImageView.setImageDrawable(icon);
		} else {
			// An item without an icon keeps its place in the row but shows no image.
			itemImageView.setVisibility(View.GONE);
		}
		
		itemLayouts.add(container);
		
		// The first item added starts out with its image marked as selected.
		if (itemLayouts.size() == 1) {
			itemImageView.setSelected(true);
		}
		
		// Copied into finals so that each click handler reports the position and id its own item
		// had when it was added.
		final int pos = mChildPos;
		final int actionId = action.getActionId();
		
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout lLayout = (LinearLayout) v;
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(BrushsQuickAction.this, pos, actionId);
				}
				// For a non-sticky item, mDidAction is set before dismiss so that onDismiss skips
				// the caller's listener.
				if (!getActionItem(pos).isSticky()) {
					mDidAction = true;
					dismiss();
				}
				
				// Clears every item and then selects the clicked one, so exactly one container is
				// selected; this runs even after the popup has closed.
				for(LinearLayout layout : itemLayouts) {
					layout.setSelected(false);
				}
				lLayout.setSelected(true);
			}
		});

		// Items go in at index 0, 1, 2 and so on, ahead of any children the inflated layout
		// already has.
		mRootView.addView(container, mInsertPos);

		mChildPos++;
		mInsertPos++;
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}
	
	public boolean isSecret() {
		return secret;
	}

	public void show (View anchor) {
		preShow(anchor);

		// Reset on every show, so a click from an earlier showing does not mute this dismiss.
		mDidAction = false;
		
		int[] location = new int[2];
		
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
			+ anchor.getWidth(), location[1] + anchor.getHeight());

		// The popup is measured here so that its height is known before placing it.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();

		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}

		// Place the popup directly above the anchor, aligned with its left edge
		int xPos = anchorRect.left;
		
		// With the anchor's top at y 800 and a popup 120 tall, the popup's top lands at 680.
		int yPos =  anchorRect.top - rootHeight;

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	/**
	 * Returns the index of the first selected container, or -1 when none is selected.
	 */
	public int getSelectedActionIndex() {
		for(int i = 0; i < itemLayouts.size(); i++) {
			if(itemLayouts.get(i).isSelected()) {
				return i;
			}
		}
		
		return -1;
	}
	
	public void setSelectedAction(int index) {
		// Indexes outside the range of items are ignored and leave the selection as it is.
		if(index < 0 || index >= itemLayouts.size()) {
			return;
		}
		
		for(int i = 0; i < itemLayouts.size(); i++) {
			itemLayouts.get(i).setSelected(false);
		}
		
		itemLayouts.get(index).setSelected(true);
	}

	public void setOnDismissListener(OnDismissListener listener) {
		// Registers this object as the popup's own dismiss listener, so that closes pass through
		// onDismiss, which filters them before calling the caller's listener.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}
}
