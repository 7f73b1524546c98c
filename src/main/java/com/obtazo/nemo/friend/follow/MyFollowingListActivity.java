/*
 * Lists the accounts being followed as a paged list inside a single-fragment activity, and lets
 * the user open one's timeline or unfollow it. The fragment builds the RecyclerView and hands two
 * click listeners to FollowingRecyclerAdapter. It registers listFollows as the load-more callback,
 * which pages from the adapter's last uid and appends the results. The list is refreshed by
 * relaunching this activity and finishing the current one, both after a successful unfollow and
 * whenever a timeline launched from here returns.
 */
package com.obtazo.nemo.friend.follow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;

import java.util.List;

public class MyFollowingListActivity extends SingleFragmentActivity {

    /**
     * Request code sent with the timeline launch; onActivityResult does not check it, so any
     * returned result restarts the screen.
     */
    public static final int REQUEST_CODE_TIMELINE = 2;

    /**
     * Builds a plain explicit intent with no extras; restartActivity uses it to launch a fresh
     * copy of this screen.
     */
    public static Intent create(Context ctx) {
        Intent intent = new Intent(ctx, MyFollowingListActivity.class);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.my_following_title;
    }

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return MyFollowingListFragment.class;
    }

    /**
     * Fragment hosted by the activity; it holds the list view and its adapter, and the adapter
     * doubles as the paging cursor.
     */
    public static class MyFollowingListFragment
            extends BaseFragment {

        protected LoadMoreRecyclerView recyclerView;
        private FollowingRecyclerAdapter adapter;

        public MyFollowingListFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_follow_list, container, false);

            recyclerView = (LoadMoreRecyclerView) layout.findViewById(R.id.followRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Expects the clicked view's tag to be an AccountDto, which MyFollowingViewHolder.bind
            // stores on the row's itemView; it logs the entry source before starting the timeline
            // for a result.
            View.OnClickListener onGotoTimelineClickListener = (v) -> {
                AccountDto follow = (AccountDto)v.getTag();
                IAnalyticsService.EnterTimelineFrom enterFrom = IAnalyticsService.EnterTimelineFrom.my_following;
                IAnalyticsService.InviteFriendFrom inviteFrom = IAnalyticsService.InviteFriendFrom.my_following;
                AnalyticsServices.getInstance().enterTimeline(enterFrom);
                this.startActivityForResult(TimelineActivity.createIntent(getActivity(), follow.getUid(),
                        inviteFrom), REQUEST_CODE_TIMELINE);
            };
            // Does nothing for a button with no tag; otherwise it reads the uid and nickname from
            // the tagged account and asks for confirmation before unfollowing.
            View.OnClickListener onFollowBtnClickListener = (v) -> {
                if (v.getTag() != null) {
                    AccountDto account = (AccountDto)v.getTag();
                    String uid = account.getUid();
                    String nickName = account.getNickname();
                    Context context = v.getContext();
                    showUnfollowAlertDialog(uid, nickName, context);
                }
            };
            // Must run before any load-more call, since listFollows reads its cursor from adapter
            // and adapter is only assigned here.
            setAdapter(onGotoTimelineClickListener, onFollowBtnClickListener);

            recyclerView.setOnLoadMoreListener(() -> {
                return listFollows();
            });
            recyclerView.startLoading();

            return layout;
        }

        /**
         * The positive button, labelled cancel, only dismisses the dialog. The negative button,
         * labelled unfollow, sends the unfollow request tied to the fragment's session. Once that
         * request completes, it shows a toast and relaunches the screen so the list reloads from
         * the start.
         */
        protected void showUnfollowAlertDialog(String uid, String nickName, Context context) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.asking_to_unfollow, nickName))
                    .setPositiveButton(R.string.cancel, null)
                    .setNegativeButton(R.string.unfollow, (dialog, which) -> {
                        addToSession(NemoManagers.friendManager.unfollow(uid))
                                .consume((x) -> {
                                    NemoUIs.showToast(getActivity(), R.string.finished);
                                    restartActivity();
                                });
                    })
                    .show();
        }

        protected void setAdapter(View.OnClickListener onGotoTimelineClickListener,
                View.OnClickListener onFollowBtnClickListener) {
            adapter = new FollowingRecyclerAdapter(onGotoTimelineClickListener, onFollowBtnClickListener);
            recyclerView.setAdapter(adapter);
        }

        /**
         * Pages by cursor: the last uid already held by the adapter is the start of the next
         * request, and the accounts returned are appended with addAll. The work is wrapped in
         * throttleOnce under the fixed key listFollows, and the resulting future is what the
         * load-more listener hands back to the view.
         */
        protected IFuture<Void> listFollows() {
            return throttleOnce("listFollows", () -> {
                String start = adapter.getLastFollowUid();
                return addToSession(NemoManagers.accountDaemon.listFollowings(start))
                        .consume(adapter::addAll);
            });
        }

        /**
         * Starting a new instance and finishing this one drops the adapter's loaded pages and
         * cursor, so the next load begins from an empty list.
         */
        protected void restartActivity() {
            getActivity().startActivity(MyFollowingListActivity.create(getActivity()));
            getActivity().finish();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // remove current Activity in stack, refresh the list
            restartActivity();
        }
    }
}
