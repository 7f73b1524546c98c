package com.obtazo.nemo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.MessageEventIntentService;
import com.obtazo.nemo.chat.ChattingActivity;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app signed up as Alice, with the other device's account as a friend, a one-to-one chat with
 * it and the app's chat, file-transfer and message-event services running (file transfer also
 * bound, as the chat screens bind it).
 */
public final class FriendChat {

  private FriendChat() {
  }

  /** Signs the app up and befriends the other device; returns the one-to-one chat topic. */
  public static String with(OtherDevice friend) throws Exception {
    TestAccounts.signUp("Alice");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class, MessageEventIntentService.class);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), FileTransferAndroidService.class),
        Robolectric.buildService(FileTransferAndroidService.class).create().get().onBind(null));
    return befriend(friend);
  }

  /** Makes one more device a friend of the signed-up app; returns their one-to-one chat topic. */
  public static String befriend(OtherDevice friend) throws Exception {
    friend.rpc("friendService.addFriends", friend.uid, Arrays.asList(NemoManagers.pref.getUid()));
    Background.call(() -> {
      NemoManagers.friendManager.addFriend(friend.uid);
      return null;
    });
    return NemoManagers.chatGroupManager.findOneToOneByAccountId(friend.uid).getTopic();
  }

  /** The first view of the class in the activity's window, or null. */
  public static <T extends View> T find(Activity activity, Class<T> type) {
    Background.idleMainLooper();
    return find(activity.getWindow().getDecorView(), type);
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static ChattingActivity open(String topic) {
    ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class,
        new ChattingActivity.CreateIntent(RuntimeEnvironment.getApplication(), topic)).setup().get();
    Background.idleMainLooper();
    return chat;
  }
}
