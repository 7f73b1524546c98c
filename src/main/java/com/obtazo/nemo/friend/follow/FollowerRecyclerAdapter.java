/*
 * Feeds a RecyclerView with FollowerInfoDto rows, each inflated from the shared item layout and
 * bound through MyFollowingViewHolder. Rows only grow through addAll, which appends a page and
 * redraws the whole list. getLastFollowUid gives the uid of the last loaded account as the start
 * point for the next page, and reset empties the list.
 */
package com.obtazo.nemo.friend.follow;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.follow.FollowerInfoDto;

import java.util.ArrayList;
import java.util.List;

public class FollowerRecyclerAdapter extends RecyclerView.Adapter<MyFollowingViewHolder> {

    private List<FollowerInfoDto> allFollows = new ArrayList<>();

    private View.OnClickListener onClickToTimelineListener;

    private View.OnClickListener onFollowBtnClickListener;

    public FollowerRecyclerAdapter(View.OnClickListener onGotoTimelineClick,
            View.OnClickListener onFollowBtnClickListener) {
        this.onClickToTimelineListener = onGotoTimelineClick;
        this.onFollowBtnClickListener = onFollowBtnClickListener;
    }

    @Override
    public MyFollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follows, parent, false);
        // The follow-button listener is handed to the holder once, when the holder is created, not
        // on each bind.
        return new MyFollowingViewHolder(v, onFollowBtnClickListener);
    }

    @Override
    public int getItemCount() {
        return allFollows.size();
    }

    FollowerInfoDto getItem(int position) {
        return allFollows.get(position);
    }

    public void addAll(List<FollowerInfoDto> follows) {
        allFollows.addAll(follows);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MyFollowingViewHolder viewHolder, int position) {
        // Set again on every bind, so recycled row views always carry the timeline listener.
        viewHolder.itemView.setOnClickListener(this.onClickToTimelineListener);

        FollowerInfoDto item = getItem(position);
        viewHolder.bind(item);
    }

    public String getLastFollowUid() {
        // Null when nothing is loaded; the follower fragment passes this value as the start for
        // its next listFollowers call.
        return allFollows.isEmpty() ? null : allFollows.get(allFollows.size() - 1).getAccount().getUid();
    }

    public void reset() {
        // Does not call notifyDataSetChanged, so the view keeps its old rows until the next
        // addAll.
        allFollows.clear();
    }
}
