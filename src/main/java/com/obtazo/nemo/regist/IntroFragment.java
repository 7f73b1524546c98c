/*
 * Shows one intro page by inflating the layout resource id passed in its arguments under
 * "layoutResId".
 */
package com.obtazo.nemo.regist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class IntroFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Arguments must be set before the view is created, as IntroPagerAdapter.getItem does.
		int layoutResId = getArguments().getInt("layoutResId");

		View v = inflater.inflate(layoutResId, container, false);

		return v;
	}
}
