/*
 * Fragment that shows the friend list screen: friends, recommended friends, group chats, contacts
 * and the user's own row, all held by one FriendListView. doUpdate loads the three data lists off
 * the main thread and hands them to the reload methods. The broadcast receiver turns friend, SMS
 * and chat-group events into row removals, icon cache evictions or full reloads. A search keyword,
 * set from the action-bar SearchView, narrows the friend rows and hides the other sections.
 * onCreateView must run first, because it sets friendListView and searchBarWidget, which nearly
 * every other method dereferences.
 */
package com.obtazo.nemo.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import android.view.Menu;
import android.view.MenuInflater;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.support.v7.widget.SearchView;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.StrequentContactInfo;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.ReloadRecommendedFriendsTask;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.FriendListView;
import com.obtazo.nemo.friend.InviteFirendsActivity;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.friend.view.InviteFriendDialogs;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.ChatGroupInfoActivity;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.group.model.ChatGroupEvent;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.nemo.profile.ProfileSettingActivity;
import com.obtazo.nemo.profile.ViewFriendProfileActivity;
import com.obtazo.nemo.profile.ViewRecommendFriendProfileActivity;
import com.obtazo.nemo.profile.ViewWaitAcceptFriendProfileActivity;
import com.obtazo.nemo.profile.ViewWaitConfirmFriendProfileActivity;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.SearchBarWidget;
import com.obtazo.util.StringLean;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnQueryTextListener so the same fragment receives keyword changes from the action-bar
 * SearchView and is also passed to searchBarWidget.init.
 */
public class MainFriendListView extends MainFragment implements SearchView.OnQueryTextListener {

    private FriendListView friendListView;
    /**
     * Null or blank means no filter. It is written only in onQueryTextChange and read by both
     * doUpdate and reloadFriendList.
     */
    private String searchFriendKeyword;
    private SearchBarWidget searchBarWidget;
    /**
     * Non-null while a one-to-one chat is being created on the server; createChatGroup starts
     * nothing while it is set, and postExecute clears it.
     */
    private RpcAsyncTask<Void, Void, ChatGroup> createChatGroupTask;

    private MenuItem mainSearchFriendsItem;
    private SearchView searchFriendsView;
    /**
     * Set and cleared by the expand listener in initSearchFriendsItem; collapseActionView reads it
     * so it only collapses an item that is actually open.
     */
    boolean isSearchFriendsViewExpanded = false; 

    @Override
    public void collapseActionView() {
        // The menu item is null until onCreateOptionsMenu has run, or if the inflated menu lacks
        // it.
        if (mainSearchFriendsItem != null && isSearchFriendsViewExpanded) {
            mainSearchFriendsItem.collapseActionView();
        }
    }

    @Override
    public void doOnResume() {
        // Only the user's own row is refreshed here; the friend, recommend and group data are left
        // to doUpdate.
        friendListView.notifyUserUpdated();
    }

    @Override
    protected void doUpdate() {
        // The background result is a raw array with a fixed order: index 0 friends, 1 recommended
        // friends, 2 group chats. onPostExecute relies on that order.
        new AsyncTask<Void, Void, List[]>() {

            @Override
            protected List[] doInBackground(Void... arg0) {
                // A detached fragment yields null, which onPostExecute treats as "do nothing".
                if (getActivity() == null) {
                    return null;
                }

                List<Account> friendList;
                // Blank keyword lists every visible friend ordered by state; otherwise only
                // visible accounts matching the name are loaded.
                if (org.apache.commons.lang3.StringUtils.isBlank(searchFriendKeyword)) {
                    friendList = NemoManagers.friendManager.listVisibleFriendsOrderByState();
                } else {
                    friendList = NemoManagers.friendManager.findVisibleAccountByName(searchFriendKeyword);
                }
                List<RecommendFriendDto> fettedRecommendFriends = NemoManagers.recommendFriendManager.listRecommendFriends();
                List<ChatGroup> visibleChatGroups = NemoManagers.chatGroupManager.listVisibleChatGroups();
                // Only the subset picked by the false flag reaches the group section.
                List<ChatGroup> groupChatGroups = NemoManagers.chatGroupManager.filterByOneToOneOrNot(visibleChatGroups, false);

                return new List[] { friendList, fettedRecommendFriends, groupChatGroups };
            }

            @Override
            protected void onPostExecute(List[] result) {
                // The activity is checked again because the fragment may have been detached while
                // the background work ran.
                if (getActivity() == null || result == null) {
                    return;
                }

                reloadFriendList(result[0]);
                reloadRecommendList(result[1]);
                reloadGroupList(result[2]);
            }
        }.execute();
    }

    private boolean isHideRecommendList() {
        // The recommend section is hidden if the user chose to hide it or is excluded from
        // recommendations.
        return NemoManagers.pref.isHideRecommendList() || NemoManagers.pref.isExcludeInRecommend();
    }

    /**
     * One-shot flag: the background reload of recommendations is requested at most once per
     * fragment instance.
     */
    private boolean recommendFriendsReloaded;

    /**
     * When the user is excluded from recommendations, the recommend rows are left untouched.
     * Otherwise, a short list triggers one background reload instead of being shown. For example,
     * two items on the first call start ReloadRecommendedFriendsTask and keep the old rows. Two
     * items on a later call are shown as they are, because the flag is already set.
     */
    private void reloadRecommendList(List<RecommendFriendDto> fettedRecommendFriends) {
        if (!NemoManagers.pref.isExcludeInRecommend()) {
            if (fettedRecommendFriends.size() < 3 && !recommendFriendsReloaded) {
                recommendFriendsReloaded = true;
                BackgroundIntentService.run(getActivity(), new ReloadRecommendedFriendsTask());
            } else {
                friendListView.resetRecommendFriends(fettedRecommendFriends);
            }
        }
    }

    private void reloadGroupList(List<ChatGroup> groupChatGroups) {
        friendListView.resetGroups(groupChatGroups);
    }

    protected void reloadFriendList(List<Account> friendList) {
        // The keyword is passed along with the friends, so the view receives the same filter that
        // produced the list.
        friendListView.resetFriends(friendList, searchFriendKeyword);

        // While searching, only friend rows stay visible. Without a keyword, the recommend and
        // contact sections follow the preferences, and the profile and group sections are always
        // shown.
        if (StringLean.isBlank(searchFriendKeyword)) {
            friendListView.showRecommendFriendList(!isHideRecommendList());
            friendListView.showContactList(!NemoManagers.pref.isHideContactList());
            friendListView.showUserProfile(true);
            friendListView.showGroupList(true);
        } else {
            friendListView.showRecommendFriendList(false);
            friendListView.showContactList(false);
            friendListView.showUserProfile(false);
            friendListView.showGroupList(false);
        }
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        // Supplies the receiver below to the base class; the actions it should receive come from
        // getIntentFilterActions.
        return receiver;
    }

    /**
     * Dispatches on three kinds of intent: SMS send results, friend events and chat-group events.
     * Each handled case either patches one section of friendListView or calls update(true) for a
     * full reload.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equals(intent.getAction(), "SMS_SENT_ACTION")) {
                // The result code is the one set by whoever completed the SMS broadcast; only
                // RESULT_OK counts as sent.
                if (getResultCode() == Activity.RESULT_OK) {
                    NemoUIs.showToast(getActivity(), R.string.sms_invitation_sent_successfully);
                } else {
                    NemoUIs.showToast(getActivity(), R.string.sms_invitation_sent_failed);
                }
            } else if (StringUtils.equals(intent.getAction(), "com.obtazo.nemo.friend.model.FRIEND_EVENT")) {
                // The event code travels as a serializable enum under a shared extra key;
                // chat-group events use the same key below.
                FriendEvent item = (FriendEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
                switch (item) {
                // After an add, update or invite, the person no longer belongs among
                // recommendations, so the row is dropped at once and then everything is reloaded.
                case ADD:
                case UPDATE:
                case INVITE_FRIEND: {
                    String id = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
                    friendListView.removeRecommendFriendById(id);
                    update(true);
                    break;
                }
                // Only the recommended row is removed; no reload follows.
                case REMOVE_RECOMMEND: {
                    String id = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
                    friendListView.removeRecommendFriendById(id);
                    break;
                }
                // The uid is checked against a friend, a recommended friend and the current user
                // independently, so one event can refresh several sections. Each match evicts that
                // account's 52x52 icon entry from the image loader, so the next bind fetches the
                // new icon.
                case ACCOUNT_ICON_UPDATE:
                    String id = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
                    Account friend = NemoManagers.friendManager.findFriendByFriendId(id);
                    if (friend != null) {
                        getImageLoader().remove(AccountIconFactory.create(friend, 52, 52));
                        friendListView.notifyFriendsUpdated();
                    }
                    AccountDto fettedRecommendFriend = NemoManagers.recommendFriendManager.findRecommendFriendById(id);
                    if (fettedRecommendFriend != null) {
                        getImageLoader().remove(AccountIconFactory.create(fettedRecommendFriend, 52, 52));
                        friendListView.notifyRecommendFriendsUpdated();
                    }
                    if (NemoManagers.pref.isMe(id)) {
                        getImageLoader().remove(AccountIconFactory.create(52, 52));

                        friendListView.notifyUserUpdated();
                    }
                    break;
                // Every other friend event falls back to a full reload.
                default:
                    update(true);
                    break;
                }

            } else if (ChatGroupEvent.canHandle(intent)) {
                ChatGroupEvent event = (ChatGroupEvent) intent
                        .getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");

                switch (event) {
                // A blank topic or an unknown group ends handling with no refresh. Otherwise the
                // group's cached 52x52 icon is evicted and control falls through to update(true).
                case ICON_CHANGE:
                    String topic = ChatGroupEvent.getTopic(intent);
                    if (StringUtils.isBlank(topic)) {
                        return;
                    }
                    ChatGroup group = NemoManagers.chatGroupManager
                            .findChatGroupByTopic(topic);
                    if (group != null) {
                        getImageLoader().remove(
                                ChatGroupIconFactory.create(group, 52, 52));
                    } else {
                        return;
                    }
                    // falls through to refresh the list

                case REMOVED_BY_OWNER:
                case CREATE:
                case DELETE:
                case TITLE_CHANGE:
                    // Group events not listed in this switch are ignored.
                    update(true);
                }
            }
        }
    };

    @Override
    protected List<String> getIntentFilterActions() {
        // The first two actions match the string comparisons in receiver; the third is the
        // chat-group action that ChatGroupEvent.canHandle routes to the last branch.
        return Arrays.asList("com.obtazo.nemo.friend.model.FRIEND_EVENT",
                "SMS_SENT_ACTION", "com.obtazo.nemo.group.model.CHAT_GROUP_EVENT");
    }

    private void initOnClick() {
        // The tapped view's tag carries the Account, and its friend state picks the profile
        // screen. Any other state opens nothing and leaves the search bar as it is.
        friendListView.setViewProfileBtn(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    Account friend = (Account) v.getTag();
                    Intent intent = null;
                    switch (friend.getFriendState()) {
                    case FRIEND:
                        intent = ViewFriendProfileActivity.createIntent(
                                getActivity(), friend.getId());
                        break;
                    case WAIT_ACCEPT:
                        intent = ViewWaitAcceptFriendProfileActivity
                                .createIntent(getActivity(), friend.getId());
                        break;
                    case WAIT_CONFIRM:
                        intent = ViewWaitConfirmFriendProfileActivity
                                .createIntent(getActivity(), friend.getId());
                        break;
                    default:
                        break;
                    }
                    if (intent != null) {
                        getActivity().startActivity(intent);
                        searchBarWidget.reset();
                    }
                }
            }
        });

        // The group icon's tag carries the ChatGroup; its topic identifies the group for the info
        // screen.
        friendListView.setOnGroupIconClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    ChatGroup chatGroup = (ChatGroup) v.getTag();
                    getActivity().startActivity(
                            ChatGroupInfoActivity.createIntent(getActivity(),
                                    chatGroup.getTopic()));
                }
            }
        });

        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // view type -2 is the invite-friends header
                if (parent.getAdapter().getItemViewType(position) == -2) {
                    startActivity(InviteFirendsActivity.createIntent(getActivity()));
                } else {
                    // Items of the remaining types are looked up and dispatched on their runtime
                    // class. An Integer item stands for the user's own row, and any other class is
                    // ignored.
                    int itemType = parent.getAdapter().getItemViewType(position);
                    // items of view type 0 are not clickable
                    if (itemType == 0) {
                        return;
                    }
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof Account) {
                        Account account = (Account) item;
                        onFriendItemClicked(account);
                    } else if (item instanceof ChatGroup) {
                        ChatGroup chatGroup = (ChatGroup) item;
                        onGroupItemClicked(chatGroup);
                    } else if (item instanceof RecommendFriendDto) {
                        RecommendFriendDto recommendFriendDto = (RecommendFriendDto) item;
                        onRecommendFriendListItemClicked(recommendFriendDto);
                    } else if (item instanceof StrequentContactInfo) {
                        StrequentContactInfo strequentContactInfo = (StrequentContactInfo) item;
                        onContactInfoItemClicked(strequentContactInfo);
                    } else if (item instanceof Integer) {
                        onUserItemClicked();
                    }

                }
            }

            private void onContactInfoItemClicked(StrequentContactInfo strequentContactInfo) {
                // The "main" argument tells the invite dialog which screen it was opened from.
                InviteFriendDialogs.show(getActivity(), strequentContactInfo, "main");
            }

            private void onUserItemClicked() {
                Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
                getActivity().startActivity(intent);
            }

            private void onRecommendFriendListItemClicked(RecommendFriendDto item) {
                RecommendFriendDto recommendFriend = item;
                Intent intent = ViewRecommendFriendProfileActivity.createIntent(getActivity(),
                        recommendFriend.getUid(), IAnalyticsService.InviteFriendFrom.recommend_in_main);
                // The screen is started for a result through the activity with request code
                // VIEW_RECOMMEND_FRIEND, so the result is delivered to the activity rather than to
                // this fragment.
                getActivity().startActivityForResult(intent, VIEW_RECOMMEND_FRIEND);
            }

            private void onGroupItemClicked(ChatGroup chatGroup) {
                if (chatGroup != null) {
                    goToChatting(chatGroup);
                }
            }

            // Pending friends open their pending profile. Anyone else opens a chat:
            // enableOneToOneChatGroup supplies the existing one-to-one group, and a null result
            // means the group must first be created on the server.
            private void onFriendItemClicked(Account friend) {
                switch (friend.getFriendState()) {
                case WAIT_ACCEPT:
                    getActivity().startActivity(
                            ViewWaitAcceptFriendProfileActivity.createIntent(
                                    getActivity(), friend.getId()));
                    searchBarWidget.reset();
                    break;
                case WAIT_CONFIRM:
                    getActivity().startActivity(
                            ViewWaitConfirmFriendProfileActivity.createIntent(
                                    getActivity(), friend.getId()));
                    searchBarWidget.reset();
                    break;
                default:
                    ChatGroup chatGroup = NemoManagers.chatGroupManager
                            .enableOneToOneChatGroup(friend);
                    if (chatGroup != null) {
                        goToChatting(chatGroup);
                    } else {
                        createChatGroup(friend);
                    }
                }
            }

            // Runs the create-then-enable sequence off the main thread. Dialog 6 is shown before
            // it starts and removed in postExecute. A click while a task is running is dropped
            // rather than queued.
            private void createChatGroup(final Account friend) {
                if (createChatGroupTask == null) {
                    createChatGroupTask = new RpcAsyncTask<Void, Void, ChatGroup>(
                            getActivity()) {
                        @Override
                        protected void onPreExecute() {
                            getActivity().showDialog(6);
                        }

                        @Override
                        protected ChatGroup doInBackground(Void... params)
                                throws AsyncException {
                            // The group is created invisible, then enabled by the same call used
                            // in onFriendItemClicked, so the returned group is the one
                            // goToChatting opens.
                            NemoManagers.chatGroupManager
                                    .createInvisibleOneToOneChatGroups(Arrays
                                            .asList(friend));
                            return NemoManagers.chatGroupManager
                                    .enableOneToOneChatGroup(friend);
                        }

                        @Override
                        protected void postExecuteFail(AsyncException e) {
                            NemoUIs.showToast(getActivity(),
                                    R.string.error_please_try_later);
                        }

                        @Override
                        protected void postExecuteSuccess(ChatGroup result) {
                            goToChatting(result);
                        }

                        @Override
                        protected void postExecute() {
                            getActivity().removeDialog(6);
                            // Clearing the field lets a later click start a new creation.
                            createChatGroupTask = null;
                        }
                    };
                    createChatGroupTask.execute();
                }
            }

            private void goToChatting(ChatGroup chatGroup) {
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                // ChattingActivity finds the conversation by this topic extra. The search bar is
                // reset after launch so the list is unfiltered on return.
                intent.putExtra("CHAT_GROUP_TOPIC",
                        chatGroup.getTopic());
                getActivity().startActivity(intent);
                searchBarWidget.reset();
            }
        });
    }

    /**
     * The item may be missing from the menu, in which case no search view is wired. Expanding
     * hides the other menu items. Collapsing clears the query text and restores them.
     */
    private void initSearchFriendsItem(final Menu menu) {
        mainSearchFriendsItem = menu.findItem(R.id.mainSearchFriendsItem);
        if (mainSearchFriendsItem != null) {
            searchFriendsView = (SearchView) mainSearchFriendsItem.getActionView();
            searchFriendsView.setQueryHint(getString(R.string.username_or_nickname_hint));
            searchFriendsView.setOnQueryTextListener(this);

            MenuItem item = mainSearchFriendsItem;
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    isSearchFriendsViewExpanded = true;
                    hideOtherItems(menu, item);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchFriendsView.setQuery("", false);
                    isSearchFriendsViewExpanded = false;
                    showOtherItems(menu, item);
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The menu is inflated only if the search item is not already present, so a repeated menu
        // creation does not add duplicate items or listeners.
        if (menu.findItem(R.id.mainSearchFriendsItem) == null) {
            inflater.inflate(R.menu.fragment_main_friend_list, menu);
            initSearchFriendsItem(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        // The legacy item opens the in-layout search bar instead of the action-bar view; all other
        // items go to the base class.
        case R.id.legacySearchFriendsItem:
            showSearchBarWidget();
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    public void showSearchBarWidget() {
        // The widget starts out GONE, as set in initSearchBarWidget, and becomes visible here with
        // its text field focused.
        searchBarWidget.setVisibility(View.VISIBLE);
        searchBarWidget.requestEditTextFocus();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Unlike doUpdate, this reloads the friends synchronously on the calling thread and leaves
        // the recommend and group data as they are. reloadFriendList then hides or shows the other
        // sections by the new keyword. Returning false leaves the SearchView's default handling in
        // place.
        this.searchFriendKeyword = newText;
        reloadFriendList(StringLean.isBlank(newText) ? NemoManagers.friendManager
                .listVisibleFriendsOrderByState() : NemoManagers.friendManager
                .findVisibleAccountByName(searchFriendKeyword));
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard; filtering already happened on each text change.
        if (searchBarWidget != null) {
            searchBarWidget.hideKeyboard();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The order matters. friendListView must be found before initOnClick attaches listeners to
        // it. The invite-friends header is added before build receives the image loader.
        View mainFriendListView = inflater.inflate(R.layout.view_friend_list, container, false);

        friendListView = (FriendListView) mainFriendListView.findViewById(R.id.friendListView);
        initOnClick();
        initSearchBarWidget(mainFriendListView);

        View headerView = inflater.inflate(R.layout.view_invite_friends, friendListView, false);
        friendListView.addHeaderView(headerView);
        friendListView.build(getImageLoader());
        return mainFriendListView;
    }

    private void initSearchBarWidget(View mainFriendListView) {
        // The widget is bound to the same hint and listener as the action-bar search, then hidden
        // until showSearchBarWidget is called.
        searchBarWidget = (SearchBarWidget) mainFriendListView.findViewById(R.id.searchFriendWidget);
        searchBarWidget.init(R.string.username_or_nickname_hint, this);
        searchBarWidget.setVisibility(View.GONE);
    }

    /**
     * Request code passed when opening a recommended friend's profile from the list.
     */
    public static final int VIEW_RECOMMEND_FRIEND = 21;
}
