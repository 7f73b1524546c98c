/*
 * Feeds a RecyclerView with AccountDto rows for accounts being followed, using the same item
 * layout and MyFollowingViewHolder as the follower list. Pages are appended through addAll, which
 * redraws the whole list, and getLastFollowUid returns the last account's uid for paging, or null
 * when nothing is loaded.
 */
package com.obtazo.nemo.friend.follow;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.account.AccountDto;

import java.util.ArrayList;
import java.util.List;

public class FollowingRecyclerAdapter extends RecyclerView.Adapter<MyFollowingViewHolder> {

    private List<AccountDto> allFollows = new ArrayList<>();

    private View.OnClickListener onClickToTimelineListener;

    private View.OnClickListener onFollowBtnClickListener;

    public FollowingRecyclerAdapter(View.OnClickListener onGotoTimelineClick,
            View.OnClickListener onFollowBtnClickListener) {
        this.onClickToTimelineListener = onGotoTimelineClick;
        this.onFollowBtnClickListener = onFollowBtnClickListener;
    }

    @Override
    public MyFollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follows, parent, false);
        // The follow-button listener is passed at holder creation, so every holder shares the same
        // listener.
        return new MyFollowingViewHolder(v, onFollowBtnClickListener);
    }

    @Override
    public int getItemCount() {
        return allFollows.size();
    }

    AccountDto getItem(int position) {
        return allFollows.get(position);
    }

    public void addAll(List<AccountDto> follows) {
        allFollows.addAll(follows);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MyFollowingViewHolder viewHolder, int position) {
        // Reassigned on each bind because views are recycled between positions.
        viewHolder.itemView.setOnClickListener(this.onClickToTimelineListener);

        AccountDto item = getItem(position);
        // Uses the two-argument bind with true, where the follower adapter calls bind with a
        // FollowerInfoDto alone.
        viewHolder.bind(item, true);
    }

    public String getLastFollowUid() {
        // Reads the uid straight from the AccountDto, with no nested account lookup.
        return allFollows.isEmpty() ? null : allFollows.get(allFollows.size() - 1).getUid();
    }

    public void reset() {
        // Clears the data only; the view is not notified until the next addAll.
        allFollows.clear();
    }
}
