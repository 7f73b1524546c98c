/*
 * Forum search screen with a hashtag tab and a board tab in a view pager, driven by a search view
 * in the toolbar menu. Creation sets up the toolbar, the pager and a broadcast receiver. Building
 * the menu then expands the search view, creates the search helper and applies any hashtag passed
 * in the launch intent. The helper reports progress through the SearchResultView callbacks, which
 * are forwarded to every attached AbstractSearchFragment. Forum event broadcasts switch tabs, and
 * collapsing the search view either returns to the hashtag tab or closes the screen.
 */
package com.obtazo.nemo.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ForumEvent;
import com.obtazo.nemo.home.SpaceTabFragmentsFactory;
import com.obtazo.nemo.home.SpaceTabPagerAdapter;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class SearchForumActivity extends BaseFragmentActivity implements AbstractSearchViewHelper.SearchResultView<SearchForumVM>, Searchable {

    /**
     * Guards onDestroy so it unregisters the receiver only when registerReceiver was called with
     * it.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Tab passed to the adapter to choose the pager's starting page.
     */
    private SearchForumTab DEFAULT_TAB = SearchForumTab.HASHTAGS;

    private final DataChangeBroadcastReceiver receiver = new DataChangeBroadcastReceiver();

    ViewPager pager;

    SearchView searchView;

    /**
     * Created in initSearchItem once the search view exists and null until then, so submitSearch
     * relies on the options menu having been built.
     */
    private SearchForumHelper helper;

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_forum);

        initToolbar();
        initTab();
        // Registered last, after the pager exists, since the receiver calls pager.setCurrentItem.
        registReceivers();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    private void initTab() {
        pager = (ViewPager)findViewById(R.id.pager);
        TabLayout tabs = (TabLayout)findViewById(R.id.tabs);
        // View elevation is available only from Lollipop on, so older devices get a flat tab bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tabs.setElevation(NemoUIs.toPixel(this, 6));
        }
        tabs.setTabMode(TabLayout.MODE_FIXED);

        // Set margin
        int marginPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // 4 dp is scaled by display density, giving for example 8 px at density 2.0, and is used
        // as the gap between pages.
        pager.setPageMargin(marginPixels);

        SpaceTabFragmentsFactory<SearchForumTab> factory = new SpaceTabFragmentsFactory<SearchForumTab>() {
            @Override
            public Fragment newInstance(int position) {
                // Pages map to tabs by declaration order, so position 0 is HASHTAGS and position 1
                // is BOARDS. The hashtag fragment gets the launch extras as arguments only when
                // those extras name the HASHTAGS tab.
                Fragment fragment = SearchForumTab.getAvailable()[position].getFragment();
                if (fragment instanceof SearchForumHashtagFragment) {
                    Bundle bundle = SearchForumActivity.this.getIntent().getExtras();
                    if (bundle != null) {
                        SearchForumTab type = CreateIntent.getSearchForumTab(bundle);
                        if (type == SearchForumTab.HASHTAGS) {
                            fragment.setArguments(bundle);
                        }
                    }
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return SearchForumTab.getAvailable().length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return SearchForumTab.getAvailable()[position].getTitle(SearchForumActivity.this);
            }

            @Override
            public SearchForumTab getTag(int position) {
                return SearchForumTab.getAvailable()[position];
            }

            @Override
            public int getPosition(SearchForumTab tag) {
                // ArrayUtils.indexOf yields -1 for a tag that is not in the array, including null.
                SearchForumTab[] tabs = SearchForumTab.getAvailable();
                return ArrayUtils.indexOf(tabs,tag);
            }
        };

        SpaceTabPagerAdapter adapter = new SpaceTabPagerAdapter(getSupportFragmentManager(),factory);
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
        tabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager){});
        pager.setCurrentItem(adapter.getItemPosition(DEFAULT_TAB));
    }

    @Override
    protected ActionBarStyle getActionBarStyle() {
        return ActionBarStyle.NO;
    }

    private SearchForumTab getCurrentTab() {
        // Uses the same position-to-tab mapping as the pager factory.
        return SearchForumTab.getAvailable()[pager.getCurrentItem()];
    }

    private void unregistReceivers() {
        if (isReceiverRegistered) {
            unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
    }


    @Override
    protected void onDestroy() {
        unregistReceivers();
        // The helper exists only if the options menu was built, hence the null check.
        if(helper != null){
            helper.onDestroy();
        }
        super.onDestroy();
    }


    private void registReceivers() {
        // The flag is set before registerReceiver so that onDestroy knows to unregister.
        isReceiverRegistered = true;

        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach the receiver, which filters them further with
        // ForumEvent.matchSearchForumToTab.
        filter.addAction("com.obtazo.nemo.forum.model.FORUM_EVENT");
        registerReceiver(receiver, filter);
    }

    /**
     * Applies the launch extras written by CreateIntent.of. For the HASHTAGS type it submits the
     * hashtag if one is present, shows the hashtag tab without animation and marks the screen as
     * opened from an article, which changes what collapsing the search view does.
     */
    private void resolveBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            SearchForumTab type = CreateIntent.getSearchForumTab(bundle);
            switch (type) {
                case HASHTAGS:
                    String hashtag = CreateIntent.getHashtag(bundle);
                    if(hashtag != null){
                        submitSearch(hashtag);
                    }
                    // Using the ordinal as the page index works because pages follow
                    // SearchForumTab declaration order.
                    pager.setCurrentItem(SearchForumTab.HASHTAGS.ordinal(), false);
                    isFromArticle = true;
                    break;
            }
        }
    }

    @Override
    public boolean onLoggedInCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_search_forum, menu);
        initSearchItem(menu);
        return true;
    }

    /**
     * Set once the launch extras named the hashtag tab; after that, collapsing the search view
     * always closes the screen.
     */
    boolean isFromArticle;

    private void initSearchItem(Menu menu) {
        final MenuItem mainSearchItem = menu.findItem(R.id.searchItem);
        if (mainSearchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
            NemoUIs.formatSearchView(searchView, R.string.search_forum_placeholder);

            MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Returning false keeps the search view expanded. When the screen was not
                    // opened from an article and a hashtag fragment reports showLoadMoreRecycler,
                    // collapsing only switches to the hashtag tab and clears the query.
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if (!isFromArticle && fragments != null) {
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof SearchForumHashtagFragment) {
                                SearchForumHashtagFragment forumFragment = ((SearchForumHashtagFragment)fragment);
                                if (forumFragment.showLoadMoreRecycler()) {
                                    pager.setCurrentItem(SearchForumTab.HASHTAGS.ordinal(), true);
                                    searchView.setQuery("", false);
                                    return false;
                                }
                            }
                        }
                    }
                    searchView.setQuery("", false);
                    // Otherwise every attached search fragment is removed before the activity
                    // finishes, and returning true lets the view collapse.
                    sendEventToFragments(f -> {
                        getSupportFragmentManager().beginTransaction()
                                .remove(f)
                                .commit();
                    });
                    finish();

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
            // The search view is expanded as soon as the menu is built. The helper is created
            // next, and resolveBundle must run after it because submitSearch calls
            // helper.submitQuery.
            MenuItemCompat.expandActionView(mainSearchItem);
            helper = new SearchForumHelper(searchView, this);

            resolveBundle();
        }
    }

    @Override
    public void searchBegin() {
        // The four SearchResultView callbacks forward the helper's search state to each attached
        // search fragment.
        sendEventToFragments(AbstractSearchFragment::searchBegin);
    }

    @Override
    public void searchDone() {
        sendEventToFragments(AbstractSearchFragment::searchDone);
    }

    @Override
    public void searchEmpty() {
        sendEventToFragments(AbstractSearchFragment::searchDataEmpty);
    }

    @Override
    public void searchSuccess(SearchForumVM items) {
        sendEventToFragments(a -> a.searchSuccess(items));
    }

    public void sendEventToFragments(Callback callback) {
        // Fragments that are not AbstractSearchFragment are skipped, and a null list means nothing
        // is sent.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof AbstractSearchFragment) {
                    AbstractSearchFragment fr = (AbstractSearchFragment) fragment;
                    callback.run(fr);
                }
            }
        }
    }

    @Override
    public void submitSearch(String hashtag) {
        // A null hashtag only clears the query text. A query such as "  #cat" counts as a hashtag
        // after trimming, so the view switches to the hashtag tab before the helper runs it; other
        // text is submitted without changing tabs.
        if(hashtag == null){
            searchView.setQuery("",false);
        }else {
            if (hashtag.trim().startsWith("#")) {
                pager.setCurrentItem(SearchForumTab.HASHTAGS.ordinal(), true);
            }
            helper.submitQuery(hashtag);
        }
    }

    public enum SearchForumTab {
        HASHTAGS(R.string.search_tab_hashtag, SearchForumHashtagFragment.class),
        BOARDS(R.string.search_tab_boards, SearchForumBoardFragment.class);

        private int titleId;
        private Class<? extends Fragment> fragmentClass;

        /**
         * Pager positions index into this array, so the declaration order of the constants is also
         * the page order.
         */
        public static SearchForumTab[] getAvailable() {
            return SearchForumTab.values();
        }

        SearchForumTab(int title, Class<? extends Fragment> clazz) {
            this.titleId = title;
            this.fragmentClass = clazz;
        }

        /**
         * Builds a fresh fragment by reflection, which needs an accessible no-argument
         * constructor; if instantiation throws, null is returned.
         */
        public Fragment getFragment() {
            Fragment fragment = null;
            try {
                fragment = fragmentClass.newInstance();
            } catch (InstantiationException | IllegalAccessException ignored) {
            }
            return fragment;
        }

        public String getTitle(Context context) {
            return context.getString(titleId);
        }
    }

    interface Callback {
        void run(AbstractSearchFragment fragment);
    }

    private class DataChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the target type from the broadcast and shows its tab, with animation: HASHTAG
            // selects the hashtag page and BOARD selects the board page.
            if (ForumEvent.matchSearchForumToTab(intent)) {
                SearchForumTitle.SearchForumType type = (SearchForumTitle.SearchForumType) intent.getSerializableExtra("com.obtazo.nemo.forum.model.KEY_TO_TAB");
                switch (type) {
                    case HASHTAG:
                        pager.setCurrentItem(SearchForumTab.HASHTAGS.ordinal(), true);
                        break;
                    case BOARD:
                        pager.setCurrentItem(SearchForumTab.BOARDS.ordinal(), true);
                        break;
                }
            }
        }
    }


    /**
     * Intent extra keys: "type" holds a SearchForumTab and "hashtag" holds the query. The of
     * method writes them, and the getters read them back from the launch bundle.
     */
    public static class CreateIntent {
        public static String getHashtag(Bundle bundle) {
            return bundle.getString("hashtag");
        }

        public static SearchForumTab getSearchForumTab(Bundle bundle) {
            return (SearchForumTab) bundle.getSerializable("type");
        }

        public static Intent of(Context context, String hashtag) {
            Intent intent = new Intent(context, SearchForumActivity.class);
            intent.putExtra("type", SearchForumTab.HASHTAGS);
            intent.putExtra("hashtag", hashtag);
            return intent;
        }
    }
}
