/*
 * Robolectric tests of group-chat actions taken from ChattingActivity's menu. Before each test,
 * Bob and Carol each get an OtherDevice, Alice signs up, the chatting and file-transfer services
 * run, and both friends are befriended. Tests click menu items through the shadow and use menu()
 * to open the screen that a click starts. They confirm each action by having Bob or Carol receive
 * the matching message type on the group topic. Two tests read the activity's private action-bar
 * menu by reflection to check which group items are shown, hidden or absent.
 */
package com.obtazo.nemo.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.chat.AddMemberToExistGroupActivity;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.CreateChatGroupActivity;
import com.obtazo.nemo.chat.ModifyChatGroupNameActivity;
import com.obtazo.nemo.friend.MultipleSelectFriendListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.AddChatGroupMemberMessage;
import com.obtazo.nemo.message.model.CreateChatGroupMessage;
import com.obtazo.nemo.message.model.LeaveChatGroupMessage;
import com.obtazo.nemo.message.model.RemoveChatGroupMemberMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.message.model.UpdateGroupNameMessage;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.util.DeviceUtil;
import com.obtazo.nemo.util.crop.CropImageActivity;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Group chats of the app's account (Alice) with Bob and Carol, each on its own device. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupJobsTest {

  /**
   * JUnit builds a fresh test instance for every test, so these fields hold new devices each time.
   */
  private OtherDevice bob;
  private OtherDevice carol;

  @Before
  public void friends() throws Exception {
    bob = new OtherDevice("Bob");
    carol = new OtherDevice("Carol");
    TestAccounts.signUp("Alice");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    AppServices.bindable(FileTransferAndroidService.class);
    for (OtherDevice friend : Arrays.asList(bob, carol)) {
      FriendChat.befriend(friend);
    }
  }

  /**
   * Idles the main looper after setup, so UI work posted while the chat was starting has run
   * before the caller clicks its menu.
   */
  private static ChattingActivity openChat(String topic) {
    ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class,
        new ChattingActivity.CreateIntent(RuntimeEnvironment.getApplication(), topic)).setup().get();
    Background.idleMainLooper();
    return chat;
  }

  /** Picks a chat menu item and opens the screen it starts. */
  private static <T extends Activity> T menu(ChattingActivity chat, int itemId, Class<T> screen) {
    assertTrue(shadowOf(chat).clickMenuItem(itemId));
    Intent next = shadowOf(chat).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
    T activity = Robolectric.buildActivity(screen, next).setup().get();
    Background.idleMainLooper();
    return activity;
  }

  /**
   * Matches adapter items by Account id and clicks the matching row with a freshly built view. It
   * throws a ClassCastException if an item is not an Account, and an AssertionError if the uid is
   * absent.
   */
  private static void clickAccount(ListView list, String uid) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (uid.equals(((Account) list.getAdapter().getItem(i)).getId())) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return;
      }
    }
    throw new AssertionError(uid + " not listed");
  }

  /**
   * Creates "Trip" with Bob through Background.call. It returns only after Bob has received the
   * create message, so his later receives on the topic follow it.
   */
  private ChatGroup groupWithBob() throws Exception {
    ChatGroup group = Background.call(() -> NemoManagers.chatGroupManager.createChatGroup("Trip", Arrays.asList(bob.uid)));
    bob.receive(group.getTopic(), CreateChatGroupMessage.class);
    return group;
  }

  // "add member" in a one-to-one chat opens group creation with that friend checked.
  @Test
  public void createGroupFromOneToOneChat() throws Exception {
    ChattingActivity chat = openChat(NemoManagers.chatGroupManager.findOneToOneByAccountId(bob.uid).getTopic());
    CreateChatGroupActivity create = menu(chat, R.id.addMemberItem, CreateChatGroupActivity.class);
    ListView friends = (ListView) create.findViewById(R.id.selectedMemberListView);
    // The selection must be exactly Bob, the partner of the one-to-one chat.
    assertEquals(Arrays.asList(bob.uid), ((MultipleSelectFriendListAdapter) friends.getAdapter()).getSelectedMemberIds());
    ((EditText) create.findViewById(R.id.groupNameEditText)).setText("Trip");
    create.findViewById(R.id.confirmCreateGroupBtn).performClick();

    // Creating the group ends by starting the new group's chat. Its intent carries the topic that
    // Bob must then receive the create message on.
    Background.until(() -> shadowOf(create).peekNextStartedActivity() != null);
    String topic = shadowOf(create).getNextStartedActivity().getStringExtra(ChattingActivity.CHAT_GROUP_TOPIC);
    bob.receive(topic, CreateChatGroupMessage.class);
    assertEquals("Trip", NemoManagers.chatGroupManager.findChatGroupByTopic(topic).getTitle());
  }

  @Test
  public void addMemberToGroup() throws Exception {
    ChatGroup group = groupWithBob();
    AddMemberToExistGroupActivity add = menu(openChat(group.getTopic()), R.id.addMemberItem, AddMemberToExistGroupActivity.class);
    ListView friends = (ListView) add.findViewById(R.id.addMemberToExistGroupListView);
    clickAccount(friends, carol.uid);
    add.findViewById(R.id.confirmAddMemberBtn).performClick();

    Background.until(add::isFinishing);
    // Both the existing member, Bob, and the added member, Carol, are told of the addition.
    bob.receive(group.getTopic(), AddChatGroupMemberMessage.class);
    carol.receive(group.getTopic(), AddChatGroupMemberMessage.class);
  }

  @Test
  public void renameGroup() throws Exception {
    ChatGroup group = groupWithBob();
    ModifyChatGroupNameActivity rename = menu(openChat(group.getTopic()), R.id.modifyTopicItem, ModifyChatGroupNameActivity.class);
    ((EditText) rename.findViewById(R.id.groupNameEditText)).setText("Beach");
    rename.findViewById(R.id.modifyTitleBtn).performClick();

    Background.until(rename::isFinishing);
    bob.receive(group.getTopic(), UpdateGroupNameMessage.class);
    // The rename shows up in the local group record as well as in Bob's message.
    assertEquals("Beach", NemoManagers.chatGroupManager.findChatGroupByTopic(group.getTopic()).getTitle());
  }

  // The new icon, as the crop screen saves it, is uploaded and announced to the members.
  @Test
  public void changeGroupIcon() throws Exception {
    ChatGroup group = groupWithBob();
    ChattingActivity chat = openChat(group.getTopic());
    assertTrue(shadowOf(chat).clickMenuItem(R.id.modifyIconItem));
    Intent crop = shadowOf(chat).getNextStartedActivity();
    assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
    // The crop intent names its output file path under "output". A 250x250 PNG is written there as
    // the crop screen would save it, and then RESULT_OK is returned with no data.
    try (FileOutputStream out = new FileOutputStream(crop.getStringExtra("output"))) {
      Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, null);
    bob.receive(group.getTopic(), UpdateGroupIconMessage.class);
  }

  // The owner looks at the group's info, removes Bob, then leaves the group.
  @Test
  public void removeMemberThenLeave() throws Exception {
    // The group is created with both friends, and the info screen is expected to list two entries.
    ChatGroup group = Background.call(() -> NemoManagers.chatGroupManager.createChatGroup("Trip", Arrays.asList(bob.uid, carol.uid)));
    ChattingActivity chat = openChat(group.getTopic());
    ChatGroupInfoActivity info = menu(chat, R.id.aboutItem, ChatGroupInfoActivity.class);
    ListView infoMembers = (ListView) info.findViewById(R.id.chatGroupMembersListView);
    Background.until(() -> infoMembers.getAdapter() != null);
    assertEquals(2, infoMembers.getAdapter().getCount());
    // The removal screen is opened from the same chat activity, which stays open.
    RemoveChatGroupMemberActivity remove = menu(chat, R.id.removeMemberItem, RemoveChatGroupMemberActivity.class);
    ListView members = (ListView) remove.findViewById(R.id.chatGroupMembersListView);
    clickAccount(members, bob.uid);
    // Clicking Bob brings up a confirmation dialog, and removal happens only through its positive
    // button.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Background.until(remove::isFinishing);
    bob.receive(group.getTopic(), RemoveChatGroupMemberMessage.class);

    // After Bob's removal, Carol is the other member, so she is the one who receives the leave
    // message.
    assertTrue(shadowOf(chat).clickMenuItem(R.id.leaveItem));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Background.until(chat::isFinishing);
    carol.receive(group.getTopic(), LeaveChatGroupMessage.class);
  }

  /** The menu the chat screen built and prepared in its action bar. */
  private static Menu shownMenu(ChattingActivity chat) throws Exception {
    java.lang.reflect.Field menu = BaseFragmentActivity.class.getDeclaredField("actionBarMenu");
    menu.setAccessible(true);
    return (Menu) menu.get(chat);
  }

  /**
   * The resource entry name is the failure message, so a mismatch names the item. An item missing
   * from the menu gives a NullPointerException here instead of a failed assert.
   */
  private static void assertGroupItems(boolean shown, ChattingActivity chat, int... itemIds) throws Exception {
    Menu menu = shownMenu(chat);
    for (int itemId : itemIds) {
      assertEquals(chat.getResources().getResourceEntryName(itemId), shown, menu.findItem(itemId).isVisible());
    }
  }

  // "Remove member" is the group owner's alone; a one-to-one chat has no group items.
  @Test
  public void groupItemsShowWhereTheyApply() throws Exception {
    // Alice owns this group, so all four group items are visible.
    assertGroupItems(true, openChat(groupWithBob().getTopic()),
        R.id.removeMemberItem, R.id.aboutItem, R.id.modifyTopicItem, R.id.modifyIconItem);
    // Bob creates a group over RPC with Alice and Carol and reads its topic from the reply map.
    // recoverChatGroup then loads that group into Alice's local data.
    @SuppressWarnings("unchecked")
    String bobs = (String) ((Map<String, Object>) bob.rpc("chatGroupService.createChatGroup", bob.uid, "Bob's",
        Arrays.asList(NemoManagers.pref.getUid(), carol.uid))).get("topic");
    Background.call(() -> NemoManagers.chatGroupManager.recoverChatGroup(bobs, true));
    ChattingActivity member = openChat(bobs);
    // As a plain member, Alice does not see "remove member", but does see the other group items.
    assertGroupItems(false, member, R.id.removeMemberItem);
    assertGroupItems(true, member, R.id.aboutItem, R.id.modifyTopicItem, R.id.modifyIconItem);
    // In a one-to-one chat all four group items are hidden.
    assertGroupItems(false, openChat(NemoManagers.chatGroupManager.findOneToOneByAccountId(bob.uid).getTopic()),
        R.id.removeMemberItem, R.id.aboutItem, R.id.modifyTopicItem, R.id.modifyIconItem);

    // once Bob removes me, his group's menu has "About" and no item that needs membership
    String me = NemoManagers.pref.getUid();
    // Bob both sends the removal message on the topic and records the removal on the server. The
    // wait then holds until Alice's local group is flagged as removed by its owner.
    bob.sendMessage(bobs, RemoveChatGroupMemberMessage.createForToBeRemoved(bobs, bob.uid, me, "Alice"));
    bob.rpc("chatGroupService.removeMemberByOwner", bobs, me, bob.uid);
    Background.until(() -> NemoManagers.chatGroupManager.findChatGroupByTopic(bobs).isRemovedByOwner());
    ChattingActivity removed = openChat(bobs);
    assertGroupItems(true, removed, R.id.aboutItem);
    // Once Alice is removed, these items are absent from the menu entirely, not just hidden.
    for (int itemId : new int[] {R.id.removeMemberItem, R.id.addMemberItem, R.id.modifyTopicItem, R.id.modifyIconItem}) {
      assertNull(shownMenu(removed).findItem(itemId));
    }
  }

  // A group Bob removed me from is still shown as removed once my backup is restored
  @Test
  public void removedGroupStaysRemovedAfterRestore() throws Exception {
    String me = NemoManagers.pref.getUid();
    @SuppressWarnings("unchecked")
    String bobs = (String) ((Map<String, Object>) bob.rpc("chatGroupService.createChatGroup", bob.uid, "Bob's",
        Arrays.asList(me, carol.uid))).get("topic");
    Background.call(() -> NemoManagers.chatGroupManager.recoverChatGroup(bobs, true));
    bob.sendMessage(bobs, RemoveChatGroupMemberMessage.createForToBeRemoved(bobs, bob.uid, me, "Alice"));
    bob.rpc("chatGroupService.removeMemberByOwner", bobs, me, bob.uid);
    Background.until(() -> NemoManagers.chatGroupManager.findChatGroupByTopic(bobs).isRemovedByOwner());
    // The backup is taken after the removed-by-owner flag is set. The database is then truncated
    // and restored under this device's id, and both calls must report success.
    assertTrue(Background.call(() -> NemoManagers.backup.backup(me)));
    NemoManagers.backup.truncateNemoDb();
    String device = DeviceUtil.id(RuntimeEnvironment.getApplication());
    assertTrue(Background.call(() -> NemoManagers.backup.restoreBackup(me, device)));
    // No add-member item after the restore shows that the removed state came back from the backup.
    assertNull(shownMenu(openChat(bobs)).findItem(R.id.addMemberItem));
  }
}
