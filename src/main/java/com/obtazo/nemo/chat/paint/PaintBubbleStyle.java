/*
 * Provides speech-bubble backgrounds for paint items, each backed by a nine-patch resource, where
 * resource id 0 means no bubble. wrapRect computes the area the bubble needs around a content
 * rectangle. drawWrapRect draws the nine-patch over that area and returns it. loadDrawable keeps
 * the drawable behind a soft reference, so it is reloaded from resources only after its memory has
 * been reclaimed.
 */
package com.obtazo.nemo.chat.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.obtazo.nemo.R;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;

class PaintBubbleStyle {
	/**
	 * The list order is the order in which styles are offered. The last entry, with id 0, leaves
	 * content undecorated, and the list from Arrays.asList has a fixed size.
	 */
	public final static List<PaintBubbleStyle> ALL_STYLES = Arrays.asList(
			new PaintBubbleStyle(R.drawable.paint_bubble_style_05),
			new PaintBubbleStyle(R.drawable.paint_bubble_style_06),
			new PaintBubbleStyle(R.drawable.paint_bubble_style_01),
			new PaintBubbleStyle(R.drawable.paint_bubble_style_02),
			new PaintBubbleStyle(R.drawable.paint_bubble_style_03),
			new PaintBubbleStyle(R.drawable.paint_bubble_style_04),
			new PaintBubbleStyle(0));

	/**
	 * The soft reference lets the garbage collector free the drawable under memory pressure; a
	 * null from get() makes loadDrawable reload it.
	 */
	private SoftReference<NinePatchDrawable> cached;
	private final int resourceId;

	public PaintBubbleStyle(int resourceId) {
		this.resourceId = resourceId;
	}

	public void apply(View view) {
		view.setBackgroundResource(resourceId);
	}
	
	/**
	 * @return rect to paint this decorated drawable
	 */
	public Rect drawWrapRect(Context context, Canvas canvas, Rect rect) {
		if (resourceId != 0) {
			NinePatchDrawable drawable = loadDrawable(context);
			Rect wrapRect = wrapRect(context, rect);
			drawable.setBounds(wrapRect);
			drawable.draw(canvas);
			return wrapRect;
		}
		// With no bubble, the content rect is returned unchanged and nothing is drawn.
		return rect;
	}

	private NinePatchDrawable loadDrawable(Context context) {
		NinePatchDrawable ninePatchDrawable = null;
		if (cached != null) {
			ninePatchDrawable = cached.get();
			if (ninePatchDrawable != null) {
				return ninePatchDrawable;
			}
		}
		ninePatchDrawable = (NinePatchDrawable) context.getResources()
				.getDrawable(resourceId);
		cached = new SoftReference<NinePatchDrawable>(ninePatchDrawable);
		return ninePatchDrawable;
	}
	
	/**
		@return a rect enlarged from the input rect by the nine-patch padding, at least the drawable's intrinsic size.
	 */
	public Rect wrapRect(Context context, Rect rect) {
		if (resourceId != 0) {
			NinePatchDrawable ninePatchDrawable = loadDrawable(context);
			float width = ninePatchDrawable.getIntrinsicWidth();
			float height = ninePatchDrawable.getIntrinsicHeight();
			
			Rect padding = new Rect();
			ninePatchDrawable.getPadding(padding);
			// The rect grows by the nine-patch padding on each side. For example, content
			// (100,100,200,150) with 10 px of padding becomes (90,90,210,160), which is 120 by 70.
			Rect baseRect = new Rect(rect.left - padding.left, rect.top - padding.top, 
					rect.right + padding.right, rect.bottom + padding.bottom);
			
			// Any shortfall against the intrinsic size is split evenly across both sides.
			// Continuing the example with a 100 by 100 drawable, factorX is 0 and factorY is 30,
			// so the result is (90,75,210,175); a rect already big enough is not changed.
			float factorX = Math.max(0, width - baseRect.width());
			float factorY = Math.max(0, height - baseRect.height());
			Rect targetRect = new Rect(
					Math.round(baseRect.left - factorX / 2),
					Math.round(baseRect.top - factorY / 2),
					Math.round(baseRect.right + factorX / 2),
					Math.round(baseRect.bottom + factorY / 2));
			return targetRect;
		}
		
		return rect;
	}

}
