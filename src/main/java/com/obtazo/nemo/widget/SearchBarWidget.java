/*
 * A search bar that inflates its own layout, tints it from XML attributes, and forwards typing to
 * a SearchView.OnQueryTextListener. The constructor builds and colours the views, and init()
 * attaches the hint, the listener and all input handlers. Until init() runs, edits, editor actions
 * and the clear button do nothing beyond changing the text. Text changes reach onQueryTextChange,
 * and both the keyboard's editor action and submitQueryText() reach onQueryTextSubmit and then
 * hide the keyboard. reset() hides the bar, empties it and drops focus and the keyboard.
 */
package com.obtazo.nemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

import org.apache.commons.lang3.StringUtils;

public class SearchBarWidget extends LinearLayout {

	private final Context context;
	private final EditText searchEditText;
  private SearchView.OnQueryTextListener onQueryTextListener;
	private final ImageButton stopSearchBtn;

	public SearchBarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every colour attribute left unset in XML falls back to the app's primary colour, except
		// the hint colour, which has its own fixed literal default.
		int defaultColor = context.getResources().getColor(R.color.primary);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.SearchBarWidget);
		// styleable indices of SearchBarWidget attributes
		int backgroundColor = ta.getColor(2, defaultColor);
		int searchUnderLineColor = ta.getColor(1, defaultColor);
		int searchIconColor = ta.getColor(0, defaultColor);
    int searchHintTextColor = ta.getColor(3, Color.parseColor("#B3B3B3"));
		// The colours are read into locals before recycle(), because the TypedArray must not be
		// used after it is recycled.
		ta.recycle();

		this.context = context;
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    View view = layoutInflater.inflate(R.layout.view_search_bar, this, true);
    view.setBackgroundColor(backgroundColor);

    stopSearchBtn = (ImageButton)view.findViewById(R.id.stopSearchBtn);

    searchEditText = (EditText)view.findViewById(R.id.searchEditText);
    searchEditText.setHintTextColor(searchHintTextColor);

    ImageView searchIcon = (ImageView)view.findViewById(R.id.searchIcon);
    searchIcon.setColorFilter(searchIconColor);

		View searchEditTextBg = view.findViewById(R.id.searchEditTextBackground);
		Drawable drawable = searchEditTextBg.getBackground();
		// The underline colour is drawn SRC_ATOP over the existing background drawable, so the
		// drawable's shape is kept and only its colour changes.
		drawable.setColorFilter(searchUnderLineColor, PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
		searchEditText.clearFocus();
	}

	public void hideKeyboard() {
		NemoUIs.hideKeyboard(context, searchEditText.getWindowToken());
	}

	public void init(int hintResId, SearchView.OnQueryTextListener onQueryTextListener) {
    searchEditText.setHint(hintResId);
    this.onQueryTextListener = onQueryTextListener;

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (onQueryTextListener != null) {
					onQueryTextListener.onQueryTextSubmit(searchEditText
							.getText().toString());
					hideKeyboard();
				}
				// Returning true consumes every editor action, even when no listener is set.
				return true;
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while there is text, and stays INVISIBLE rather
				// than GONE so the row keeps its width.
				stopSearchBtn.setVisibility(
						searchEditText.getText().length() > 0 ? VISIBLE
								: View.INVISIBLE);
				if (onQueryTextListener != null) {
          onQueryTextListener.onQueryTextChange(s.toString());
				}
			}
		});
		stopSearchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers afterTextChanged, which hides this button and reports
				// an empty query to the listener.
				searchEditText.setText("");
			}
		});
	}

	public void requestEditTextFocus() {
    if (getVisibility() == View.VISIBLE) {
      searchEditText.requestFocus();
      // The keyboard request is posted to run 100 ms after focus is requested, and nothing happens
      // at all unless the bar is visible.
      searchEditText.postDelayed(new Runnable() {
        @Override
        public void run() {
          InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          keyboard.showSoftInput(searchEditText, 0);
        }
      }, 100);
    }
	}

	public void reset() {
		setVisibility(View.GONE);
		// Text is cleared only when it is not blank, so whitespace-only text stays and no change
		// event fires for it.
		if (!StringUtils.isBlank(searchEditText.getText().toString())) {
			searchEditText.setText("");
		}
		clearFocus();
		hideKeyboard();
	}

	public void submitQueryText(String query) {
		// setText fires afterTextChanged first, so the listener gets onQueryTextChange with the
		// query before onQueryTextSubmit.
		searchEditText.setText(query);
		// Puts the cursor at the end of the inserted query.
		Selection.setSelection(searchEditText.getText(), query.length());
    if (onQueryTextListener != null) {
      onQueryTextListener.onQueryTextSubmit(searchEditText
        .getText().toString());
      hideKeyboard();
    }
	}

	public void setHint(String hint) {
		searchEditText.setHint(hint);
	}

	public static interface OnAfterTextChangedListener {
		public void afterTextChanged(Editable s);
	}

}
