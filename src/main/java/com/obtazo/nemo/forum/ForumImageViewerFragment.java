/*
 * Displays one network image with touch zoom, toggles the action bar on tap, and offers a menu
 * item that saves the current image through the forum daemon, showing a toast for success or
 * failure. The tap listener, the menu and the save handling are reused by subclasses, which only
 * override getCurrentImageUrl to choose which image is saved.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.TouchImageView;
import com.obtazo.volley.toolbox.TouchNetworkImageView;

public class ForumImageViewerFragment extends BaseFragment {
	/**
	 * Set from the arguments in onCreateView and returned by getCurrentImageUrl in this class.
	 */
	private String imageUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.fragment_forum_image_viewer, container, false);

		imageUrl = ForumImageViewerActivity.CreateIntent.getImageUrl(getArguments());

		TouchNetworkImageView photoView = (TouchNetworkImageView) v.findViewById(R.id.touchImageView);

		photoView.setTouchImageViewListener(getTouchImageViewListener());

		photoView.setImageUrl(imageUrl, NemoManagers.imageLoader);

		return v;
	}

	protected TouchImageView.TouchImageViewListener getTouchImageViewListener() {
		return new TouchImageView.TouchImageViewListener() {

			@Override
			public void onTap() {
				// A tap can arrive after the fragment is detached or while the activity is
				// finishing; both cases are ignored.
				if (getActivity() != null && !getActivity().isFinishing()) {
					// Assumes the host activity is a BaseFragmentActivity; the action bar may
					// still be null.
					ActionBar supportActionBar = ((BaseFragmentActivity) getActivity()).getSupportActionBar();
					if (supportActionBar != null) {
						// Each tap flips visibility: shown becomes hidden and hidden becomes
						// shown.
						if (!supportActionBar.isShowing()) {
							supportActionBar.show();
						} else {
							supportActionBar.hide();
						}
					}
				}
			}

			@Override
			public void swipeRight() {
			}

			@Override
			public void swipeLeft() {
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_forum_image_viewer, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hook overridden by subclasses so the save action targets the image actually on screen.
	 */
	protected String getCurrentImageUrl() {
		return imageUrl;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		if (item.getItemId() == R.id.saveImage) {
			// The save result arrives through the chained handlers: success shows the "downloaded"
			// string, and any Exception shows a toast built from that exception.
			addToSession(NemoManagers.forumDaemon.saveImage(getCurrentImageUrl()))
					.consume(success -> NemoUIs.showToast(getActivity(), R.string.downloaded))
					.consumeError(Exception.class, ex -> {
						NemoUIs.showToast(getActivity(), ex);
					});

			// Returning true marks the item as handled; every other item goes to the superclass.
			b = true;
		} else {
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}
}
