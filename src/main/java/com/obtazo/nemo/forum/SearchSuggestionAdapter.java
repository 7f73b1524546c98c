/*
 * Renders a suggestion cursor as a list where each row is either a section header or a suggestion
 * entry. Column 3 is a section flag (1 means header) that picks both the layout and the view type.
 * Column 2 holds a SearchForumType ordinal, and column 1 holds the suggestion text.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.widget.HashtagSpan;

public class SearchSuggestionAdapter extends CursorAdapter {
    private final LayoutInflater cursorInflater;

    public SearchSuggestionAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Header rows and entry rows inflate different layouts, and getItemViewType reports the
        // same column-3 flag, so a recycled view is only reused for a row of its own kind.
        return cursor.getInt(3) == 1 ?
                cursorInflater.inflate(R.layout.item_search_suggestion_section, parent, false) :
                cursorInflater.inflate(R.layout.item_search_suggestion, parent, false);
    }

    private int getItemViewType(Cursor cursor) {
        return cursor.getInt(3);
    }


    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    @Override
    public int getViewTypeCount() {
        // The two types match the flag values 0 and 1 read from column 3.
        return 2;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.title);
        int section = cursor.getInt(3);
        // Column 2 is used as an index into the enum's declaration order, so it must lie between
        // zero and the number of constants minus one.
        SearchForumTitle.SearchForumType type = SearchForumTitle.SearchForumType.values()[cursor.getInt(2)];
        if (section == 1) {
            switch (type) {
                case HASHTAG:
                    title.setText(R.string.search_tab_hashtag);
                    break;
                case BOARD:
                    title.setText(R.string.search_tab_boards);
                    break;
            }
        } else {
            String query = cursor.getString(1);
            if (type == SearchForumTitle.SearchForumType.HASHTAG) {
                // Hashtag entries get a leading '#': the query "cats" becomes "#cats", and the
                // span covers the whole string, including the '#'.
                String fullTag = "#" + query;
                SpannableString spannableString = new SpannableString(fullTag);
                spannableString.setSpan(new HashtagSpan(context), 0, fullTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(spannableString);
            } else {
                title.setText(query);
            }


        }
    }
}
