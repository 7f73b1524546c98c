/*
 * Hosts a single fragment that lists the user's followers, reusing the following-list fragment and
 * replacing its adapter, its paging call and its restart step. Each page is loaded after the last
 * uid already shown and appended to the adapter. A follow-button click either asks to unfollow or
 * follows at once, and after a follow the whole activity is recreated so the list reloads from
 * empty.
 */
package com.obtazo.nemo.friend.follow;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.model.follow.FollowerInfoDto;

import java.util.List;

public class MyFollowerListActivity extends SingleFragmentActivity {

    public static Intent create(Context context) {
        Intent i = new Intent(context, MyFollowerListActivity.class);
        return i;
    }

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return MyFollowerListFragment.class;
    }

    @Override
    protected int getTitleId() {
        return R.string.my_follower_title;
    }

    public static class MyFollowerListFragment extends MyFollowingListActivity.MyFollowingListFragment {

        private FollowerRecyclerAdapter adapter;

        @Override
        protected void setAdapter(View.OnClickListener onGotoTimelineClickListener,
                View.OnClickListener onFollowBtnClickListener) {
            adapter = new FollowerRecyclerAdapter(onGotoTimelineClickListener,
                    v -> {
                        // Clicks on untagged views do nothing; a tagged view's tag is cast to the
                        // row's FollowerInfoDto.
                        if (v.getTag() != null) {
                            FollowerInfoDto followerInfoDto = (FollowerInfoDto) v.getTag();
                            // Already following: confirm through the unfollow dialog. Otherwise
                            // follow straight away and restart the screen once the call completes.
                            if (followerInfoDto.isFollowing()) {
                                showUnfollowAlertDialog(followerInfoDto.getAccount().getUid(),
                                        followerInfoDto.getAccount().getNickname(), getActivity());
                            } else {
                                addToSession(NemoManagers.friendManager.follow(followerInfoDto.getAccount().getUid()))
                                        .consume(o -> restartActivity());
                            }
                        }
                    });
            recyclerView.setAdapter(adapter);
        }

        @Override
        protected IFuture<Void> listFollows() {
            // The load runs under throttleOnce with the key "listFollows". The start uid is null
            // on the first load and the last shown uid afterwards, and each result list is
            // appended to the adapter.
            return throttleOnce("listFollows", () -> {
                String start = adapter.getLastFollowUid();

                IFuture<List<FollowerInfoDto>> f = NemoManagers.accountDaemon.listFollowers(start);
                return this.addToSession(f).consume(adapter::addAll);
            });
        }

        @Override
        protected void restartActivity() {
            // Starts a fresh instance and finishes this one, so the follower list is fetched again
            // from empty rather than patched in place.
            getActivity().startActivity(MyFollowerListActivity.create(getActivity()));
            getActivity().finish();
        }
    }
}
