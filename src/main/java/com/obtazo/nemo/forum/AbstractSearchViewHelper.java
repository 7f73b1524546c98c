/*
 * Links a SearchView to asynchronous suggestion and search calls supplied by subclasses, and
 * reports outcomes to a SearchResultView. Typing calls suggest. Its results fill a MatrixCursor of
 * section headers and items for the drop-down. Clicking an item puts its text in the box and
 * submits it. A submit runs search, one at a time, and reports begin, done and success. The
 * searchComplete flag stops new suggestion requests after a click or a programmatic submit.
 * onDestroy calls skipAll on any pending future.
 */
package com.obtazo.nemo.forum;

import android.database.MatrixCursor;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.SearchView.OnSuggestionListener;
import android.widget.AutoCompleteTextView;

import com.obtazo.future.Consumer;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.SearchForumTitle.SearchForumType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractSearchViewHelper<Title, Result> implements OnQueryTextListener,
		OnSuggestionListener {

	private IFuture<Result> searchFuture;
	private IFuture<List<Title>> suggestionFuture;
	private String searchKey;
	private List<Title> suggestions;
	/**
	 * True while typing should fetch suggestions. A suggestion click or submitQuery sets it to
	 * false, so the text change caused by setQuery fetches nothing; finishing a submit sets it
	 * back.
	 */
	private boolean searchComplete = true;

	private final SearchView searchView;
	private final SearchResultView<Result> resultView;
	private MatrixCursor suggestionCursor;
	private AutoCompleteTextView autoCompleteTextView;

	public AbstractSearchViewHelper(final SearchView searchView, final SearchResultView<Result> resultView) {

		super();
		this.searchView = searchView;
		this.resultView = resultView;
		this.autoCompleteTextView = (AutoCompleteTextView) searchView
				.findViewById(R.id.search_src_text);
		
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
	}

	/**
	 * Gets invoked when searchView content changes
	 */
	@Override
	public boolean onQueryTextChange(final String key) {

		querySuggestion(key);
		return false;
	}

	protected void querySuggestion(final String key) {

		if (StringUtils.isBlank(key)) {
			// Storing the empty key lets the last searched text be submitted again: after
			// searching "cat" and clearing the box, "cat" runs again.
			searchKey = StringUtils.trimToEmpty(key);
			resultView.searchEmpty();
		} else {
			if (searchComplete) {
				if (suggestionFuture != null) {
					// Calls skipAll on the suggestion request still pending, so only the newest
					// one can fill the drop-down.
					suggestionFuture.skipAll();
				}
				suggestionFuture = suggest(key);
				suggestionFuture.consume(new Consumer() {
					@Override
					@SuppressWarnings("unchecked")
					public void run(final Object message) {

						List<Title> data = (List<Title>) message;
						suggestionFuture = null;
						suggestions = data;
						fillSuggestions(data);
					}
				});
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(final String key) {

		// Blank text, or the same text as the last search, starts nothing new.
		if (!(StringUtils.isBlank(key) || StringUtils.equals(key, searchKey))) {
			if (searchFuture != null) {

				// While a search is running, another submit is dropped rather than queued.
				return false;
			}
			
			searchKey = key;
			resultView.searchBegin();
			searchFuture = search(key);
			searchFuture.consume(new Consumer() {
				@Override
				@SuppressWarnings("unchecked")
				public void run(final Object message) {
					
					searchComplete = true;
					searchFuture = null;
					resultView.searchDone();
					resultView.searchSuccess((Result) message);
					
					// Swaps in an adapter over an empty cursor, so no old suggestions show after
					// the results arrive.
					searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(searchView.getContext(), new MatrixCursor(new String[] { "_id" }), false));
					searchView.clearFocus();
					autoCompleteTextView.dismissDropDown();
				}
			});
		}

		// When no search is running, suggestions are turned back on at once, for example after a
		// repeated key.
		if (searchFuture == null) {
			searchComplete = true;
		}

		searchView.clearFocus();
		autoCompleteTextView.dismissDropDown();

		return false;
	}

	@Override
	public boolean onSuggestionClick(final int position) {

		// Clicks at or past the cursor's row count are ignored.
		if (position < suggestionCursor.getCount()) {

			suggestionCursor.moveToPosition(position);
			// "position" column: index into suggestions, -1 for section headers
			int position2 = suggestionCursor.getInt(4);
			// Header rows hold -1; clicking one is consumed but does nothing.
			if (position2 != -1) {
				searchComplete = false;
				// The position column indexes the same list that built the cursor, kept in
				// suggestions.
				Title title = suggestions.get(position2);
				String data = suggestionCursor.getString(1);
				// adjust Search Forum data

				if (title instanceof SearchForumTitle) {
					NemoManagers.broadcastService.broadcastSearchForumToTab(((SearchForumTitle) title).getType());
					if (((SearchForumTitle) title).getType() == SearchForumTitle.SearchForumType.HASHTAG) {
						// Hashtag entries are submitted with a leading '#'.
						data = "#" + data;
					}
				}

				searchView.setQuery(data, true);
			} 
		}
		
		return true;
	}
	
	public void onDestroy() {
		
		if(searchFuture != null){
			searchFuture.skipAll();
			searchFuture = null;
		}
		if(suggestionFuture != null){
			suggestionFuture.skipAll();
			suggestionFuture = null;
		}
	}

	@Override
	public boolean onSuggestionSelect(final int position) {

		return false;
	}

	private void fillSuggestions(final List<Title> data) {

		// onSuggestionClick reads the position column by index 4, so the column order must not
		// change; section is 1 for header rows.
		String[] cols = new String[] { "_id", "text", "type", "section", "position" };
		suggestionCursor = new MatrixCursor(cols);

		if (data != null && !data.isEmpty()) {

			SearchForumType lastType = null;

			for (int i = 0; i < data.size(); i++) {
				SearchForumType type = getSearchForumTitle(data.get(i)).getType();
				// A header row comes before each run of a new type. For types A, A, B, the cursor
				// holds header A, item 0, item 1, header B, item 2. Each header reuses its first
				// item's index and title.
				if (lastType == null
						|| lastType != type) {
					suggestionCursor.addRow(new Object[] { String.valueOf(i), getSearchForumTitle(data.get(i)).getTitle(), type.ordinal(), 1, -1 });
				}
				lastType = type;
				suggestionCursor.addRow(new Object[] { String.valueOf(i), getSearchForumTitle(data.get(i)).getTitle(), type.ordinal(), 0, i });
			}
		}

		searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(searchView.getContext(), suggestionCursor, false));

		// The drop-down opens only when there is at least one suggestion.
		if (data != null && !data.isEmpty()) {
			autoCompleteTextView.showDropDown();
		} else {
			autoCompleteTextView.dismissDropDown();
		}
	}

	public void submitQuery(final String key) {
		
		// Turns off suggestions so the text change from this programmatic submit fetches none.
		searchComplete = false;
		searchView.setQuery(key, true);
	}

	public abstract IFuture<Result> search(String key);

	protected abstract IFuture<List<Title>> suggest(String key);
	
	/**
	 * fillSuggestions uses this to get each entry's type and title.
	 */
	protected abstract SearchForumTitle getSearchForumTitle(Title title);
	
	public interface SearchResultView<R> {

		void searchBegin();

		void searchDone();
		
		void searchSuccess(R result);
		
		void searchEmpty();
	}
}
