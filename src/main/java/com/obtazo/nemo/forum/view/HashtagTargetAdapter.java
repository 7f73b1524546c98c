/*
 * Feeds hashtag suggestions to an AutoCompleteTextView. The filter's background step only checks
 * whether the typed text contains "#". publishResults then finds the last "#" before the cursor
 * and takes the text between it and the cursor as the partial tag. After a 500 ms delayed future,
 * it asks forumDaemon for matching tags and replaces the shared hashtags list, which getCount,
 * getItem and getView read. Before a new query starts, skipAll is called on any pending future.
 */
package com.obtazo.nemo.forum.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

import java.util.ArrayList;
import java.util.List;

public class HashtagTargetAdapter extends BaseAdapter implements Filterable {

    private final Filter filter;

    final AutoCompleteTextView inputEditText;

    IFuture<Void> future;

    List<String> hashtags = new ArrayList<>();

    public HashtagTargetAdapter(AutoCompleteTextView inputEditText) {
        this.inputEditText = inputEditText;
        // A threshold of 1 makes filtering run after a single typed character.
        this.inputEditText.setThreshold(1);

        filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint == null) {
                    // A null constraint yields false, so publishResults takes the clearing branch.
                    results.values = false;
                } else {
                    results.values = constraint.toString().contains("#");
                }
                return results;
            }

            // Runs on the UI thread, where reading the selection and text and changing the list
            // and the adapter are done.
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if ((boolean) results.values) {
                    if (future != null) {
                        future.skipAll();
                    }

                    int position = inputEditText.getSelectionStart();
                    String content = inputEditText.getText().toString();
                    // Only text before the cursor counts: for "hi #fo" with the cursor at 6, the
                    // last "#" is at 3 and the query becomes "fo".
                    String substring = content.substring(0, position);
                    int indexOfAnnotate = substring.lastIndexOf("#");
                    // With no "#" before the cursor, or the cursor right after a bare "#", nothing
                    // is queried and the list is emptied.
                    if (indexOfAnnotate == -1) {
                        hashtags.clear();
                        notifyDataSetChanged();
                        return;
                    } else if (indexOfAnnotate + 1 == substring.length()) {
                        hashtags.clear();
                        notifyDataSetChanged();
                        return;
                    }

                    String hashtag = content.substring(indexOfAnnotate + 1, substring.length());
                    // The 500 ms wait runs before the server query is made.
                    future = Futures.delayed(500);
                    future.flatMap(ignored -> NemoManagers.forumDaemon.suggestHashtags(hashtag)).consume(strings -> {
                        hashtags.clear();
                        hashtags.addAll(strings);
                        notifyDataSetChanged();
                        // Cleared once results are applied, so the next input has no pending
                        // future to skip.
                        HashtagTargetAdapter.this.future = null;
                    });

                } else {
                    if (future != null) {
                        future.skipAll();
                    }
                    hashtags.clear();
                    notifyDataSetChanged();
                }
            }

            public CharSequence convertResultToString(Object resultValue) {
                // The chosen suggestion is converted to a HashtagCharSequence before it goes into
                // the field.
                return new HashtagCharSequence(resultValue.toString());
            }

        };
    }

    @Override
    public int getCount() {
        return hashtags.size();
    }

    @Override
    public String getItem(int position) {
        return hashtags.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag_target, parent, false);
            holder = new ViewHolder();
            holder.nameTextView = (TextView) view.findViewById(R.id.hashtagName);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        String name = hashtags.get(position);
        // Tags are stored without "#" and only shown with it.
        name = "#" + name;
        holder.nameTextView.setText(name);

        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    static class ViewHolder {
        TextView nameTextView;
    }

}
