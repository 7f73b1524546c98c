/*
 * Shows all of a forum article's original-size images in a swipeable pager, opening on the image
 * the caller picked and keeping the title as "current/total". onCreateView reads the picked URL
 * and the article from the fragment arguments and builds the ordered list of original URLs from
 * the article's thumbnails. It then backs the pager with an adapter that inflates one zoomable
 * network image per page. A page-change listener keeps the title current, and getCurrentImageUrl
 * is overridden so the inherited save-image action saves the page on screen.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.article.NormalArticle;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.volley.toolbox.TouchNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class ForumImageSwitcherFragment extends ForumImageViewerFragment {
	private ViewPager photoViewPager;
	/**
	 * Filled in onCreateView in the article's thumbnail order; pager positions index straight into
	 * it, so it must exist before the adapter and listener read it.
	 */
	private List<String> originalUrls;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Lets the parent's onCreateOptionsMenu add the save-image item, since this override
		// replaces the parent's onCreateView entirely.
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.fragment_forum_image_switcher, container, false);

		String imageUrl = ForumImageViewerActivity.CreateIntent.getImageUrl(getArguments());

		NormalArticle article = ForumImageViewerActivity.CreateIntent.getArticle(getArguments());

		originalUrls = new ArrayList<>();

		for (ThumbnailUrl each : article.resolveThumbnailUrls()) {
			originalUrls.add(each.getOriginal());
		}

		photoViewPager = (ViewPager) v.findViewById(R.id.photoViewPager);

		@SuppressWarnings("deprecation")
		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public int getCount() {
				return originalUrls.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself as its key, so identity comparison
				// is enough.
				return arg0 == arg1;
			}

			@Override
			public View instantiateItem(ViewGroup container, int position) {
				TouchNetworkImageView networkPhotoView = (TouchNetworkImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.view_touch_network_imageview, container, false);
				networkPhotoView.setImageUrl(originalUrls.get(position), NemoManagers.imageLoader);
				// The pager does not attach pages itself; the view is added here and removed again
				// in destroyItem.
				container.addView(networkPhotoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Reuses the parent's listener so a tap toggles the action bar on every page.
				networkPhotoView.setTouchImageViewListener(getTouchImageViewListener());
				return networkPhotoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

		};

		photoViewPager.setAdapter(adapter);

		// For example, if the picked URL is the third of five, indexOf gives 2, so the pager opens
		// on page 3 and the title reads "3/5".
		photoViewPager.setCurrentItem(originalUrls.indexOf(imageUrl));

		setTitle(originalUrls.indexOf(imageUrl) + 1 + "/" + originalUrls.size());

		photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Java evaluates left to right, so pos + 1 is added numerically before the string
				// concatenation; pos 0 of 5 gives "1/5".
				setTitle(pos + 1 + "/" + originalUrls.size());
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		return v;
	}

	@Override
	protected String getCurrentImageUrl() {
		// Used by the parent's save action, so the image saved is the page currently visible.
		return originalUrls.get(photoViewPager.getCurrentItem());
	}

}
