/*
 * Lists trending hashtag strings, showing each one as "#tag" styled with HashtagSpan and passing
 * the bare tag to the click listener when its row is tapped. Tags change only through addAll,
 * which appends a page as it arrives, and reset, which clears them; both redraw the whole list.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.widget.HashtagSpan;

import java.util.ArrayList;
import java.util.List;

public class SearchForumTrendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> tags = new ArrayList<>();
    private final OnClickListener<String> onClickListener;

    public SearchForumTrendingAdapter(OnClickListener<String> onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_trending, parent, false);

        return new SearchForumTrendingHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates SearchForumTrendingHolder, so the type check always
        // passes for holders made here.
        String tag = tags.get(position);

        if (holder instanceof SearchForumTrendingHolder) {
            ((SearchForumTrendingHolder) holder).bind(tag);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public void addAll(List<String> items) {
        this.tags.addAll(items);
        notifyDataSetChanged();
    }

    public void reset() {
        this.tags.clear();
        notifyDataSetChanged();
    }

    class SearchForumTrendingHolder extends RecyclerView.ViewHolder {
        public SearchForumTrendingHolder(View itemView) {
            super(itemView);
        }

        public void bind(final String tag) {
            // The title view is looked up again on every bind because the holder caches no views.
            TextView title = (TextView) itemView.findViewById(R.id.title);

            String fullTag = "#" + tag;
            SpannableString spannableString = new SpannableString(fullTag);
            // The span covers the whole text, including the "#", so "#food" is styled from index 0
            // to 5.
            spannableString.setSpan(new HashtagSpan(itemView.getContext()), 0, fullTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            title.setText(spannableString);

            // The listener gets the tag without its "#", and SearchForumHashtagFragment adds the
            // "#" back before submitting the search.
            itemView.setOnClickListener(view -> onClickListener.onClick(tag));
        }
    }
}
