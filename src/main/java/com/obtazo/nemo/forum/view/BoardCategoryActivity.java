/*
 * Shows the forum's browsable board categories as swipeable tabs, one BoardListByCategoryFragment
 * per category. The category list is read from ForumDaemon when the activity instance is created
 * and indexes all tabs: fragments, titles and tags come from the same positions. CreateIntent
 * writes the starting category into the intent by enum name, and resolveCategory reads it back to
 * choose the first page shown. Setup runs in onLoggedInCreate: layout, then toolbar, then tabs.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.BoardListByCategoryFragment;
import com.obtazo.nemo.forum.ForumDaemon;
import com.obtazo.nemo.home.SpaceTabFragmentsFactory;
import com.obtazo.nemo.home.SpaceTabPagerAdapter;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.Contexts;

import java.util.List;

/**
 * 论坛中版块的分类信息
 */
public class BoardCategoryActivity extends BaseFragmentActivity {
    private List<BoardCategory> categories = ForumDaemon.getBrowsableCategories();

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        // The content view must be set first because initToolbar and initTab look up views in it.
        setContentView(R.layout.activity_board_category);
        initToolbar();
        initTab();
    }

    @Override
    protected ActionBarStyle getActionBarStyle() {
        return ActionBarStyle.NO;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.categories_forum_tab);
        // The toolbar's navigation (up) button closes the activity.
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private void initTab() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);

        // 4dp is converted to pixels for the current screen density before being used as the gap
        // between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 4.0, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        SpaceTabFragmentsFactory<BoardCategory> tabFragments = new SpaceTabFragmentsFactory<BoardCategory>() {
            @Override
            public Fragment newInstance(int index) {
                return BoardListByCategoryFragment.create(categories.get(index));
            }

            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The title comes from a string resource found through the category's i18NKey, so
                // each browsable category needs a matching string.
                int resId = Contexts.getStringResourceId(BoardCategoryActivity.this, categories.get(position).i18NKey());
                return getResources().getString(resId);
            }

            @Override
            public BoardCategory getTag(int index) {
                return categories.get(index);
            }

            @Override
            public int getPosition(BoardCategory tag) {
                return categories.indexOf(tag);
            }
        };

        viewPager.setAdapter(new SpaceTabPagerAdapter(getSupportFragmentManager(), tabFragments));
        // indexOf gives -1 for a category that is not in the browsable list.
        BoardCategory currentCategory = CreateIntent.resolveCategory(getIntent());
        viewPager.setCurrentItem(categories.indexOf(currentCategory));
        // The tab strip takes its titles from the pager's adapter, so it is attached after
        // setAdapter.
        pagerSlidingTabStrip.setViewPager(viewPager);
    }

    public static class CreateIntent extends Intent {

        /**
         * With no extra the first browsable category is used; otherwise the stored name is turned
         * back into the enum, and valueOf throws IllegalArgumentException for a name that matches
         * no constant.
         */
        public static BoardCategory resolveCategory(Intent data) {
            String s = data.getStringExtra("BOARD_CATEGORY");
            if (s == null) {
                return ForumDaemon.getBrowsableCategories().get(0);
            } else {
                return BoardCategory.valueOf(s);
            }
        }

        public CreateIntent(Context packageContext, BoardCategory currentCategory) {
            super(packageContext, BoardCategoryActivity.class);

            putExtra("BOARD_CATEGORY", currentCategory.name());
        }
    }

}
