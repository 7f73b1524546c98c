/*
 * Shows the user's active chat groups in a list, with a search bar that filters them by title as
 * the user types. The list loads when the view is created, and an account sync is started in the
 * background at the same time. A broadcast receiver handles friend and chat-group events in one of
 * three ways: it reloads the whole list, refreshes one group's icon, or queues the group's topic
 * for a batched partial update. Full reloads are guarded by listChatGroupFuture. Topic updates
 * collect in topicsToUpdate and are flushed together 300 ms after the first one arrives.
 */
package com.obtazo.nemo.chat.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.SyncAccountsTask;
import com.obtazo.nemo.chat.ChatGroupListAdapter;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.group.model.ChatGroupEvent;
import com.obtazo.nemo.main.MainFragment;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.SearchBarWidget;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ChatGroupListFragment extends MainFragment implements SearchView.OnQueryTextListener {
    protected ChatGroupListAdapter chatGroupListAdapter;
    /**
     * Non-null only while a full reload is pending, so a second reload request made in that time
     * is ignored.
     */
    private IFuture<List<ChatGroup>> listChatGroupFuture;
    private SearchBarWidget searchBarWidget;
    /**
     * Non-null only while a delayed topic batch is waiting to fire; tells updateChatGroupByTopic
     * whether a new window must be started.
     */
    private IFuture<Void> updateChatGroupFuture;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Icon and profile updates of a friend only touch the icon of that friend's one-to-one
            // group, and any other friend event asks for a full update.
            if (StringUtils.equals(intent.getAction(), "com.obtazo.nemo.friend.model.FRIEND_EVENT")) {
                FriendEvent event = (FriendEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
                switch (event) {
                    case ACCOUNT_ICON_UPDATE:
                    case UPDATE:
                        updateUserIcon(intent); // icons updated needs reload of one to one chat group icon
                        break;
                    default:
                        update(true);
                        break;
                }
            } else if (ChatGroupEvent.canHandle(intent)) {
                ChatGroupEvent event = (ChatGroupEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
                switch (event) {
                    case CREATE:
                    case DELETE:
                    case REMOVED_BY_OWNER:
                        update(true);
                        break;
                    default:
                        break;
                }

                String topic = ChatGroupEvent.getTopic(intent);
                // Events without a topic skip per-group handling.
                if (!StringUtils.isBlank(topic)) {
                    switch (event) {
                        case ICON_CHANGE:
                            // The group is looked up asynchronously by topic, and its icon is
                            // refreshed in the adapter when the lookup completes.
                            addToSession(NemoManagers.chatGroupManager.findChatGroupByTopicAsync(ChatGroupEvent.getTopic(intent))).consume(chatGroupListAdapter::updateIcon);
                            break;
                        case TITLE_CHANGE:
                        case UPDATE:
                        case NEW_MESSAGE:
                            updateChatGroupByTopic(topic);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Does nothing when the friend uid is blank or the friend has no one-to-one group.
        private void updateUserIcon(Intent intent) {
            String uid = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
            if (!StringUtils.isBlank(uid)) {
                ChatGroup chatGroup = NemoManagers.chatGroupManager.findOneToOneByAccountId(uid);
                if (chatGroup != null) {
                    chatGroupListAdapter.updateIcon(chatGroup);
                }
            }
        }
    };

    /**
     * A set, so repeated events for the same topic within one window produce a single lookup.
     */
    private Set<String> topicsToUpdate = new HashSet<>();

    private void updateChatGroupByTopic(String topic) {
        topicsToUpdate.add(topic);
        // The first topic starts a 300 ms delay and later topics only join the set; for example,
        // NEW_MESSAGE for A at 0 ms, B at 100 ms and A at 200 ms gives one query for {A, B} at 300
        // ms.
        if (updateChatGroupFuture == null) {
            // make RxAndroid like "throttleLast"
            updateChatGroupFuture = addToSession(Futures.delayed(300L));
            updateChatGroupFuture
                    .flatMap(input -> {
                        // Cleared before the snapshot so that topics arriving while the query runs
                        // open a new window instead of waiting for nothing.
                        updateChatGroupFuture = null;
                        // The topics are copied and then cleared, so the set can refill
                        // independently of the running query.
                        String[] topics = topicsToUpdate.toArray(new String[topicsToUpdate.size()]);
                        topicsToUpdate.clear();
                        return NemoManagers.chatGroupManager.listActiveChatGroupsByTopics(Arrays.asList(topics));
                    })
                    .consume(chatGroupListAdapter::update);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_chat_group_list, container, false);
        searchBarWidget = (SearchBarWidget) root.findViewById(R.id.searchChatGroupWidget);
        searchBarWidget.init(R.string.chat_group_or_friend_name_hint, this);

        // The adapter must exist before tryReloadChatGroups, because its consumer and the receiver
        // both use it.
        chatGroupListAdapter = new ChatGroupListAdapter(getActivity(), ImageLoader.createImageLoader((BaseFragmentActivity) getActivity()));

        RecyclerView chatGroupList = (RecyclerView) root.findViewById(R.id.chatGroupList);
        chatGroupList.setLayoutManager(new LinearLayoutManager(getActivity()));
        chatGroupList.setAdapter(chatGroupListAdapter);
        tryReloadChatGroups();
        BackgroundIntentService.run(getActivity(), new SyncAccountsTask());
        return root;
    }

    private void tryReloadChatGroups() {
        if (listChatGroupFuture == null) {
            listChatGroupFuture = addToSession(NemoManagers.chatGroupManager.listActiveChatGroups());
            // whenComplete resets the guard after the result is consumed, so the next doUpdate can
            // reload again.
            listChatGroupFuture.consume(chatGroups -> {
                chatGroupListAdapter.refresh(chatGroups);

                // group friend and chat group count
                int groupCount = 0;
                // Only multi-member groups are counted; with 3 groups and 12 selectable friends,
                // the hint is formatted with 3 and 12.
                for (ChatGroup chatGroup : chatGroups) {
                    if (!chatGroup.isOneToOne()) {
                        groupCount++;
                    }
                }
                String hint = String.format(getString(R.string.friend_and_chatgroup_count_hint), groupCount, NemoManagers.friendManager.listSelectableFriends().size());
                searchBarWidget.setHint(hint);
            }).whenComplete(() -> listChatGroupFuture = null);
        }
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    @Override
    protected List<String> getIntentFilterActions() {
        return Arrays.asList("com.obtazo.nemo.group.model.CHAT_GROUP_EVENT", "com.obtazo.nemo.friend.model.FRIEND_EVENT");
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        NemoUIs.hideKeyboard(getActivity(), searchBarWidget.getWindowToken());
        // Returning false leaves the submit event to the SearchView's default handling after the
        // keyboard is hidden.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String keyword) {
        // Filters on every keystroke, including an emptied query.
        filterChatGroups(keyword);
        return false;
    }

    private void filterChatGroups(String keyword) {
        chatGroupListAdapter.filterByTitle(keyword);
    }

    @Override
    protected void doUpdate() {
        // Reuses the guarded reload, so overlapping update requests collapse into one query.
        tryReloadChatGroups();
    }

}
