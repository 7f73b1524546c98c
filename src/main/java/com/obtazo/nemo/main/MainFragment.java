package com.obtazo.nemo.main;

import android.view.Menu;
import android.view.MenuItem;

import com.obtazo.nemo.BaseFragment;

public abstract class MainFragment extends BaseFragment {

	protected boolean isVisible;
	protected boolean updateNeeded = true;

	protected void doUpdate() {
	}

	/**
	 * force only marks an update pending. doUpdate runs only while visible, so a forced update
	 * while paused waits for the next onResume.
	 */
	protected void update(boolean force) {
		if (force) {
			updateNeeded = true;
		}
		if (isVisible && updateNeeded) {
			doUpdate();
			updateNeeded = false;
		}
	}

	@Override
	public final void onPause() {
		isVisible = false;
		doOnPause();
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		isVisible = true;
		update(false);
		doOnResume();
	}

	protected void doOnPause() {
	}

	protected void doOnResume() {
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        collapseActionView(); 
    }
    
    public void collapseActionView(){
        // implement by subclass
    }

    /**
     * Hides every item of the menu but the given one, e.g. while its search view is expanded.
     */
    protected void hideOtherItems(Menu menu, MenuItem item) {
        setOtherItemsVisible(menu, item, false);
    }

    /**
     * Shows every item of the menu again after {@link #hideOtherItems(Menu, MenuItem)}.
     */
    protected void showOtherItems(Menu menu, MenuItem item) {
        setOtherItemsVisible(menu, item, true);
    }

    private static void setOtherItemsVisible(Menu menu, MenuItem item, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) != item) {
                menu.getItem(i).setVisible(visible);
            }
        }
    }
}
