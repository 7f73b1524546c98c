/*
 * Base fragment for a result list driven by a search box in the action bar. Subclasses supply the
 * adapter and the search helper, and decide what to show for results or an empty query.
 * onCreateView inflates the list and the progress wheel and asks for an options menu.
 * onCreateOptionsMenu then adds the search item, expands it and creates the helper. The helper
 * reports back through SearchResultView, which switches between the list and the progress wheel.
 * onDestroy passes destruction on to the helper.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MenuItemCompat.OnActionExpandListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.AbstractSearchViewHelper.SearchResultView;
import com.obtazo.nemo.forum.widget.LikeAnimationImageView;
import com.obtazo.nemo.util.NemoUIs;

public abstract class AbstractSearchFragment<T> extends BaseFragment implements
		SearchResultView<T> {

	protected LikeAnimationImageView likeAnimationImageView;
	/**
	 * Null until initSearchItem finds the search menu item, so callers must allow for no helper.
	 */
	protected AbstractSearchViewHelper<?, T> helper;
	protected RecyclerView recyclerView;
	private SearchView searchView;
	private View progressWheel;

	public AbstractSearchFragment() {
		super();
	}

	/**
	 * Does nothing when the menu has no searchItem; searchView and helper then stay unset.
	 */
	protected void initSearchItem(Menu menu) {

		final MenuItem searchItem = menu.findItem(R.id.searchItem);
		if (searchItem != null) {

			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			NemoUIs.formatSearchView(searchView, getHint());
			MenuItemCompat.setOnActionExpandListener(searchItem,
					new OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionCollapse(
								MenuItem item) {
							// Clears the text without submitting it before close() runs, so
							// collapsing starts no search.
							searchView.setQuery("", false);
							close();
							return true;
						}

						@Override
						public boolean onMenuItemActionExpand(
								MenuItem item) {
							return true;
						}

					});

			// Expands the item at once, so the search box is open as soon as the menu is built.
			MenuItemCompat.expandActionView(searchItem);
			// Must come after searchView is assigned, because the helper's constructor attaches
			// its listeners to that view.
			helper = getSearchViewHelper(searchView, this);
		}

	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The guard skips inflating, and so skips creating a second helper, when the menu already
		// holds the search item.
		if(menu.findItem(R.id.searchItem) == null){
			inflater.inflate(R.menu.fragment_search_list, menu);
			initSearchItem(menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_search_list, container,
				false);
		recyclerView = (RecyclerView) view.findViewById(R.id.resultListView);
		likeAnimationImageView = (LikeAnimationImageView) view.findViewById(R.id.likeAnimationImageView);
		progressWheel = view.findViewById(R.id.progressWheel);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(getAdapter());

		// If a subclass returns false, Android never calls onCreateOptionsMenu, so no search box
		// or helper is created.
		setHasOptionsMenu(hasOptionMenu());
		return view;
	}

	protected int getHint() {

		return R.string.search_forum_placeholder;
	}

	protected boolean hasOptionMenu() {

		return true;
	}

	

	@Override
	public void searchBegin() {

		// INVISIBLE rather than GONE keeps the list's layout space while the progress wheel shows.
		recyclerView.setVisibility(View.INVISIBLE);
		progressWheel.setVisibility(View.VISIBLE);
	}

	@Override
	public void searchDone() {

		recyclerView.setVisibility(View.VISIBLE);
		progressWheel.setVisibility(View.INVISIBLE);
	}

	@Override
	public void searchSuccess(T result) {
		
		searchDataSuccess(result);
	}

	protected abstract void searchDataSuccess(T result);
	
	@Override
	public void searchEmpty() {
		
		searchDataEmpty();
	}
	protected abstract void searchDataEmpty();
	protected abstract RecyclerView.Adapter getAdapter();
	protected abstract AbstractSearchViewHelper<?, T> getSearchViewHelper(final SearchView searchView, final SearchResultView<T> resultView);
	
	
	@Override
	public void onDestroy() {
		
		// The helper exists only if the search menu item was set up.
		if(helper != null){
			helper.onDestroy();
		}
		
		super.onDestroy();
	}

	

}
