/*
 * Shows a chat group's details, including its icon, creation date, owner and sorted member list.
 * The group is first synced from the server on a background task while dialog 4 is shown. Only on
 * a non-null result does initChatGroup fill the views and register a receiver for friend events.
 * The bottom button either opens the chat or, when the intent carries the add-friend extra, adds
 * every member who is not already a friend and not blocked. Robot topics close the screen at once.
 */
package com.obtazo.nemo.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.ChatGroupMemberListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendStateComparator;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.util.StringLean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChatGroupInfoActivity extends BaseActivity {
  
  private static final String CHAT_GROUP_TOPIC = "CHAT_GROUP_TOPIC";

  private static final String CHAT_GROUP_INFO_ADD_FRIEND = "CHAT_GROUP_INFO_ADD_FRIEND";
  
  /**
   * The pattern puts a two-digit year, then month and day, then the short day name.
   */
  private final SimpleDateFormat dateformat = new SimpleDateFormat("yy-MM-dd, E", Locale.US); // day name is always in English
  
  private ChatGroup chatGroup;
  private ImageLoader imageLoader;
  private ChatGroupMemberListAdapter memberListAdapter;
  
  public static Intent createIntent(Context context, String chatGroupTopic) {
    Intent intent = new Intent(context, ChatGroupInfoActivity.class);
    intent.putExtra(CHAT_GROUP_TOPIC, chatGroupTopic);
    return intent;
  }
  
  /**
   * Same as createIntent, but it also sets the extra that switches the bottom button into "add all
   * friends" mode.
   */
  public static Intent createIntentForAddFriend(Context context, String chatGroupTopic) {
    Intent intent = new Intent(context, ChatGroupInfoActivity.class);
    intent.putExtra(CHAT_GROUP_TOPIC, chatGroupTopic);
    intent.putExtra(CHAT_GROUP_INFO_ADD_FRIEND, true);
    return intent;
  }
  
  /**
   * Only the extra's presence is tested, so its boolean value is never read.
   */
  private static boolean isAddFriend(Intent intent) {
    return intent.hasExtra(CHAT_GROUP_INFO_ADD_FRIEND);
  }
  
  /**
   * Recovers the given accounts as friends in the background by their ids. Once that succeeds, a
   * second task sends the one-way-friend messages and the success toast is shown without waiting
   * for that second task.
   */
  private void addFriends(final List<Account> members) {
    final List<String> memberIds = new ArrayList<String>();
    
    for (Account member : members) {
      memberIds.add(member.getId());
    }
    
    new RpcAsyncTask<Void, Void, Void>(this) {

      @Override
      protected Void doInBackground(Void... params) throws AsyncException {
        // recover
        NemoManagers.friendManager.recoverFriends(memberIds, true);
        
        AnalyticsServices.getInstance().addFriendFrom(IAnalyticsService.AddFriendFrom.add_all);
        
        return null;
      }

      @Override
      protected void onPreExecute() {
        showDialog(4);
      }

      @Override
      protected void postExecute() {
        removeDialog(4);
      }

      @Override
      protected void postExecuteSuccess(Void result) {
        // send become 1 way friend messages
        new RpcAsyncTask<Void, Void, Void>(ChatGroupInfoActivity.this) {
          @Override
          protected Void doInBackground(Void... params) throws AsyncException, DomainException {
            NemoManagers.friendManager.sendBecomeOneWayFriendMessages(members);
            return null;
          }
          @Override
          protected void postExecuteSuccess(Void result) {
          }

          @Override
          protected void postExecute() {

          }
        }.execute();

        NemoUIs.showToast(ChatGroupInfoActivity.this, R.string.add_to_friend_success);
      }
    }.execute();
  }
  
  /**
   * Needs chatGroup to be set already, which onLoggedInCreate does right before calling this
   * method.
   */
  private void initChatGroup() {
    getSupportActionBar().setTitle(chatGroup.getTitle());
    
    ImageView iconView = (ImageView) findViewById(R.id.chatGroupIcon);
    imageLoader.loadImage(iconView, ChatGroupIconFactory.create(chatGroup, 100, 100));
    
    TextView createTimeTextView = (TextView) findViewById(R.id.createTime);
    createTimeTextView.setText(dateformat.format(chatGroup.getCreateTime()));

    final TextView ownerTextView = (TextView) findViewById(R.id.owner);
    // The owner label shows the current user's nickname, a known friend's screen name, or "?" when
    // neither matches. Tapping it opens the owner's timeline in every case.
    final String ownerUid = chatGroup.resolveOwnerUid(); 
    if (ownerUid.equals(NemoManagers.pref.getUid())) {
      ownerTextView.setText(NemoManagers.pref.getNickname());
    } else {
      Account owner = NemoManagers.friendManager.findFriendByFriendId(ownerUid);
      if (owner != null) {
        ownerTextView.setText(owner.getScreenName());
      } else {
        ownerTextView.setText("?");
      }
    }
    ownerTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = TimelineActivity.createIntent(ChatGroupInfoActivity.this, ownerUid);
        startActivity(intent);
      }
    });
    
    ListView membersListView = (ListView) this.findViewById(R.id.chatGroupMembersListView);
    final List<Account> members = chatGroup.getMembers();
    // The members are sorted with FriendStateComparator before the adapter is built. The same list
    // is later filtered when adding friends.
    Collections.sort(members, new FriendStateComparator());
    memberListAdapter = new ChatGroupMemberListAdapter(this, imageLoader, members, R.layout.item_chat_group_member);
    membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Account account = (Account)parent.getItemAtPosition(position);        
        AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.chat_group_info);
        startActivity(TimelineActivity.createIntent(ChatGroupInfoActivity.this, account.getId()));
      }
    });
    membersListView.setAdapter(memberListAdapter);
    
    Button goToChattingBtn = (Button)findViewById(R.id.goToChattingBtn);
    // The button's label and its action are both decided by the add-friend extra of the intent
    // that started this screen.
    goToChattingBtn.setText(isAddFriend(getIntent()) ? R.string.add_all_friends : R.string.chat_btn);
    goToChattingBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(isAddFriend(getIntent())) {
          // Already-friends and blocked accounts are skipped. If nobody is left, addFriends still
          // runs with an empty id list.
          List<Account> nonFriends = new ArrayList<Account>();
          for(Account account : members) {
            if(!account.isFriend() && !account.isBlocked()) {
              nonFriends.add(account);
            }
          }
          addFriends(nonFriends);
        } else {
          Intent intent = new ChattingActivity.CreateIntent(ChatGroupInfoActivity.this, chatGroup.getTopic());
          // CLEAR_TOP brings the chat screen forward rather than stacking a new one, and finish()
          // takes this info screen off the back stack.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
      }
    });
    
    ((TextView)findViewById(R.id.chatGroupMembersTitle)).setText(getText(R.string.chat_group_members) + " (" + (members.size() + 1) + ")");
    
    // The flag keeps the receiver from being registered twice if initChatGroup runs again.
    if (!receiverRegistered) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.obtazo.nemo.friend.model.FRIEND_EVENT");
      registerReceiver(receiver, filter);
      receiverRegistered = true;
    }
  }
  
  @Override
  protected void onDestroy() {
    // The flag is needed because onDestroy can run before the sync finished (or when it failed),
    // and in that case nothing was registered.
    if (receiverRegistered) {
      unregisterReceiver(receiver);
    }
    
    super.onDestroy();
  }

  private boolean receiverRegistered = false;
  
  /**
   * When a friend event names a uid that belongs to the current group, the group is looked up
   * again by topic. Its members are re-sorted and handed to the adapter, so friend-state changes
   * appear without a new sync.
   */
  BroadcastReceiver receiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.obtazo.nemo.friend.model.FRIEND_EVENT".equals(intent.getAction())) {
        String uid = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
        if (!StringLean.isBlank(uid) && chatGroup != null && chatGroup.containsMember(uid)) {
          ChatGroup renewChatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroup.getTopic());
          List<Account> members = renewChatGroup.getMembers();
          Collections.sort(members, new FriendStateComparator());
          memberListAdapter.reset(members);
        }
      }
    }
  };
  
  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_chat_group_info);
    
    imageLoader = ImageLoader.createImageLoader(this);
    
    final String topic = getIntent().getStringExtra(CHAT_GROUP_TOPIC);
    // Robot groups have no info screen: the activity finishes before any sync starts.
    if(ChatGroup.isRobot(topic)) {
      finish();
    } else {
      new RpcAsyncTask<Void, Void, ChatGroup>(this) {
        @Override
        protected ChatGroup doInBackground(Void... params) throws AsyncException, DomainException {
          // The group is always fetched from the server here, not read from local data.
          return NemoManagers.chatGroupManager.syncChatGroupFromServer(topic, true);
        }
        @Override
        protected void onPreExecute() {
          showDialog(4);
        }
        @Override
        protected void postExecute() {
          removeDialog(4);
        }
        @Override
        protected void postExecuteSuccess(ChatGroup result) {
          // A null result means the group could not be obtained. The user sees a retry-later toast
          // and the screen closes without calling initChatGroup.
          if(result == null) {
            NemoUIs.showToast(ChatGroupInfoActivity.this, R.string.error_please_try_later);  
            finish();
          } else {
            chatGroup = result;
            initChatGroup();  
          }
        }
      }.execute();
    }
  }
  
}
