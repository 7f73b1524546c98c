/*
 * Adapts a SpaceTabFragmentsFactory to a fragment pager and a tab strip. Pages, titles and
 * positions are delegated to the factory. Tab views are inflated once, cached by position and
 * tagged with the factory's tag, so unread counts can later be set by tag.
 */
package com.obtazo.nemo.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.widget.CountBubbleView;

import java.util.ArrayList;
import java.util.List;

public class SpaceTabPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

	private SpaceTabFragmentsFactory factory;
	private List<View> tabViews;

	public SpaceTabPagerAdapter(FragmentManager fm, SpaceTabFragmentsFactory factory) {
		super(fm);
		this.factory = factory;
		this.tabViews = new ArrayList<View>();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return factory.getPageTitle(position);
	}

	@Override
	public int getCount() {
		return factory.getCount();
	}

	@Override
	public Fragment getItem(int position) {
		return factory.newInstance(position);
	}

	/**
	 * Overload taking a HomeTab, so it does not replace the pager's getItemPosition(Object); it
	 * maps the tab to a position through the factory.
	 */
	public int getItemPosition(HomeActivity.HomeTab tab) {
		return factory.getPosition(tab);
	}

	@Override
	public View getCustomTabView(ViewGroup viewGroup, int position) {
			View tabViewLayout;

			// The cache is indexed by position, so tabs are expected to be requested first in
			// order 0, 1, 2, and after that they are reused from the list.
			if (this.tabViews.size() > position) {
				tabViewLayout = this.tabViews.get(position);
			} else {
				tabViewLayout = LayoutInflater.from(viewGroup.getContext()).inflate(
						R.layout.item_home_toolbar_tab, viewGroup, false);
				tabViewLayout.setTag(factory.getTag(position));
				this.tabViews.add(tabViewLayout);

				TextView tabTitle = (TextView) tabViewLayout.findViewById(R.id.tabTitle);
				tabTitle.setText(getPageTitle(position));
				tabViewLayout = tabViews.get(position);
			}

			return tabViewLayout;
	}

	public void updateCount(Object tag, long unreadCount) {
		// Sets the count on the first cached tab whose tag equals the given tag; if no tab view
		// has been built for that tag yet, nothing changes.
		for (View tabView : tabViews) {
			if (tag.equals(tabView.getTag())) {
				CountBubbleView tabUnreadCount = (CountBubbleView)tabView.findViewById(R.id.tabUnreadCount);
				tabUnreadCount.setCount(unreadCount);
				break;
			}
		}
	}

}
