/*
 * A floating chat panel that a Service places over other apps. It inflates a full-screen
 * translucent layout into a phone-type window and shows up to five chat groups as icons in a
 * horizontal strip. Each icon is a ChattingLiteChatGroupItem that owns its own message adapter,
 * and the shared list view shows the adapter of whichever group is open. chatGroupItems keeps
 * groups from oldest to latest while icons are inserted at the left, so the latest group is both
 * the map's last key and the leftmost icon. show() and hide() start and stop foreground mode and
 * bind and unbind the file transfer service, and the owner routes incoming messages, transfer
 * progress and sticker download events here, where they are dispatched to the right item by chat
 * group topic.
 */
package com.obtazo.nemo.cubiehead;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.FileTransferInfo;
import com.obtazo.nemo.android.service.KeepConnectionAndroidService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.ConnectionStateTextView;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.chat.WidgetManager;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.chat.voice.VoiceMessageRecorder;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.chat.widget.EmojiWidget;
import com.obtazo.nemo.chat.widget.InputMessageWidget;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.SecretTextMessage;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.status.model.ReceivedStatus;
import com.obtazo.nemo.status.model.TypingStatus;
import com.obtazo.nemo.status.view.ChatStatusView;
import com.obtazo.nemo.status.view.EnterGroupStatusSender;
import com.obtazo.nemo.status.view.WatchMessageDetector;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.SendTextAsyncTask;
import com.obtazo.nemo.widget.HorizontalScrollViewWithScrollChangeListener;
import com.obtazo.nemo.widget.ListViewWithSizeChangedListener;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Also acts as the send listener for the input widget. The context passed in is cast to Service in
 * show() and hide(), so it must be a Service, and the owner must call destroy() with the same
 * ViewManager to remove the window.
 */
public class ChattingLite implements InputMessageWidget.OnSendButtonClickedListener {
    public static final int MAX_WIDTH_IN_DP = 340;
    public static final int SIDE_PADDING_IN_DP = 10;
    /**
     * Page size for the first load of a group, the count that decides whether the read-more header
     * appears, and the size each adapter is trimmed back to on hide().
     */
    private static final int NUMBER_OF_MESSAGES_TO_LOAD = 10;
    /**
     * Cap on chat group icons: the initial load adds at most this many, and addMessage() evicts
     * one through purgeChatGroup() before adding a new group once the cap is reached.
     */
    private static final int MAX_CHATGROUPS = 5;
    private final Context context;
    private final RelativeLayoutWithKeyListener chatting;
    private final ImageLoader imageLoader;
    private final ListViewWithSizeChangedListener messagesListView;
    private final ChattingLiteCallback chattingLiteCallback;
    private final ChatStatusView chatStatusView;
    /**
     * Keyed by topic in insertion order, oldest first and latest last. A put on an existing key
     * keeps its old position, which is why addMessage() removes and re-adds a group to move it to
     * the latest slot.
     */
    private final Map<String, ChattingLiteChatGroupItem> chatGroupItems = new LinkedHashMap<>();
    private LinearLayout chatGroupIconsContainer;
    private HorizontalScrollViewWithScrollChangeListener chatGroupScrollView;
    private ChatGroup currentChatGroup;
    /**
     * Ensures at most one one-second secret message tick is pending at a time; it is cleared only
     * after the tick has run.
     */
    private boolean secretMessageTimerScheduled;
    private InputMessageWidget inputMessageWidget;
    /**
     * Guards doUnbindService() so unbindService is called only after a matching bind.
     */
    private boolean isFileTransferServiceBound;
    /**
     * Set while the file transfer service is connected and null otherwise;
     * updateMessageFileTransferState() does nothing while it is null.
     */
    private FileTransferInfo fileTransferInfo;
    private EmojiWidget emojiWidget;
    private FrameLayout emojiMask;
    /**
     * Empty string means no voice message is playing; otherwise it holds the id of the message
     * being played.
     */
    private String playingVoiceMessageId = "";
    private final VoiceMessageRecorder voiceRecorder = new VoiceMessageRecorder();
    private LinearLayout readMore;
    private ConnectionStateTextView connectionStateView;
    /**
     * Kept so destroy() can cancel the group load if it has not finished yet.
     */
    private AsyncTask<Void, Void, List<ChatGroup>> loadChatGroupsAsyncTask;

    /**
     * On connect, takes the transfer info from the local binder and applies the current download
     * and upload state to the open group's messages.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            fileTransferInfo = ((FileTransferAndroidService.LocalBinder) service).getFileTransferInfo();
            updateMessageFileTransferState();
        }

        public void onServiceDisconnected(ComponentName className) {
            fileTransferInfo = null;
        }
    };

    /**
     * onClose is raised by the close button and by the back key when the emoji panel is not open;
     * the owner decides whether to hide or destroy the panel.
     */
    public interface ChattingLiteCallback {
        void onClose();
    }

    public ChattingLite(Context context, ViewManager windowManager, ChattingLiteCallback chattingLiteCallback) {

        CubieHeadService.debugLogger.debug("creating ChattingLite");

        this.context = context;
        this.chattingLiteCallback = chattingLiteCallback;

        // Inflated with no parent because the layout becomes the root of its own window.
        chatting = (RelativeLayoutWithKeyListener) LayoutInflater.from(context).inflate(R.layout.view_chatting_lite, null);
        // No window flags are set, so the window can take focus; this lets the text input receive
        // typing and lets the back key reach the listener set below.
        WindowManager.LayoutParams chattingLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
        chattingLayoutParams.gravity = Gravity.BOTTOM;
        windowManager.addView(chatting, chattingLayoutParams);

        // A single image loader is shared by the status view, every chat group item and the emoji
        // widget; hide() clears its cache.
        imageLoader = ImageLoader.createUnmanagedImageLoader(context, "image_loader_" + ChattingLite.class.getSimpleName(), ChattingLite.class.getName());

        initInputMessageWidget();
        final View tabArrowLeft = chatting.findViewById(R.id.tabArrowLeft);
        final View tabArrowRight = chatting.findViewById(R.id.tabArrowRight);
        chatGroupScrollView = (HorizontalScrollViewWithScrollChangeListener) chatting.findViewById(R.id.chatGroupScrollView);
        chatGroupIconsContainer = (LinearLayout) chatting.findViewById(R.id.chatGroupIconsContainer);
        connectionStateView = (ConnectionStateTextView) chatting.findViewById(R.id.connectionStateTextView);

        chatStatusView = (ChatStatusView) chatting.findViewById(R.id.chatStatusView);
        chatStatusView.init(imageLoader, false);

        // Left and right arrows hint at hidden icons. scrollWidth is the content width minus the
        // viewport width: with 300px of icons in a 200px view it is 100, so at scrollX 0 only the
        // right arrow shows and at 100 only the left one shows. When the icons fit (scrollWidth 0
        // or less) the arrows are left as they are.
        chatGroupScrollView.setOnScrollListener(new HorizontalScrollViewWithScrollChangeListener.OnScrollListener() {
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                int scrollWidth = chatGroupIconsContainer.getMeasuredWidth() - chatGroupScrollView.getMeasuredWidth();
                if (scrollWidth > 0) {
                    tabArrowLeft.setVisibility(chatGroupScrollView.getScrollX() == 0 ? View.GONE : View.VISIBLE);
                    tabArrowRight.setVisibility(chatGroupScrollView.getScrollX() != scrollWidth ? View.VISIBLE : View.GONE);
                }
            }
        });

        messagesListView = (ListViewWithSizeChangedListener) chatting.findViewById(R.id.messagesListView);

        // The read-more row must exist before it is added as a header. It is added with no data,
        // so a click on it reaches the item listener with a null item, which the null check below
        // ignores.
        initialReadMoreBtn();
        messagesListView.addHeaderView(readMore);

        // Only paint messages react to a tap, and only when their image file is already stored
        // locally; then the media viewer is opened for that file.
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IDomainMessage domainMessage = (IDomainMessage) parent.getItemAtPosition(position);
                if (domainMessage != null) {
                    if (domainMessage instanceof PaintMessage) {
                        PaintMessage paintMessage = (PaintMessage) domainMessage;
                        File imageFile = paintMessage.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
                        if (Files.exists(imageFile)) {
                            ChattingActivity.dispatchMediaMessageIntent(context, (PaintMessage) domainMessage, imageFile);
                        }
                    }
                }
            }
        });
        // Read detection runs only while the list is at rest: idle starts detecting the visible
        // messages of the open group, and any scrolling cancels it.
        messagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (currentChatGroup != null) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        WatchMessageDetector.getInstance().startDetect(absListView, currentChatGroup);
                    } else {
                        WatchMessageDetector.getInstance().cancelDetect();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        chatting.findViewById(R.id.gotoCubieBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterMainActivity();

            }
        });
        chatting.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChattingLite.this.chattingLiteCallback.onClose();
            }
        });
        // Back first closes the emoji panel if it is open; only a second press closes the whole
        // panel.
        chatting.setBackKeyListener(new RelativeLayoutWithKeyListener.OnBackKeyListener() {
            @Override
            public void onBackKeyPressed() {
                if (emojiWidget != null && emojiWidget.isVisible()) {
                    hideEmojiWidget();
                } else {
                    ChattingLite.this.chattingLiteCallback.onClose();
                }
            }
        });
        // Loads the visible chat groups off the main thread and turns them into icons.
        loadChatGroupsAsyncTask = new AsyncTask<Void, Void, List<ChatGroup>>() {
            @Override
            protected List<ChatGroup> doInBackground(Void... voids) {
                return NemoManagers.chatGroupManager.listVisibleChatGroups();
            }

            @Override
            protected void onPostExecute(List<ChatGroup> chatGroups) {
                // Takes at most MAX_CHATGROUPS groups and reverses them so the first group
                // returned is added last, becoming the latest key and the leftmost icon. For
                // [A,B,C,D,E,F] the sublist is [A..E], reversed to [E,D,C,B,A], so A ends up
                // latest and is the one show() opens.
                List<ChatGroup> visibleChatGroups = chatGroups.subList(0, Math.min(MAX_CHATGROUPS, chatGroups.size()));
                Collections.reverse(visibleChatGroups);
                for (int i = 0; i < visibleChatGroups.size() && chatGroupItems.size() < MAX_CHATGROUPS; i++) {
                    String topic = visibleChatGroups.get(i).getTopic();
                    // addMessage() may already have created some groups before this load finishes;
                    // those are skipped, and the size check stops adding once the cap is reached.
                    if (chatGroupItems.containsKey(topic)) {
                        continue;
                    }
                    ChattingLiteChatGroupItem item = createChatGroupItem(topic);
                    chatGroupItemAdd(topic, item);
                }
                // If show() ran before the groups were loaded it could not open any group, so it
                // is repeated now that groups exist.
                if (ChattingLite.this.isVisible() && currentChatGroup == null) {
                    show();
                }
            }
        };
        loadChatGroupsAsyncTask.execute();
    }

    public void destroy(ViewManager windowManager) {
        chatStatusView.destroy();
        WatchMessageDetector.getInstance().cancelDetect();
        if (chatting != null) {
            windowManager.removeView(chatting);
        }
        // cancel(true) may interrupt the background load; a finished task is left alone.
        if (loadChatGroupsAsyncTask != null && !loadChatGroupsAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loadChatGroupsAsyncTask.cancel(true);
        }

    }

    public void show() {

        // Asks the connection service to report its current state so the connection label can be
        // refreshed.
        ChattingAndroidService.requestCurrentConnectionState(context);

        // Moves the hosting Service into the foreground while the panel is visible; hide()
        // reverses this with stopForeground.
        Pair<Integer, Notification> notification = NemoManagers.notifyManager.getCubieHeadNotification();
        ((Service) context).startForeground(notification.first, notification.second);

        doBindService();
        CubieHeadService.debugLogger.debug("ChattingLite.show");
        chatting.setVisibility(View.VISIBLE);

        // Opens the latest group, which is the first entry of the latest-first topic list, and
        // refreshes unread counts for all other groups because the open one is reset to zero by
        // openChatGroup().
        if (chatGroupItems.size() > 0) {
            String latestTopic = getCurrentChatGroupTopicList().get(0);
            ChattingLiteChatGroupItem item = chatGroupItems.get(latestTopic);
            openChatGroup(item);
            for (ChattingLiteChatGroupItem chatGroup : chatGroupItems.values()) {
                if (!StringUtils.equals(chatGroup.getChatGroup().getTopic(), latestTopic)) {
                    chatGroup.retrieveAndUpdateChatGroupUnreadCount();
                }
            }
        } else {
            // With no groups yet, the current topic is cleared; the group load will call show()
            // again once it completes.
            CubieHeadService.debugLogger.warn("probably because chatGroupItems is not loaded yet");
            currentChatGroup = null;
            NemoManagers.chattingManager.setCurrentChatGroupTopic(null);
        }
    }

    /**
     * temporary keeps the chatting manager's current topic so the group is still treated as open
     * elsewhere; a non-temporary hide clears it. In both cases the image cache is dropped and
     * every adapter is trimmed to NUMBER_OF_MESSAGES_TO_LOAD messages to free memory.
     */
    public void hide(boolean temporary) {

        CubieHeadService.debugLogger.debug("ChattingLite.hide:" + temporary);

        doUnbindService();
        ((Service) context).stopForeground(true);
        chatting.setVisibility(View.GONE);
        currentChatGroup = null;

        if (!temporary) {
            NemoManagers.chattingManager.setCurrentChatGroupTopic(null);
        }

        imageLoader.clearCache();
        for (ChattingLiteChatGroupItem chatGroupItem : chatGroupItems.values()) {
            chatGroupItem.getAdapter().trim(NUMBER_OF_MESSAGES_TO_LOAD);
        }

        WatchMessageDetector.getInstance().cancelDetect();
    }

    public boolean isVisible() {
        return chatting.getVisibility() == View.VISIBLE;
    }

    public void onReceivedStatus(ReceivedStatus receivedStatus) {
        if (currentChatGroup != null) {
            chatStatusView.onReceivedStatus(receivedStatus, currentChatGroup);
        }
    }

    public int getChatGroupCount() {
        return chatGroupItems.size();
    }

    public void updateConnectionState(KeepConnectionAndroidService.ConnectionState connectionState) {
        connectionStateView.show(connectionState);

    }

    /**
     * Stores the item as the latest group and inserts its 52dp icon, with 2dp margins, at the left
     * end of the strip. The unread count is fetched only when a different group is open; the open
     * group keeps its count at zero.
     */
    private void chatGroupItemAdd(String topic, ChattingLiteChatGroupItem item) {
        chatGroupItems.put(topic, item);
        int sizeIntPx = NemoUIs.toPixel(context, 52);
        int marginIntPx = NemoUIs.toPixel(context, 2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeIntPx, sizeIntPx);
        params.setMargins(marginIntPx, marginIntPx, marginIntPx, marginIntPx);
        chatGroupIconsContainer.addView(item.getView(), 0, params);
        if( currentChatGroup != null && !StringUtils.equals(currentChatGroup.getTopic(), topic)){
            item.retrieveAndUpdateChatGroupUnreadCount();
        }
    }

    /**
     * Removes both the map entry and the icon; an unknown topic does nothing.
     */
    private void chatGroupItemRemove(String topic) {
        ChattingLiteChatGroupItem item = chatGroupItems.remove(topic);
        if (item != null) {
            chatGroupIconsContainer.removeView(item.getView());
        }
    }

    /**
     * Opens the full chat screen for the open group, falling back to the home screen's group list
     * when no group is open.
     */
    private void enterChattingActivity() {
        if (currentChatGroup != null) {
            Intent intent = new Intent(context, ChattingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CHAT_GROUP_TOPIC", currentChatGroup.getTopic());
            context.startActivity(intent);
        } else {
            enterMainActivity();
        }
    }

    private void enterMainActivity() {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SHOW_CHATGROUP_LIST", true);
        context.startActivity(intent);
    }

    /**
     * Returns a new list, latest topic first; changing it does not affect the map.
     */
    private List<String> getCurrentChatGroupTopicList() {
        List<String> topicList;
        if (chatGroupItems.isEmpty()) {
            topicList = new ArrayList<>();
        } else {
            topicList = new ArrayList<>(chatGroupItems.keySet());
            Collections.reverse(topicList); // now from latest to oldest
        }
        return topicList;
    }

    /**
     * Makes the given group current: it marks only this icon as selected, resets its unread count,
     * swaps its adapter into the list and scrolls to the newest message.
     */
    private void openChatGroup(ChattingLiteChatGroupItem item) {
        ChatGroup chatGroup = item.getChatGroup();
        currentChatGroup = chatGroup;
        NemoManagers.chattingManager.setCurrentChatGroupTopic(currentChatGroup.getTopic());

        for (ChattingLiteChatGroupItem chatGroupItem : chatGroupItems.values()) {
            chatGroupItem.setSelected(chatGroupItem == item);
        }
        item.updateChatGroupUnreadCount(0L);
        messagesListView.setAdapter(item.getAdapter());
        scrollToLast();

        // An adapter holding fewer than one page is filled from storage; a full adapter already
        // has a page, so the read-more header is shown instead.
        if (item.getAdapter().getCount() < NUMBER_OF_MESSAGES_TO_LOAD) {
            loadMessages(chatGroup.getTopic());
        } else {
            readMore.setVisibility(View.VISIBLE);
        }

        markAllMessageAsRead(chatGroup);
        // Scrolls the icon strip back to the left end, where the latest groups sit.
        chatGroupScrollView.scrollTo(0, 0);

        NemoManagers.notifyManager.cancelMessageSendFailedNotification(currentChatGroup.getTopic());
        EnterGroupStatusSender.getInstance().send(currentChatGroup.getTopic());

        // Broadcast channels cannot be written to, so the input widget is hidden for them.
        inputMessageWidget.setVisibility(currentChatGroup.isBroadcastChannel() ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the newest page of messages for a topic in the background, with the read-more header
     * hidden while loading.
     */
    private void loadMessages(final String topic) {
        CubieHeadService.debugLogger.debug("loadMessages:" + topic);
        new AsyncTask<Void, Void, List<DomainMessage>>() {
            @Override
            protected List<DomainMessage> doInBackground(Void... params) {
                return NemoManagers.chattingManager.listMessages(topic, NUMBER_OF_MESSAGES_TO_LOAD, 0);
            }

            @Override
            protected void onPreExecute() {
                readMore.setVisibility(View.GONE);
            }

            @Override
            protected void onPostExecute(List<DomainMessage> messages) {
                messages = filterExpiredSecretMessage(messages);
                if (!messages.isEmpty()) {
                    DomainMessage firstMessage = messages.get(0);
                    // The target item is found from the first message's topic, not from the
                    // current group, so a load that finishes after the user switches groups still
                    // fills the group it was started for.
                    ChattingLiteChatGroupItem item = chatGroupItems.get(firstMessage.getChatGroupTopic());
                    if (item != null) {
                        item.insertAllMessages(messages);
                        scrollToLast();
                        // The size is checked after filtering, so a page of 10 with one expired
                        // secret message becomes 9 and leaves the header hidden.
                        if (messages.size() == NUMBER_OF_MESSAGES_TO_LOAD) {
                            readMore.setVisibility(View.VISIBLE);
                        }
                        updateMessageFileTransferState();
                    }
                }
            }

            // Opened secret messages that count down automatically for the current user start the
            // one-second timer; expired secret messages are deleted from storage and dropped;
            // every other message is kept in order.
            private List<DomainMessage> filterExpiredSecretMessage(List<DomainMessage> messages) {
                List<DomainMessage> filtered = new ArrayList<>();
                for (DomainMessage message : messages) {
                    if (message instanceof ISecret) {
                        ISecret secretMessage = (ISecret) message;
                        if (secretMessage.isState(ISecret.State.OPENED)) {
                            if (secretMessage.isAutoCountDown(NemoManagers.pref.getUid())) {
                                scheduleSecretMessageTimer();
                            }
                        } else if (secretMessage.isState(ISecret.State.EXPIRED)) {
                            NemoManagers.chattingManager.deleteMessage(secretMessage);
                            continue;
                        }
                    }

                    filtered.add(message);
                }

                return filtered;
            }
        }.execute();
    }

    /**
     * Schedules one tick one second later that updates every secret message and then clears the
     * flag; further ticks happen only when callers such as updateMessage() schedule again. The
     * Handler binds to the calling thread's looper, so this must be called on a looper thread.
     */
    public void scheduleSecretMessageTimer() {
        if (!secretMessageTimerScheduled) {
            secretMessageTimerScheduled = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSecretMessages();
                    secretMessageTimerScheduled = false;
                }
            }, 1000);
        }
    }

    /**
     * Marks every message of the group as read in the background so the caller's thread is not
     * blocked.
     */
    private void markAllMessageAsRead(final ChatGroup chatGroup) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                NemoManagers.chattingManager.markMessagesAsReaded(chatGroup);
                return null;
            }
        }.execute();
    }

    /**
     * Selects the last row at once and again after the next layout pass, because a newly changed
     * adapter may not be laid out yet. The count includes the read-more header, so count - 1 is
     * always the last message row.
     */
    private void scrollToLast() {
        messagesListView.setSelection(messagesListView.getCount() - 1);
        messagesListView.post(new Runnable() {
            @Override
            public void run() {
                messagesListView.setSelection(messagesListView.getCount() - 1);
            }
        });
    }

    /**
     * Routes a new message to its group. An unknown group first evicts one group if the cap is
     * reached and is then created; a known group is removed and re-added so it becomes the latest
     * key and the leftmost icon.
     */
    public void addMessage(DomainMessage message) {
        String chatGroupTopic = message.getChatGroupTopic();
        ChattingLiteChatGroupItem item = chatGroupItems.get(chatGroupTopic);
        if (item == null) {
            purgeChatGroup();
            item = createChatGroupItem(chatGroupTopic);
            chatGroupItemAdd(chatGroupTopic, item);
        } else {
            chatGroupItemRemove(chatGroupTopic);
            chatGroupItemAdd(chatGroupTopic, item);
        }
        item.addMessage(message);

        // True when the last visible row is within one of the end: with 12 rows (header included)
        // a last visible position of 10 or 11 counts as fully scrolled.
        boolean isFullyScrolled = messagesListView.getCount() - 2 <= messagesListView.getLastVisiblePosition();
        // Stickers will be coming too fast in LikeSticker, so we will not always stick to bottom
        boolean isJustSentALikeSticker = message.isSender(NemoManagers.pref.getUid()) && !(message instanceof LikePictureMessage);
        // Jumps to the newest row when the message was sent by the current user and is not a
        // LikePictureMessage, or when the list was already at the bottom.
        boolean shouldJumpToLatest = isJustSentALikeSticker || isFullyScrolled;
        if (shouldJumpToLatest) {
            scrollToLast();
        }

        // The read mark is sent only for messages of the open group, but the status view is told
        // about every message while any group is open.
        if (currentChatGroup != null) {
            if (StringUtils.equals(currentChatGroup.getTopic(), chatGroupTopic)) {
                markAllMessageAsRead(currentChatGroup);
            }
            chatStatusView.onAddMessage(message, currentChatGroup);

        }
    }

    /**
     * Builds an item for the group found by topic and wires its icon so a tap opens that group.
     */
    private ChattingLiteChatGroupItem createChatGroupItem(String chatGroupTopic) {
        ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic);
        final ChattingLiteChatGroupItem item = new ChattingLiteChatGroupItem(context, chatGroup, imageLoader);
        item.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatGroup(item);
            }
        });
        return item;
    }

    /**
     * Like moveMessage, replaceMessage and the reset methods, this finds the item by the message's
     * topic and does nothing for a group that has no icon.
     */
    void deleteMessage(DomainMessage message) {
        ChattingLiteChatGroupItem chatGroupView = chatGroupItems.get(message.getChatGroupTopic());
        if (chatGroupView != null) {
            chatGroupView.deleteMessage(message);
        }
    }

    /**
     * Toggles only when the panel is open, so calling it while the panel is closed never opens it.
     */
    private void hideEmojiWidget() {
        if (emojiWidget != null && emojiWidget.isVisible()) {
            toggleEmojiWidget();
        }
    }

    /**
     * Builds the emoji and sticker panel on first use, called from toggleEmojiWidget().
     */
    private void initEmojiWidget(View view) {
        emojiMask = (FrameLayout) view.findViewById(R.id.emojiPopupMask);
        // The mask consumes every touch, so views underneath ignore taps while the panel is open.
        emojiMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        emojiWidget = new EmojiWidget(context, imageLoader);

        int marginIntPx = NemoUIs.toPixel(context, 5);
        // Fills the area from the top of the window down to the input widget, with 5dp margins on
        // three sides and none at the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(marginIntPx, marginIntPx, marginIntPx, 0);
        params.addRule(RelativeLayout.ABOVE, R.id.inputMessageWidget);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.LEFT_OF, 8);
        chatting.addView(emojiWidget, params);

        // Without an open group the home screen is opened; otherwise the image cache is cleared
        // before the sticker shop is opened for the open group.
        emojiWidget.setDownloadNewStickerBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentChatGroup == null) {
                    enterMainActivity();

                } else {
                    imageLoader.clearCache();
                    AnalyticsServices.getInstance().goToStickerShop(IAnalyticsService.EnterShopFrom.chattinglite);
                    context.startActivity(ChattingActivity.createIntentForShop(context, currentChatGroup.getTopic()));
                }
            }
        });

        emojiWidget.setTag(ChattingWidget.Widget.EMOJI);
        // Sending a sticker records analytics with the group's member count, saves it as a
        // favorite and closes the panel.
        emojiWidget.setOnStickerSelectListener(new EmojiWidget.OnSelectListener() {
            @Override
            public void onSelect(String code, EmojiWidget.SelectionContext selectionContext) {
                if (currentChatGroup == null) {
                    enterMainActivity();

                } else {
                    AnalyticsServices.getInstance().chattingSendStickerMessage(code, currentChatGroup.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.lite);
                    NemoManagers.chattingManager.sendStickerMessage(currentChatGroup, code);
                    NemoManagers.pref.saveFavoriteSticker(code);
                    toggleEmojiWidget();
                }
            }
        });
        // Emoji are inserted into the text input instead of being sent, and the panel stays open
        // for more input.
        emojiWidget.setOnEmojiSelectListener(new EmojiWidget.OnSelectListener() {
            @Override
            public void onSelect(String code, EmojiWidget.SelectionContext selectionContext) {
                inputMessageWidget.inputEmoji(code);
            }
        });
        emojiWidget.setOnCustomStickerSendListener(new WidgetManager.OnCustomStickerListener() {
            @Override
            public void onCustomStickerSend(CustomSticker customSticker) {
                if (currentChatGroup == null) {
                    enterMainActivity();

                } else {
                    AnalyticsServices.getInstance().chattingSendCustomStickerMessage(currentChatGroup.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.lite);
                    NemoManagers.chattingManager.sendCustomStickerMessage(currentChatGroup, customSticker);
                    toggleEmojiWidget();
                }
            }

            @Override
            public void onCustomStickerAdd() {
                enterMainActivity();
            }
        });

        emojiWidget.setOnManageCustomStickerClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterChattingActivity();
            }
        });
    }

    /**
     * Builds the list header offered when more history exists; a tap opens the full chat screen,
     * since this panel only keeps recent messages. The text size follows the user's font size
     * preference.
     */
    private void initialReadMoreBtn() {
        readMore = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_message_read_more, null);
        readMore.setVisibility(View.GONE);
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterChattingActivity();
            }
        });
        TextView readMoreTextView = (TextView) readMore.findViewById(R.id.readMoreTextView2);
        readMoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize());
    }

    private void initInputMessageWidget() {
        inputMessageWidget = (InputMessageWidget) chatting.findViewById(R.id.inputMessageWidget);
        inputMessageWidget.setOnSendButtonClickedListener(this);
        // Switching secret mode is passed back to the input widget's onResume with the new state.
        inputMessageWidget.setOnSecretModeListener(new InputMessageWidget.OnSecretModeListener() {
            @Override
            public void onSecretModeChanged(boolean checked) {
                inputMessageWidget.onResume(checked);
            }
        });
        inputMessageWidget.setOnEmojiButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiWidget();
            }
        });
        inputMessageWidget.setOnEnterChatGroupButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterChattingActivity();
            }
        });
        // Each typing event sends a typing status to the open group; typing is not reported when
        // no group is open.
        inputMessageWidget.setOnTypeListener(new Runnable() {
            @Override
            public void run() {
                if (currentChatGroup != null) {
                    NemoManagers.chattingManager.sendChatStatus(currentChatGroup.getTopic(), new TypingStatus());
                }
            }
        });
    }

    void moveMessage(DomainMessage message) {
        ChattingLiteChatGroupItem chatGroupView = chatGroupItems.get(message.getChatGroupTopic());
        if (chatGroupView != null) {
            chatGroupView.moveMessage(message);
        }
    }

    /**
     * Redraws the lists of every group, not just the open one.
     */
    public void notifyDataSetChanged() {
        for (ChattingLiteChatGroupItem chattingLiteChatGroupItem : chatGroupItems.values()) {
            chattingLiteChatGroupItem.notifyDataSetChanged();
        }
    }

    public void resetChatGroupIcon(String chatGroupTopic) {
        ChattingLiteChatGroupItem chatGroupView = chatGroupItems.get(chatGroupTopic);
        if (chatGroupView != null) {
            chatGroupView.resetIcon();
        }
    }

    public void resetChatGroupTitle(String chatGroupTopic) {
        ChattingLiteChatGroupItem chatGroupView = chatGroupItems.get(chatGroupTopic);
        if (chatGroupView != null) {
            ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic);
            if (chatGroup != null) {
                chatGroupView.updateChatGroup(chatGroup);
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the connection callback then supplies
     * fileTransferInfo.
     */
    private void doBindService() {
        context.bindService(new Intent(context, FileTransferAndroidService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        isFileTransferServiceBound = true;
    }

    private void doUnbindService() {
        if (isFileTransferServiceBound) {
            context.unbindService(serviceConnection);
            isFileTransferServiceBound = false;
        }
    }

    /**
     * Needs both a connected service and an open group that has an item. It is called from the
     * service connection and after messages load, so whichever of the two happens last applies the
     * transfer state; it then asks the service to broadcast progress again so the progress bars
     * refresh.
     */
    private void updateMessageFileTransferState() {
        if (fileTransferInfo != null && currentChatGroup != null &&
                chatGroupItems.get(currentChatGroup.getTopic()) != null) {
            chatGroupItems.get(currentChatGroup.getTopic()).getAdapter().initItemTansferState(fileTransferInfo.listDownloading(), fileTransferInfo.listUploading());
            fileTransferInfo.triggerBroadcastProgress();
        }
    }

    /**
     * The transfer key is not tied to a topic here, so every group item receives the update and
     * matches it against its own messages.
     */
    public void updateTransferAsComplete(RemoteKeyPath remoteKeyPath) {
        for (ChattingLiteChatGroupItem chattingLiteChatGroupItem : chatGroupItems.values()) {
            chattingLiteChatGroupItem.transferComplete(remoteKeyPath);
        }
    }

    /**
     * Pending is shown through each item's failed-transfer state.
     */
    public void updateTransferAsPending(RemoteKeyPath remoteKeyPath) {
        for (ChattingLiteChatGroupItem chattingLiteChatGroupItem : chatGroupItems.values()) {
            chattingLiteChatGroupItem.transferFailed(remoteKeyPath);
        }
    }

    public void updateTransferProgress(RemoteKeyPath remoteKeyPath, int percentage) {
        for (ChattingLiteChatGroupItem chattingLiteChatGroupItem : chatGroupItems.values()) {
            chattingLiteChatGroupItem.updateTransferProgress(remoteKeyPath, percentage);
        }
    }

    /**
     * Replaces the message in its group. For a secret message it also starts the countdown tick
     * and keeps the list at the bottom if it was already there, since the row may change size.
     */
    void updateMessage(DomainMessage message) {
        replaceMessage(message);

        if (message instanceof ISecret) {
            scheduleSecretMessageTimer();

            boolean isFullyScrolled = messagesListView.getCount() - 2 <= messagesListView.getLastVisiblePosition();
            if (isFullyScrolled) {
                scrollToLast();
            }
        }
    }

    void replaceMessage(DomainMessage message) {
        ChattingLiteChatGroupItem chatGroupView = chatGroupItems.get(message.getChatGroupTopic());
        if (chatGroupView != null) {
            chatGroupView.replaceMessage(message);
        }
    }

    /**
     * Each adapter reports whether any of its secret messages changed state. For each one that
     * did, a secret update is broadcast and that list is redrawn.
     */
    void updateSecretMessages() {
        for (ChattingLiteChatGroupItem chattingLiteChatGroupItem : chatGroupItems.values()) {
            boolean expired = chattingLiteChatGroupItem.getAdapter().updateSecretMessages();
            if (expired) {
                NemoManagers.broadcastService.broadcastSecretMessageUpdate();
                chattingLiteChatGroupItem.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * A null message, such as a lookup with no voice message playing, or a group with no icon, is
     * ignored.
     */
    private void updateVoiceMessage(VoiceMessage voiceMessage, boolean decoding, boolean loading) {
        if (voiceMessage != null) {

            ChattingLiteChatGroupItem item = chatGroupItems.get(voiceMessage.getChatGroupTopic());
            if (item != null) {
                item.updateVoiceMessage(voiceMessage, decoding, loading);
            }
        }
    }

    /**
     * Tapping the message that is playing stops it. Tapping another one while something plays only
     * shows a toast. With nothing playing, the message is loaded by id and its local file is
     * played; the id must refer to a voice message because of the cast.
     */
    public void playVoiceMessage(final String messageId) {
        if (StringUtils.equals(playingVoiceMessageId, messageId)) {
            if (voiceRecorder.isPlaying()) {
                stopVoiceMessage();
            }
        } else {
            if (!StringUtils.isBlank(playingVoiceMessageId)) {
                NemoUIs.showToast(context, R.string.voice_msg_is_playing);
            } else {
                VoiceMessage voiceMessage = (VoiceMessage) NemoManagers.chattingManager.findMessage(messageId);
                File file = voiceMessage.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
                playVoiceMessage(file, voiceMessage);
            }
        }
    }

    /**
     * Accepts every input; empty text is filtered in the send methods instead.
     */
    @Override
    public boolean isValid(String chatContent, EditText chatInput) {
        return true;
    }

    /**
     * Ignored when no group is open or the text is empty. Emoji found in the text are saved as
     * favorites and the panel's favorites are refreshed.
     */
    @Override
    public void sendWithSecretText(final String chatContent) {
        if (currentChatGroup != null) {
            if (!TextUtils.isEmpty(chatContent)) {
                List<String> emojis = EmojiUtil.extractEmojiCodes(chatContent);
                NemoManagers.pref.saveFavoriteEmoji(emojis);
                if (emojiWidget != null) {
                    emojiWidget.refreshFavEmojis();
                }

                final SecretTextMessage sendMessage;
                // The secret message is built on the calling thread; if that fails with a security
                // error, the error is logged, a retry toast is shown and nothing is sent.
                try {
                    sendMessage = SecretTextMessage.createBySender(chatContent);
                } catch (GeneralSecurityException e) {
                    CrittercismService.getInstance().logException(e);
                    NemoUIs.showToast(context, R.string.error_please_try_later);
                    return;
                }

                new SendTextAsyncTask<Void, Void, Void>() {
                    // Captures the group at creation time, so switching groups before the
                    // background send runs still sends to the group the text was written in.
                    private final ChatGroup target = currentChatGroup;

                    @Override
                    protected Void doInBackground(Void... args) {
                        AnalyticsServices.getInstance().chattingSendSecretTextMessage(target.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.lite);
                        NemoManagers.chattingManager.sendSecretTextMessage(target, sendMessage);
                        return null;
                    }
                }.execute();
                hideEmojiWidget();
            }
        }
    }

    /**
     * Same flow as the secret variant without the secret message step: favorites are updated, and
     * the text is sent in the background to the group captured at creation time.
     */
    @Override
    public void sendWithText(final String chatContent) {
        if (currentChatGroup != null) {
            if (!TextUtils.isEmpty(chatContent)) {
                List<String> emojis = EmojiUtil.extractEmojiCodes(chatContent);
                NemoManagers.pref.saveFavoriteEmoji(emojis);
                if (emojiWidget != null) {
                    emojiWidget.refreshFavEmojis();
                }
                new SendTextAsyncTask<Void, Void, Void>() {
                    private final ChatGroup target = currentChatGroup;

                    @Override
                    protected Void doInBackground(Void... args) {
                        AnalyticsServices.getInstance().chattingSendTextMessage(target.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.lite);
                        NemoManagers.chattingManager.sendTextMessage(target, chatContent);
                        return null;
                    }
                }.execute();
                hideEmojiWidget();
            }

        }
    }

    /**
     * Only a completed download updates a category icon; other events, or a panel that has not
     * been built yet, do nothing.
     */
    void handlerStickerCategoryIconTransferEvent(Intent intent, ExtraFileTransferEvent event) {
        if (emojiWidget != null) {
            String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
            switch (event) {
                case COMPLETE:
                    emojiWidget.updateStickerCategoryIcon(code);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only a completed thumbnail download is shown; other events are ignored.
     */
    void handlerStickerThumbnailTransferEvent(Intent intent, ExtraFileTransferEvent event) {
        if (emojiWidget != null) {
            String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
            switch (event) {
                case COMPLETE:
                    emojiWidget.updateStickerThumbnailComplete(code);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The emoji widget updates sit inside the loop over items, so they run once per chat group
     * item and do not run when there are no items.
     */
    void handlerStickerPackageTransferEvent(Intent intent, ExtraFileTransferEvent event) {
        String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");

        for (ChattingLiteChatGroupItem item : chatGroupItems.values()) {
            switch (event) {
                case COMPLETE:
                    item.updateStickerPackageTransferComplete(code);
                    if (emojiWidget != null) {
                        emojiWidget.addStickerTabsIfNecessary();
                        emojiWidget.updateStickerPackageComplete(code);
                    }
                    break;
                case FAIL:
                    item.updateStickerPackageTransferFail(code);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Completed stickers refresh the matching rows and the emoji panel's tabs; failed ones mark
     * the rows as failed.
     */
    void handlerStickerTransferEvent(Intent intent, ExtraFileTransferEvent event) {
        String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
        for (ChattingLiteChatGroupItem item : chatGroupItems.values()) {
            switch (event) {
                case COMPLETE:
                    item.updateStickerTransferComplete(code);
                    if (emojiWidget != null) {
                        emojiWidget.addStickerTabsIfNecessary();
                    }
                    break;
                case FAIL:
                    item.updateStickerTransferFail(code);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops any playback and resets the row of the message that was playing before starting the
     * new one.
     */
    private void playVoiceMessage(final File file, final VoiceMessage message) {
        voiceRecorder.stop();
        updateVoiceMessage((VoiceMessage) NemoManagers.chattingManager.findMessage(playingVoiceMessageId), false, false);

        if (StringUtils.equals(playingVoiceMessageId, message.getMessageId())) {
            playingVoiceMessageId = "";
        } else {
            // The row shows loading until decoding finishes, then decoding state through
            // postDecode. On completion or failure, playback stops, the playing id is cleared and
            // the row returns to idle. Callbacks run on a Handler of the calling thread.
            playingVoiceMessageId = message.getMessageId();
            updateVoiceMessage(message, false, true);

            voiceRecorder.startPlay(file,
                    new VoiceMessageRecorder.OnAudioPlayProgressListener() {

                        @Override
                        public void onProgress(long progress) {
                        }

                        @Override
                        public void onFail(Exception e) {
                            onComplete();
                        }

                        @Override
                        public void onComplete() {
                            voiceRecorder.stop();
                            playingVoiceMessageId = "";
                            updateVoiceMessage(message, false, false);
                        }

                        @Override
                        public void postDecode() {
                            updateVoiceMessage(message, true, false);
                        }
                    }, new Handler());
        }

    }

    /**
     * Resets the row of the playing message before clearing the id, because the id is needed to
     * look that message up.
     */
    private void stopVoiceMessage() {
        voiceRecorder.stop();
        updateVoiceMessage((VoiceMessage) NemoManagers.chattingManager.findMessage(playingVoiceMessageId), false, false);
        playingVoiceMessageId = "";
    }

    /**
     * Refreshes the unread badge of one group; a topic without an icon is ignored.
     */
    public void reloadUnreadCount(String chatgroupTopic) {
        ChattingLiteChatGroupItem item = chatGroupItems.get(chatgroupTopic);
        if (item != null) {
            item.retrieveAndUpdateChatGroupUnreadCount();
        }
    }

    private void purgeChatGroup() {
        // drops the oldest chat group that is not the one currently open
        if (chatGroupItems.size() >= MAX_CHATGROUPS) {
            // Keys are oldest first, so the first topic that is not the open group is removed.
            // With [A,B,C,D,E] and C open, A is removed; with A open, B is removed; with no group
            // open, A is removed.
            List<String> chatGroups = new ArrayList<>(chatGroupItems.keySet());
            if (currentChatGroup != null) {
                for (String topic : chatGroups) {
                    if (!StringUtils.equals(currentChatGroup.getTopic(), topic)) {
                        chatGroupItemRemove(topic);
                        return;
                    }
                }
            } else {
                chatGroupItemRemove(chatGroups.get(0));
            }
        }
    }

    /**
     * Removes only the group's icon and map entry.
     */
    public void deleteChatGroup(String topic) {
        chatGroupItemRemove(topic);
    }

    /**
     * Creates the panel on first use and keeps the touch mask's visibility matched to the panel's.
     */
    private void toggleEmojiWidget() {
        if (emojiWidget == null) {
            initEmojiWidget(chatting);
        }

        emojiWidget.toggle(false);
        emojiMask.setVisibility(emojiWidget.isVisible() ? View.VISIBLE : View.GONE);
    }

}
