/*
 * Contract that supplies a tab pager with fragments and titles, and maps tags to positions.
 */
package com.obtazo.nemo.home;

import android.support.v4.app.Fragment;

public interface SpaceTabFragmentsFactory<T> {

	int getCount();
	Fragment newInstance(int position);
	CharSequence getPageTitle(int position);
	int getPosition(T tag);
	T getTag(int position);

}
