package com.obtazo.nemo.main;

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
}
