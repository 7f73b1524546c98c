/*
 * Connects a SearchView to forum board search. Non-blank typing starts a background title-only
 * lookup, whose results are shown as a dropdown of suggestions. Submitting runs a full board
 * search and reports its progress and results to a BoardSearchResultView. At most one suggestion
 * task and one search task are referenced at a time, and searchKey remembers the last submitted
 * query so repeat submissions are skipped. The owner calls destroy to cancel whatever is still
 * running.
 */
package com.obtazo.nemo.forum;

import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.forum.BoardTitleDto;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class BoardSearchViewHelper implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    /**
     * searchBegin fires before the search request runs, and searchDone fires from postExecute once
     * it ends. searchSuccess receives the boards, and searchEmpty fires when the query text
     * becomes blank.
     */
    public interface BoardSearchResultView {
        void searchEmpty();

        void searchBegin();

        void searchDone();

        void searchSuccess(List<ForumBoard> boardDtos);
    }

    private final SearchView searchView;
    private final BoardSearchResultView resultView;
    private AutoCompleteTextView autoCompleteTextView;
    /**
     * Last submitted query. It is reset to "" when the text is blanked, so the same query can be
     * submitted again afterwards.
     */
    private String searchKey;
    /**
     * Rebuilt each time suggestions arrive and read by onSuggestionClick.
     */
    private MatrixCursor suggestionCursor;
    private RpcAsyncTask<Void, Void, List<ForumBoard>> searchTask;
    private RpcAsyncTask<Void, Void, List<BoardTitleDto>> suggestTask;

    public BoardSearchViewHelper(SearchView searchView, BoardSearchResultView resultView) {
        this.searchView = searchView;
        this.resultView = resultView;
        // The SearchView's inner text field, kept so the suggestion dropdown can be shown or
        // dismissed directly.
        autoCompleteTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Blank covers null, empty and whitespace-only text. trimToEmpty turns "  " into "".
        if (StringUtils.isBlank(newText)) {
            searchKey = StringUtils.trimToEmpty(newText);
            resultView.searchEmpty();
        } else {
            suggest(newText);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Submitting "cats" twice in a row searches only once, unless the text was blanked in
        // between.
        if (!StringUtils.isBlank(newText) && !StringUtils.equals(newText, searchKey)) {
            searchKey = newText;
            search(searchKey);
        }
        // Focus is cleared, any pending suggestion is cancelled and the dropdown is closed even
        // when no new search starts.
        searchView.clearFocus();

        if (suggestTask != null) {
            suggestTask.cancel(true);
        }
        autoCompleteTextView.dismissDropDown();

        return false;
    }

    private void suggest(final String key) {
        // Only an unfinished task is cancelled; a finished one is simply replaced.
        if (suggestTask != null && !suggestTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            suggestTask.cancel(true);
            suggestTask = null;
        }
        suggestTask = new RpcAsyncTask<Void, Void, List<BoardTitleDto>>(searchView.getContext()) {
            @Override
            protected List<BoardTitleDto> doInBackground(Void... params) throws AsyncException, DomainException {
                return NemoManagers.forumDaemon.searchBoardTitleOnly(key);
            }

            @Override
            protected void postExecute() {
                suggestTask = null;
            }

            @Override
            protected void postExecuteSuccess(List<BoardTitleDto> boardTitleDtos) {
                fillSuggestions(boardTitleDtos);
            }
        };
        suggestTask.execute();
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // A position past the cursor's rows returns false, leaving the click to default handling.
        if (position >= suggestionCursor.getCount()) {
            return false;
        } else {
            suggestionCursor.moveToPosition(position);
            // Column 1 is "text". Passing true submits the query, which goes through
            // onQueryTextSubmit and starts a full search.
            searchView.setQuery(suggestionCursor.getString(1), true);
            return true;
        }
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    public void destroy() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (suggestTask != null) {
            suggestTask.cancel(true);
        }
    }

    /**
     * Called only from onQueryTextSubmit, after the duplicate-query check.
     */
    private void search(final String query) {
        // An unfinished older search is cancelled so its late results cannot replace newer ones.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new RpcAsyncTask<Void, Void, List<ForumBoard>>(searchView.getContext()) {
            @Override
            protected List<ForumBoard> doInBackground(Void... params) throws AsyncException, DomainException {
                return NemoManagers.forumDaemon.searchBoard(query);
            }

            @Override
            protected void onPreExecute() {
                resultView.searchBegin();
            }

            @Override
            protected void postExecute() {
                resultView.searchDone();
                // Clearing the reference after completion means destroy and later searches do not
                // cancel a finished task.
                searchTask = null;
            }

            @Override
            protected void postExecuteSuccess(List<ForumBoard> searchResult) {
                resultView.searchSuccess(searchResult);
            }
        };
        searchTask.execute();
    }

    /**
     * The parameter holds board titles despite its name. Each call builds a fresh cursor, whose
     * "_id" column is what CursorAdapter requires, filled with the row index.
     */
    private void fillSuggestions(List<BoardTitleDto> youtubeVideoDtos) {
        String[] columns = {"_id", "text"};
        suggestionCursor = new MatrixCursor(columns);

        if (youtubeVideoDtos != null && !youtubeVideoDtos.isEmpty()) {
            for (int i = 0; i < youtubeVideoDtos.size(); i++) {
                String[] tmp = {Integer.toString(i), youtubeVideoDtos.get(i).getTitle()};
                suggestionCursor.addRow(tmp);
            }
        }

        String[] from = {"text"};
        int[] to = {R.id.name_entry};
        // Maps the "text" column to R.id.name_entry in each suggestion row, with no adapter flags.
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(searchView.getContext(), R.layout.item_youtube_suggestion, suggestionCursor, from, to, 0);

        searchView.setSuggestionsAdapter(cursorAdapter);
        // A null or empty list yields an empty cursor and a dismissed dropdown.
        if (youtubeVideoDtos != null && !youtubeVideoDtos.isEmpty()) {
            autoCompleteTextView.showDropDown();
        } else {
            autoCompleteTextView.dismissDropDown();
        }
    }
}
