/*
 * Lets the user look up another account by an ID typed into a text field and opens that account's
 * timeline when a match is found. On creation the views are bound, and both the keyboard's search
 * action and the search button lead to search(). On every resume the user's own stored ID is read
 * from preferences, and either that ID or a button leading to PalPlusIdActivity is shown. search()
 * lower-cases the query and hands the lookup result to goToProfilePage, which shows an
 * empty-result toast when no uid can be resolved.
 */
package com.obtazo.nemo.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.setting.PalPlusIdActivity;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.NemoUIs;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchPalPlusIdActivity extends BaseActivity {

	private TextView myPalPlusIdTextView;
	private Button createPalPlusIdBtn; 
	private EditText searchPalPlusIdEditText;
	@Override
	protected void onLoggedInResume() {
		// The ID is read again on each resume, not once at creation, so a change to the stored ID
		// made while this screen was in the background shows up.
		initPalPlusIdView();
		
	}
	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		setTitle(getString(R.string.search_id_title));
		setContentView(R.layout.fragment_search_palplus_id);
		myPalPlusIdTextView = (TextView) findViewById(R.id.myPalPlusId);
		createPalPlusIdBtn = (Button) findViewById(R.id.goToPalPlusBtn);
		searchPalPlusIdEditText = (EditText) findViewById(R.id.searchPalPlusIdEditText);
		// Only the search action is consumed; returning false for any other action leaves it to
		// the default editor handling.
		searchPalPlusIdEditText.setOnEditorActionListener((v, actionId, event) -> {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				search();
				handled = true;
			}
			return handled;
		});
		Button searchFriendBtn = (Button) findViewById(R.id.searchFriendBtn);
		searchFriendBtn.setOnClickListener(v -> search());
	}
	private void initPalPlusIdView() {
		// Both views are hidden first so that exactly one of them is visible afterwards, whatever
		// an earlier resume left showing.
		myPalPlusIdTextView.setVisibility(View.GONE);
		createPalPlusIdBtn.setVisibility(View.GONE);
		String palPlusId = NemoManagers.pref.getPalPlusId();
		if (StringUtils.isBlank(palPlusId)) {
			createPalPlusIdBtn.setVisibility(View.VISIBLE);
			createPalPlusIdBtn.setOnClickListener(v -> {
				Intent intent = new Intent(SearchPalPlusIdActivity.this, PalPlusIdActivity.class);
				startActivity(intent);
			});
		} else {
			myPalPlusIdTextView.setVisibility(View.VISIBLE);
			myPalPlusIdTextView.setText(palPlusId);
		}
	}
	
	private void search() {
		NemoUIs.hideKeyboard(searchPalPlusIdEditText.getContext(), searchPalPlusIdEditText.getWindowToken());
		// Locale.US makes the lower-casing independent of the device language, for example the
		// Turkish dotted and dotless i.
		String palPlusId = searchPalPlusIdEditText.getText().toString().toLowerCase(Locale.US);
		// Empty or whitespace-only input starts no lookup, and the keyboard is still hidden.
		if (!StringUtils.isBlank(palPlusId)) {
			NemoManagers.friendDaemon.findFriendCandidateByPalPlusId(palPlusId).consume(result -> {
				goToProfilePage(result);
			});
		}
	}
	
	/*package*/final void goToProfilePage(FindFriendResult result){
		// A null uid is treated as no match.
		String uid = result.resolveUid();
		if (uid == null) {
			NemoUIs.showToast(this, R.string.empty_search_result);
		} else {
			AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.search_palplus_id);
			startActivity(TimelineActivity.createIntent(this, uid, IAnalyticsService.InviteFriendFrom.search_cubie_id));
		}
	}

	
}
