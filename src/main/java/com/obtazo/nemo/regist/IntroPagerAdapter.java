/*
 * Supplies the intro pager with four pages, each an IntroFragment built for one layout in
 * layoutIds.
 */
package com.obtazo.nemo.regist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obtazo.nemo.R;

public class IntroPagerAdapter extends FragmentPagerAdapter {
	private int[] layoutIds = new int[] {
			R.layout.fragment_intro_1,
			R.layout.fragment_intro_2,
			R.layout.fragment_intro_3,
			R.layout.fragment_intro_4 };

	public IntroPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions run from 0 to getCount() minus one; each index picks the matching layout id
		// and passes it under the key IntroFragment reads.
		IntroFragment introFragment = new IntroFragment();
		Bundle args = new Bundle();
		args.putInt("layoutResId", layoutIds[position]);
		introFragment.setArguments(args);

		return introFragment;
	}

	@Override
	public int getCount() {
		return layoutIds.length;
	}
}
