/*
 * Lets the user name a new group chat, pick members from a searchable list of friends, and create
 * the group on the server. The activity only hosts the nested fragment and sets the title. The
 * fragment fills a multi-select adapter with selectable friends and pre-checks friends from a
 * topic passed in its arguments. Search text reloads the adapter's contents. The confirm button
 * checks the name and the selection, then runs a background RPC; on success it opens the new
 * group's chat and closes this screen.
 */
package com.obtazo.nemo.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.MultipleSelectFriendListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.util.StringLean;

import java.util.List;

/**
 * The content comes from the fragment class returned by getFragment; the title is set once the
 * logged-in create step has run.
 */
public class CreateChatGroupActivity extends SingleFragmentActivity {
    /**
     * Argument key the fragment reads from its own arguments; the topic string it names decides
     * which friends start out checked.
     */
    public static final String KEY_FROM_TOPIC = "KEY_FROM_TOPIC";

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return CreateChatGroupFragment.class;
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        super.onLoggedInCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.create_chat_group_title);
    }

    @Override
    public boolean hasImageLoader() {
        // Returning true goes with the fragment passing getImageLoader() into its friend adapter.
        return true;
    }

    public static class CreateChatGroupFragment extends BaseFragment implements SearchView.OnQueryTextListener {
        /**
         * Passed to the adapter as its selection limit and shown as the total in the member title.
         */
        private static final int MAX_SELECTED_MEMBER_COUNT = 199;

        private MultipleSelectFriendListAdapter friendListAdapter;

        private TextView memberTitle;

        private SearchView searchView;
        private MenuItem mainSearchItem;
        /**
         * Last query text from the search view; it is null until the first change, and a blank
         * value means the unfiltered list.
         */
        private String searchFriendKeyword;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.activity_create_chat_group, container, false);

            memberTitle = (TextView) fragmentView.findViewById(R.id.selectMemberTitle);

            final EditText groupNameEditText = (EditText) fragmentView.findViewById(R.id.groupNameEditText);

            Button confirmCreateGroupBtn = (Button) fragmentView.findViewById(R.id.confirmCreateGroupBtn);
            // Checks run in this order: the name must be non-empty and at most 25 characters, or
            // the illegal-name toast shows; only then must at least one member be selected. For
            // example, a 26-character name is rejected before the selection is looked at.
            confirmCreateGroupBtn.setOnClickListener(view -> {
                    String groupName = groupNameEditText.getText().toString();
                    if (!TextUtils.isEmpty(groupName) && groupName.length() <= 25) {
                        final List<String> memberIds = friendListAdapter.getSelectedMemberIds();
                        if (memberIds.size() < 1) {
                            Toast.makeText(getActivity(), getText(R.string.no_chat_group_member_selected), Toast.LENGTH_SHORT).show();
                        } else {
                            // The RPC runs off the UI thread. Progress dialog id 4 is shown in
                            // onPreExecute and removed in postExecute, and the chat screen opens
                            // only in postExecuteSuccess.
                            new RpcAsyncTask<Void, Void, ChatGroup>(getActivity()) {
                                @Override
                                protected ChatGroup doInBackground(Void... params) throws AsyncException {
                                    return NemoManagers.chatGroupManager.createChatGroup(groupName, memberIds);
                                }

                                @Override
                                protected void onPreExecute() {
                                    CreateChatGroupFragment.this.showDialog(4);
                                }

                                @Override
                                protected void postExecute() {
                                    CreateChatGroupFragment.this.removeDialog(4);
                                }

                                @Override
                                protected void postExecuteSuccess(ChatGroup result) {
                                    AnalyticsServices.getInstance().createChatGroup();

                                    // Opens the chat for the created group's topic.
                                    // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
                                    // chat instance, and finish() keeps Back from returning to
                                    // this form.
                                    Intent intent = new ChattingActivity.CreateIntent(CreateChatGroupFragment.this.getActivity(), result.getTopic());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    CreateChatGroupFragment.this.startActivity(intent);
                                    CreateChatGroupFragment.this.getActivity().finish();
                                }
                            }.execute();

                        }
                    } else {
                        Toast.makeText(getActivity(), getText(R.string.illegal_chat_group_name), Toast.LENGTH_SHORT).show();
                    }
            });

            // The topic is null when the fragment has no arguments or the key is absent, and then
            // nothing is pre-checked.
            String topic = getArguments() == null ? null : getArguments().getString(KEY_FROM_TOPIC);

            ListView selectedMemberListView = (ListView) fragmentView.findViewById(R.id.selectedMemberListView);
            List<Account> unselectedFriends = NemoManagers.friendManager.listSelectableFriends();
            // The adapter starts with every selectable friend. Its checked listener refreshes the
            // count label on each change.
            friendListAdapter = new MultipleSelectFriendListAdapter(getActivity(), getImageLoader(), unselectedFriends, MAX_SELECTED_MEMBER_COUNT);
            friendListAdapter.setFriendCheckedListener(() -> updateTitle());

            // Pre-checking happens before setAdapter, so the list first appears with these friends
            // already checked.
            if (topic != null) { // pre-select the friends already in the given topic
                List<Account> defaultMembers = NemoManagers.friendManager.listFriendsInTopic(topic);
                for (Account account : defaultMembers) {
                    friendListAdapter.setItemChecked(account, true);
                }
            }
            selectedMemberListView.setAdapter(friendListAdapter);
            // A row tap toggles that position's checked state, which fires the checked listener
            // above.
            selectedMemberListView.setOnItemClickListener((parent, view, position, id) -> friendListAdapter.toggleChecked(position));

            // Shows the starting count, which includes any friends pre-checked from the topic.
            updateTitle();

            return fragmentView;
        }

        /**
         * A blank keyword restores the full selectable list. Any other keyword swaps in the
         * name-search results and hands the keyword to the adapter with them.
         */
        private void loadListItem() {
            if (StringLean.isBlank(searchFriendKeyword)) {
                friendListAdapter.reset(NemoManagers.friendManager.listSelectableFriends());
            } else {
                friendListAdapter.resetWithSearchKey(NemoManagers.friendManager.findFriendsByName(searchFriendKeyword), searchFriendKeyword);
            }
        }

        private void updateTitle() {
            // Fills the label with the selected count and the limit, for example 3 and 199.
            memberTitle.setText(String.format(getText(R.string.select_member_label).toString(), friendListAdapter.getSelectedCount(), MAX_SELECTED_MEMBER_COUNT));
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.activity_create_chat_group, menu);

            mainSearchItem = menu.findItem(R.id.mainSearchItem);
            // Collapsing the search item clears its text without submitting. The text change goes
            // through onQueryTextChange and brings back the full list; returning true lets the
            // collapse and expand go ahead.
            MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchView.setQuery("", false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
            // searchView is assigned after the collapse listener is registered; this works because
            // the listener only reads it on a later collapse.
            searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
            NemoUIs.formatSearchView(searchView, R.string.username_or_nickname_hint);
            searchView.setOnQueryTextListener(this);
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Each text change, including clearing the text, reloads the list at once, so
            // filtering does not wait for a submit.
            this.searchFriendKeyword = s;
            loadListItem();
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Filtering has already happened on each text change, so submitting only hides the
            // keyboard.
            NemoUIs.hideKeyboard(getActivity(), searchView.getWindowToken());
            return false;
        }
    }
}
