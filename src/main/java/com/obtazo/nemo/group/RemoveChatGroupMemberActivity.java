/*
 * Lets the owner of a chat group remove members. The group is looked up locally by the topic
 * carried in CreateIntent, and its members are listed sorted, each row labelled with the remove
 * text. Tapping a member opens a confirmation dialog. Confirming removes the member on a
 * background task and then closes the screen. If the server reports that the user is not the
 * owner, a localized message is shown and the screen also closes.
 */
package com.obtazo.nemo.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.ChatGroupMemberListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendStateComparator;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.NotChatGroupOwnerException;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Collections;
import java.util.List;

public class RemoveChatGroupMemberActivity extends BaseActivity {
  
  /**
   * Id passed to showDialog and removeDialog while the removal request is running.
   */
  private static final int REMVOE_MEMBER_DIALOG = 6;

  private ChatGroup chatGroup;
  private ImageLoader imageLoader;
  private ListView membersListView;
  private ChatGroupMemberListAdapter memberListAdapter;
  
  /**
   * The Intent subclass targets its enclosing class, so it always starts this activity with the
   * topic stored under the "topic" extra. getChatGroupTopic reads the same key back.
   */
  public static class CreateIntent extends Intent {
    public static String getChatGroupTopic(Intent intent) {
      return intent.getStringExtra("topic");
    }

    public CreateIntent(Context context, String topic) {
      super(context, CreateIntent.class.getEnclosingClass());
      putExtra("topic", topic);
    }
  }
  
  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_remove_chat_group_member);
    imageLoader = ImageLoader.createImageLoader(this);
    
    String chatGroupTopic = CreateIntent.getChatGroupTopic(getIntent());
    // Unlike the info screen, this reads the local copy of the group. If nothing is stored for the
    // topic, a toast is shown and the screen closes.
    chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic);
    if(chatGroup == null) {
      Toast.makeText(this, R.string.error_please_try_later, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      getSupportActionBar().setTitle(chatGroup.getTitle());
      membersListView = (ListView)findViewById(R.id.chatGroupMembersListView);
      List<Account> members = chatGroup.getMembers();
      Collections.sort(members, new FriendStateComparator());
      memberListAdapter = new RemoveChatGroupMemberAdapter(this, imageLoader, members, R.layout.item_chat_group_member);
      membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Account account = (Account)parent.getItemAtPosition(position);        
          show(chatGroup, account);
        }
      });
      membersListView.setAdapter(memberListAdapter);  
    }
  }

  /**
   * Builds a confirmation dialog whose message has the member's screen name filled into the string
   * resource. Cancel simply closes the dialog. Confirm starts the removal task.
   */
  private void show(final ChatGroup chatGroup, final Account removedAccount) {
    String message = String.format(getString(R.string.remove_member_dialog_message), removedAccount.getScreenName());
    // A named reference to this activity is kept so the anonymous listener and task can pass it
    // where an Activity is needed.
    final RemoveChatGroupMemberActivity activity = this;
    CustomAlertDialogBuilder.create(this)
      .setTitle(R.string.remove_member)
      .setMessage(message)
      .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          new RpcAsyncTask<Void, Void, Void>(activity) {
  
            @Override
            protected Void doInBackground(Void... params) throws AsyncException, NotChatGroupOwnerException {
              NemoManagers.chatGroupManager.removeMemberByOwner(chatGroup, removedAccount);
              return null;
            }
  
            @Override
            protected void onPreExecute() {
              activity.showDialog(REMVOE_MEMBER_DIALOG);
            }
  
            @Override
            protected void postExecute() {
              activity.removeDialog(REMVOE_MEMBER_DIALOG);
            }
            
            // Only NotChatGroupOwnerException is handled here. Its i18n key is turned into a
            // string resource id for the toast, and the screen closes. Other domain failures leave
            // the screen open.
            @Override
            protected void postExecuteFail(DomainException exception) {
              if(exception instanceof NotChatGroupOwnerException) {
                int resId = Contexts.getStringResourceId(activity, exception.getI18nKey());
                NemoUIs.showToast(activity, RemoveChatGroupMemberActivity.this.getString(resId));
                RemoveChatGroupMemberActivity.this.finish();
              }
            }
            
            // Each successful removal closes the screen, so removing another member means opening
            // it again.
            @Override
            protected void postExecuteSuccess(Void result) {
              NemoUIs.showToast(activity, R.string.remove_member_success);
              RemoveChatGroupMemberActivity.this.finish();
            }
          }.execute();
        }
      })
      .setNegativeButton(R.string.cancel, null)
      .show();
    
  }
  
  /**
   * Reuses the member row layout but always shows the state label with the remove text, in place
   * of whatever the base adapter put there.
   */
  private static class RemoveChatGroupMemberAdapter extends ChatGroupMemberListAdapter {
    public RemoveChatGroupMemberAdapter(Context context, ImageLoader iconLoader, List<Account> friendList, int itemLayoutId) {
      super(context, iconLoader, friendList, itemLayoutId);
    }
    
    @Override
    protected void updateView(Account friend, BaseViewHolder viewHolder, View convertView) {
      super.updateView(friend, viewHolder, convertView);
      
      TextView friendState = viewHolder.friendState;
      friendState.setVisibility(View.VISIBLE);
      friendState.setText(R.string.remove_member);
    }
  }

}
