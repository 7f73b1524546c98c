/*
 * Lets the user browse YouTube category feeds or search for videos, then hands the chosen video
 * back to the calling activity. Each Mode owns one YoutubeList that keeps its own adapter,
 * next-page token and in-flight request. setMode puts that list's adapter on the ListView and
 * loads the first page, and scrolling to the last row asks the same list for the next page. The
 * action-bar SearchView fetches suggestions after a delay, and submitting a query switches to
 * SEARCH mode and records the key as recent. Tapping a video opens YoutubeSendActivity; an OK
 * result from it is passed on as this activity's result.
 */
package com.obtazo.nemo.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.youtube.YoutubeApiClient;
import com.obtazo.nemo.youtube.YoutubeResponseData;
import com.obtazo.nemo.youtube.YoutubeVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class YoutubePickerActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    private static final Logger debugLogger = Logger.getInstance(YoutubePickerActivity.class);

    /**
     * Page size sent with every standard-feed and search request.
     */
    private static final int MAX_RESULTS = 25;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, YoutubePickerActivity.class);
    }

    /**
     * Reads the category stored under the Category class's full name, so whoever fills the bundle
     * must use that same key.
     */
    static YoutubeApiClient.Category getCategory(Bundle arguments) {
        return (YoutubeApiClient.Category) arguments.getSerializable(YoutubeApiClient.Category.class.getName());
    }

    /**
     * One tab button per category mode, filled in onLoggedInCreate; setMode marks the selected one
     * by comparing each button's tag with the mode.
     */
    private final List<View> buttons;

    private View youtubeProgressBar;

    private ListView youtubeListView;

    private SearchView searchVideosView;

    /**
     * Replaced each time suggestions arrive; onSuggestionClick reads column 1, the "text" column,
     * from whichever cursor is current.
     */
    private MatrixCursor suggestionCursor;

    private final YoutubeApiClient apiClient;

    /**
     * Pending delayed suggestion request; a newer query or a submit skips it, and it is nulled
     * when it completes.
     */
    private IFuture<?> querySuggestionTask;

    private View tabs;

    /**
     * Last query text; onQueryTextSubmit compares against it so an unchanged key does not reload,
     * and YoutubeQueryResultList reads it to build the request.
     */
    private String searchKey;

    /**
     * Tab modes pair a button id with a feed category; SEARCH has neither, and onLoggedInCreate
     * relies on its null category to give it a query list and no button.
     */
    enum Mode {
        HOME(R.id.topButton, YoutubeApiClient.Category.All),

        SPORTS(R.id.sportsButton, YoutubeApiClient.Category.Sports),

        MUSIC(R.id.musicButton, YoutubeApiClient.Category.Music),

        FILM(R.id.filmButton, YoutubeApiClient.Category.Film),

        SEARCH(0, null);

        private final int buttonResId;

        private final YoutubeApiClient.Category category;

        private Mode(int buttonResId, YoutubeApiClient.Category category) {
            this.buttonResId = buttonResId;
            this.category = category;
        }
    }

    /**
     * Current mode, read when scrolling to load more and when a video is tapped to set its via
     * value.
     */
    private Mode mode;

    /**
     * Built once per activity, so each tab keeps its loaded pages and token when the user switches
     * away and back.
     */
    private final Map<Mode, YoutubeList> lists;

    /**
     * Last tab chosen by a button, restored when the search view collapses; HOME is used if no tab
     * was ever tapped.
     */
    private Mode preMode;

    /**
     * Suggestions are requested on focus only while this is true.
     */
    private boolean isSearchViewExpanded;

    public YoutubePickerActivity() {
        buttons = new ArrayList<View>();
        apiClient = new YoutubeApiClient(NemoManagers.asyncHttpClient);
        lists = new HashMap<Mode, YoutubeList>();
    }

    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
        // UPDATE_YOUTUBE only redraws the rows, while PICK_YOUTUBE with RESULT_OK forwards the
        // send screen's data and closes the picker.
        if (requestCode == ChattingRequestCode.UPDATE_YOUTUBE.ordinal()) {
            ((BaseAdapter) youtubeListView.getAdapter()).notifyDataSetChanged();
        } else if (requestCode == ChattingRequestCode.PICK_YOUTUBE.ordinal() && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.youtube);

        setContentView(R.layout.activity_youtube_picker);
        tabs = findViewById(R.id.tabs);
        // Every mode gets a list, but only modes with a category get a tab button and are added to
        // buttons.
        for (final Mode mode : Mode.values()) {
            if (mode.category == null) {
                lists.put(mode, new YoutubeQueryResultList());
                continue;
            }
            lists.put(mode, new YoutubeStandardList(mode.category));
            final View button = findViewById(mode.buttonResId);
            button.setTag(mode);
            // preMode is recorded before switching so that closing the search view returns to this
            // tab.
            button.setOnClickListener(v -> {
                preMode = mode;
                setMode(mode);
            });
            buttons.add(button);
        }
        youtubeListView = (ListView) findViewById(R.id.youtubeListView);
        youtubeListView.setOnItemClickListener((adapterView, view, index, id) -> {
            final YoutubeVideo youtubeVideo = (YoutubeVideo) youtubeListView.getItemAtPosition(index);
            // via is set from the mode current at tap time, so results from a search are tagged
            // SEARCH.
            youtubeVideo.setVia(mode.name());
            final Intent intent = YoutubeSendActivity.createIntent(YoutubePickerActivity.this, youtubeVideo);
            startActivityForResult(intent, ChattingRequestCode.PICK_YOUTUBE.ordinal());
        });

        youtubeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no rows, count - 1 is -1, which could match an empty last-visible position
                // and trigger a pointless load.
                if (view.getCount() == 0) {
                    return;
                }
                // load the next page once the last item is visible
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    // Called on every scroll event while the last row shows; run(true) itself
                    // drops the call if no pages remain, a request is running, or a recent failure
                    // is within the retry interval.
                    lists.get(mode).run(true);
                }
            }
        });

        youtubeProgressBar = findViewById(R.id.youtubeProgressBar);

        // The first page of the HOME feed loads as soon as the screen is built.
        setMode(Mode.HOME);

    }

    @Override
    public boolean onLoggedInCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_youtube_picker, menu);
        final MenuItem searchVideoItem = menu.findItem(R.id.searchVideoItem);

        MenuItemCompat.setOnActionExpandListener(searchVideoItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the query before restoring the previous tab lets the blank-text path in
                // onQueryTextChange reset the search list.
                isSearchViewExpanded = false;
                searchVideosView.setQuery("", false);
                setMode(preMode == null ? Mode.HOME : preMode);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearchViewExpanded = true;
                return true;
            }
        });

        searchVideosView = (SearchView) MenuItemCompat.getActionView(searchVideoItem);

        NemoUIs.formatSearchView(searchVideosView, R.string.youtube_search_placeholder);
        searchVideosView.setOnQueryTextListener(this);

        searchVideosView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                final boolean handled;
                // A position past the current cursor returns false so the SearchView handles the
                // click itself.
                if (position >= suggestionCursor.getCount()) {
                    handled = false;
                } else {
                    suggestionCursor.moveToPosition(position);
                    // Submitting with true routes the picked suggestion through onQueryTextSubmit
                    // like typed text.
                    searchVideosView.setQuery(suggestionCursor.getString(1), true);
                    handled = true;
                }
                return handled;
            }
        });

        ((SearchView.SearchAutoComplete) searchVideosView.findViewById(R.id.search_src_text)).setThreshold(1);
        // Regaining focus while expanded re-requests suggestions for the last stored key, not for
        // the text currently typed.
        searchVideosView.findViewById(R.id.search_src_text).setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && isSearchViewExpanded) {
                querySuggestionWithSearchKey(searchKey);
            }
        });

        return true;
    }

    @Override
    public boolean onQueryTextChange(String searchKey) {
        debugLogger.debug("onQueryTextChange:" + searchKey);
        // Blank text resets the search results and stores an empty key, so submitting a previously
        // searched key again counts as a change and reloads.
        if (StringUtils.isBlank(searchKey)) {
            final YoutubeList youtubeList = lists.get(Mode.SEARCH);
            youtubeList.reset();
            this.searchKey = StringUtils.trimToEmpty(searchKey);
            return false;
        }
        querySuggestionWithSearchKey(searchKey);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String searchKey) {
        debugLogger.debug("onQueryTextSubmit:" + searchKey);

        // Only a non-blank key that differs from the stored one starts a search; resubmitting the
        // same key just hides the keyboard and the dropdown.
        if (!StringUtils.isBlank(searchKey) && !StringUtils.equals(searchKey, this.searchKey)) {
            updateRecentSearchKeys(searchKey);
            this.searchKey = searchKey;
            setMode(Mode.SEARCH);
        }

        searchVideosView.clearFocus();

        // Skipping the pending suggestion request keeps the dropdown from reopening after the
        // search has been submitted.
        if (querySuggestionTask != null) {
            querySuggestionTask.skipAll();
        }
        ((AutoCompleteTextView) searchVideosView.findViewById(R.id.search_src_text)).dismissDropDown();

        return false;
    }

    /**
     * Skips any earlier request, waits 500 ms, then fetches suggestions, so rapid typing yields
     * one network call for the last text. Each result builds a new cursor and adapter that replace
     * the previous ones.
     */
    private void querySuggestionWithSearchKey(final String searchKey) {
        if (querySuggestionTask != null) {
            querySuggestionTask.skipAll();
            querySuggestionTask = null;
        }
        debugLogger.debug("getSuggestions:" + searchKey);
        querySuggestionTask = Futures.delayed(500);
        addToSession(querySuggestionTask.flatMap(dummy -> apiClient.getSuggestions(searchKey)))
                .consume(it -> {
                    final List<String> sugggestions = it;
                    final String[] columnNames = {"_id", "text"};
                    suggestionCursor = new MatrixCursor(columnNames);
                    if (sugggestions != null && !sugggestions.isEmpty()) {
                        // At most 10 suggestions are shown, and each row's _id is its index in the
                        // list.
                        for (int i = 0; i < sugggestions.size() && i < 10; i++) {
                            suggestionCursor.addRow(new String[]{String.valueOf(i), sugggestions.get(i)});
                        }
                    }
                    final String[] from = {"text"};
                    final int[] to = {R.id.name_entry};
                    searchVideosView.setSuggestionsAdapter(new SimpleCursorAdapter(this,
                            R.layout.item_youtube_suggestion, suggestionCursor, from, to, 0));

                    // The dropdown is forced open only when there is something to show; an empty
                    // cursor still replaces stale suggestions.
                    if (sugggestions != null && !sugggestions.isEmpty()) {
                        ((AutoCompleteTextView) searchVideosView.findViewById(R.id.search_src_text)).showDropDown();
                    }
                })
                .whenComplete(() -> querySuggestionTask = null);
    }

    /**
     * SEARCH always resets its list so a new key starts from page one, while tab modes keep their
     * data. run(false) then loads only if that list has not loaded yet.
     */
    private void setMode(Mode mode) {
        this.mode = mode;

        final YoutubeList youtubeList = lists.get(mode);

        if (mode == Mode.SEARCH) {
            youtubeList.reset();

            tabs.setVisibility(View.GONE);
        } else {
            tabs.setVisibility(View.VISIBLE);

            for (final View button : buttons) {
                // Tags hold the Mode constants, so reference comparison picks exactly one button.
                button.setSelected(button.getTag() == mode);
            }
        }
        youtubeListView.setAdapter(youtubeList.adapter);
        youtubeList.run(false);
    }

    /**
     * Keeps a most-recent-first list capped at 10. An existing key moves to the front; a new key
     * with 10 stored drops the oldest, so keys a..j plus k become k, a..i.
     */
    private void updateRecentSearchKeys(String searchKey) {
        final List<String> searchKeys = new LinkedList<String>(NemoManagers.pref.getYoutubeRecentSearchKeys());
        if (searchKeys.contains(searchKey)) {
            searchKeys.remove(searchKey);
        } else if (searchKeys.size() >= 10) {
            searchKeys.remove(searchKeys.size() - 1);
        }
        searchKeys.add(0, searchKey);

        NemoManagers.pref.setYoutubeRecentSearchKeys(searchKeys);
    }

    /**
     * Shared paging state for one mode: the in-flight task, the page token, the end-of-data and
     * loaded flags, and the time of the last failure.
     */
    private abstract class YoutubeList {

        /**
         * Minimum milliseconds after a failure before run(boolean) will try again.
         */
        private static final long MIN_RETRY_INTERVAL = 2000;

        IFuture<YoutubeResponseData> task;

        YoutubePickerAdapter adapter;

        String nextPageToken;

        boolean noMoreData = false;

        boolean hasLoaded = false;

        long lastFail;

        /**
         * task is non-null only between starting a request and its completion callback.
         */
        private boolean isTaskRunning() {
            return task != null;
        }

        public abstract void run();

        /**
         * Returns the list to its unloaded state and abandons any in-flight request so its results
         * never reach the cleared adapter.
         */
        public void reset() {
            adapter.reset();
            nextPageToken = null;
            noMoreData = false;
            hasLoaded = false;
            if (isTaskRunning()) {
                task.skipAll();
                task = null;
            }
            youtubeProgressBar.setVisibility(View.GONE);
        }

        public void run(boolean nextPage) {
            // All four conditions must hold. After the first page, run(false) is skipped because
            // hasLoaded is true and nextPage is false. A call 1500 ms after a failure is skipped
            // because 1500 < 2000. lastFail starts at 0, so the first call passes.
            if (!noMoreData && (nextPage || !hasLoaded) && !isTaskRunning() && System.currentTimeMillis() - lastFail >= MIN_RETRY_INTERVAL) {
                run();
                return;
            }
            debugLogger.debug("run skipped:" + getClass().getSimpleName() + ": noMoreData:" + noMoreData + " loadMore:" + nextPage + " hasLoaded:" + hasLoaded
                    + " isTaskRunning:" + isTaskRunning() + " seconds after lastFail:" + (System.currentTimeMillis() - lastFail) / 1000 + "s");
        }
    }

    class YoutubeStandardList extends YoutubeList {

        private final YoutubeApiClient.Category category;

        public YoutubeStandardList(YoutubeApiClient.Category category) {
            this.category = category;
            adapter = new YoutubePickerAdapter();
        }

        @Override
        public void run() {
            debugLogger.debug("run:" + getClass().getSimpleName() + ": category:" + category + " nextPageToken:" + nextPageToken + " MAX_RESULTS:" + MAX_RESULTS);

            // Defensive cancel; run(boolean) already refuses to start while a task exists.
            if (task != null) {
                task.skipAll();
                task = null;
            }

            youtubeProgressBar.setVisibility(View.VISIBLE);

            task = addToSession(apiClient.getStandardFeed(category, nextPageToken, MAX_RESULTS));
            task.consume(it -> {
                final YoutubeResponseData youtubeResponseData = it;
                nextPageToken = youtubeResponseData.getNextPageToken();
                debugLogger.debug("run:" + getClass().getSimpleName() + ": getTotalItems:" + youtubeResponseData.getTotalResults());

                // A null token means the feed has no further pages, which stops later scroll
                // loads.
                noMoreData = youtubeResponseData.getNextPageToken() == null;
                hasLoaded = true;

                // An empty page shows a toast instead of touching the adapter.
                if (youtubeResponseData.getItems().isEmpty()) {
                    NemoUIs.showToast(YoutubePickerActivity.this, R.string.empty_search_result);

                } else {
                    adapter.add(youtubeResponseData.getItems());
                }
            })
                    .consumeError(Exception.class, it -> {
                        // Recording the failure time makes run(boolean) wait MIN_RETRY_INTERVAL
                        // before retrying.
                        lastFail = System.currentTimeMillis();
                        NemoUIs.showToast(YoutubePickerActivity.this, R.string.error_please_try_later);
                    })
                    .whenComplete(() -> {
                        // Once the request finishes, clearing task lets the next page be
                        // requested.
                        youtubeProgressBar.setVisibility(View.GONE);
                        task = null;
                    });
        }
    }

    class YoutubeQueryResultList extends YoutubeList {

        /**
         * True while a delayed dispatch is pending, so extra run calls are ignored.
         */
        private boolean willSearch;

        public YoutubeQueryResultList() {
            adapter = new YoutubePickerAdapter();
        }

        private void dispatchTask() {
            // No request is made without a non-blank key, so the list stays empty.
            if (StringUtils.isBlank(searchKey)) {
                return;
            }
            if (task != null) {
                task.skipAll();
                task = null;
            }

            debugLogger.debug("run:" + getClass().getSimpleName() + ": searchKey:" + searchKey + " nextPageToken:" + nextPageToken + " MAX_RESULTS:" + MAX_RESULTS);
            youtubeProgressBar.setVisibility(View.VISIBLE);

            task = addToSession(apiClient.searchVideos(searchKey, nextPageToken, MAX_RESULTS));
            task.consume(it -> {
                final YoutubeResponseData youtubeResponseData = it;
                nextPageToken = youtubeResponseData.getNextPageToken();
                debugLogger.debug("run:" + getClass().getSimpleName() + ": getTotalItems:" + youtubeResponseData.getTotalResults());

                // Same paging rules as the standard feed: a null token ends loading for this
                // query.
                noMoreData = nextPageToken == null;
                hasLoaded = true;

                if (youtubeResponseData.getItems().isEmpty()) {
                    NemoUIs.showToast(YoutubePickerActivity.this, R.string.empty_search_result);
                } else {
                    adapter.add(youtubeResponseData.getItems());
                }
            })
                    .consumeError(Exception.class, it -> {
                        lastFail = System.currentTimeMillis();
                        NemoUIs.showToast(YoutubePickerActivity.this, R.string.error_please_try_later);
                    })
                    .whenComplete(() -> {
                        youtubeProgressBar.setVisibility(View.GONE);
                        task = null;
                    });
        }

        @Override
        public void run() {
            // debounce searches so rapid calls trigger a single request
            if (!willSearch) {
                // The handler posts on the calling thread's looper; calls in the next 250 ms are
                // dropped, and the flag is cleared only after dispatchTask runs.
                new Handler().postDelayed(() -> {
                    dispatchTask();
                    willSearch = false;
                }, 250);
                willSearch = true;
            }
        }
    }
}
