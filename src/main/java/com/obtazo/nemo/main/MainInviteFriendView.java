/*
 * Builds the invite-friends screen as a RecyclerView whose rows are InviteData entries (icon,
 * label, click handler) fed to one InviteFriendAdapter in stages. onCreateView first collects the
 * fixed rows in a local list: pals, groups, contacts, ID search, and, depending on flavor and
 * Facebook support, QR code, Facebook and Twitter. It hands that list to the adapter, then starts
 * two asynchronous loads. One appends a row per app found by TargetedIntentMatcher, and the other
 * adds recommended pals and scrolls to the top. Both arrive after the view is returned, so they
 * work through the adapter field rather than the local list.
 */
package com.obtazo.nemo.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.obtazo.future.Consumer;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.SyncAllContactsTask;
import com.obtazo.nemo.facebook.FacebookDaemon;
import com.obtazo.nemo.friend.FriendListActivity;
import com.obtazo.nemo.friend.MultiChatGroupListActivity;
import com.obtazo.nemo.friend.SearchPalPlusIdActivity;
import com.obtazo.nemo.phone.ConnectPhoneActivity;
import com.obtazo.nemo.setting.InviteFriendAdapter;
import com.obtazo.nemo.setting.InviteFriendAdapter.InviteData;
import com.obtazo.nemo.targetedintent.TargetedAction;
import com.obtazo.nemo.targetedintent.TargetedIntentMatcher;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.ReflectionUtils;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainInviteFriendView extends MainFragment {
  /**
   * Assigned in onCreateView before either asynchronous load starts, so their callbacks always
   * find it set.
   */
  InviteFriendAdapter inviteFriendAdapter;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mainInviteView = inflater.inflate(R.layout.view_invite_friend, container, false);
    final RecyclerView recyclerView = (RecyclerView) mainInviteView.findViewById(R.id.listView);
    inviteFriendAdapter = new InviteFriendAdapter();
    // A cache size of zero keeps no detached off-screen rows aside, so every row coming back into
    // view goes through the adapter's binding again.
    recyclerView.setItemViewCacheSize(0);
    recyclerView.setAdapter(inviteFriendAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    
    List<InviteData> datas = new ArrayList<InviteFriendAdapter.InviteData>();
    datas.add(new InviteData(getActivity().getResources().getDrawable(R.drawable.icon_my_pals), getString(R.string.my_pals), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(getActivity(), FriendListActivity.class));
      }
    }));
    datas.add(new InviteData(getActivity().getResources().getDrawable(R.drawable.icon_my_groups), getString(R.string.my_group), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsServices.getInstance().enterMyChatGroup();
        startActivity(new Intent(getActivity(), MultiChatGroupListActivity.class));
      }
    }));
    
    datas.add(new InviteData(getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_phone), getString(R.string.find_friends_in_contacts), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The phone-connected check answers later with a Boolean. True opens a dialog offering a
        // manual contacts import, and false sends the user to ConnectPhoneActivity to link a phone
        // first.
        NemoManagers.accountDaemon.checkAndUpdatePhoneConnected().consume(new Consumer() {
          @Override
          public void run(Object arg0) {
            // The fragment may have been detached while the check was pending; without this return
            // the dialog builder and Intent would receive a null context.
            if (getActivity() == null) {
              return;
            }
            // Unboxing cast, so a null result would throw here instead of taking either branch.
            boolean result = (Boolean) arg0;
            if(result) {
              Context activity = getActivity();
              AlertDialog dialog = CustomAlertDialogBuilder.create(activity)
              .setMessage(R.string.find_friends_in_contacts_description)
              .setTitle(R.string.find_friends_in_contacts)
              .setNegativeButton(R.string.cancel, null)
              .setPositiveButton(R.string.manual_import_from_contacts, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                  NemoUIs.showToast(getActivity(), R.string.syncing_friends_will_be_added);
                  BackgroundIntentService.run(getActivity(), new SyncAllContactsTask(true));
                }
              })
              .create();
              dialog.show();
            } else {
              startActivity(new Intent(getActivity(), ConnectPhoneActivity.class));
            }
          }
        });
      }
    }));
    datas.add(new InviteData(getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_palid), getString(R.string.search_id_title), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(getActivity(), SearchPalPlusIdActivity.class));
      }
    }));
    
    // If the class lookup fails, the empty catch simply leaves the QR row out. The list still
    // shows every other row.
    if (Constants.isFullFlavor()) {
      try {
        // The QR code activity only exists in the full flavor, so it is looked up by name
        final Class<?> findQurCode = Class.forName("com.obtazo.nemo.friend.FriendQrCodeActivity"); 
        
        datas.add(new InviteData(getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_qrcode), getString(R.string.qr_code_search), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startActivity(new Intent(getActivity(), findQurCode));
          }
        }));
        
      } catch (ClassNotFoundException e) {
      }
    }
    
    // Checked once here to decide whether the row exists, and again at click time before the
    // dialog is shown.
    if (AppInviteDialog.canShow()) {
      datas.add(new InviteData(getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_facebook), getString(R.string.find_friends_on_facebook), new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          final String appLinkUrl = FacebookDaemon.getAppInviteLink();
          final String previewImageUrl = "https://static.example/invite/fb_app_invite_image.jpg";

          if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(MainInviteFriendView.this, content);
          }
          
        }
      }));
    }
    // Adds the Twitter row to the same local list, so it goes to the adapter in the batch below.
    addTwitterInvite(datas);
    
    // This batch holds only the rows built synchronously; app-based invite rows reach the adapter
    // separately, later, from onPostExecute.
    inviteFriendAdapter.addAllInviteDatas(datas);
    
    tryListInviteFriendByActiveApp();
    
    // Requests recommended pals with 3 as the argument. An empty result leaves the adapter
    // untouched, and any Exception is swallowed by the empty consumeError handler, so the screen
    // just shows no recommendations.
    NemoManagers.friendDaemon.listRecommendPals(3).consume(new Consumer() {
      @SuppressWarnings("unchecked")
      @Override
      public void run(Object object) {
        List accountDtos = (List) object;
        if (!accountDtos.isEmpty()) {
          inviteFriendAdapter.addAllRecommendPals(accountDtos);
          // Posting defers the scroll to a later message on the current thread's looper, so it
          // runs after the rows just added have been passed to the list.
          new Handler().post(new Runnable() {
            @Override
            public void run() {
              recyclerView.smoothScrollToPosition(0);
            }
          });
        }
      }
    }).consumeError(Exception.class, new Consumer() {
      @Override
      public void run(Object arg0) {
      }
    });
    return mainInviteView;
  }
  
  /**
   * Finding invite-capable apps runs in doInBackground, off the main thread; onPostExecute then
   * builds rows on the main thread. Each stage checks getActivity() because the fragment can
   * detach before or during the work; a detached fragment yields an empty list or no update.
   */
  private void tryListInviteFriendByActiveApp() {
    new AsyncTask<Void, Void, List<TargetedAction>>() {
      
      @Override
      protected List<TargetedAction> doInBackground(Void... params) {
        return (getActivity() == null) ? Collections.<TargetedAction>emptyList() : TargetedIntentMatcher.getInviteFriendActivities(getActivity());
      }
  
      @Override
      protected void onPostExecute(List<TargetedAction> inviteActivities) {
        if (getActivity() != null) {
          List<InviteData> datas = new ArrayList<InviteFriendAdapter.InviteData>();
          for (int i = 0; i < inviteActivities.size(); i++) {
            final TargetedAction action = inviteActivities.get(i);
            // The label is the invite_friends_using string formatted with the app's name, e.g. an
            // app named "Mail" fills the placeholder with "Mail".
            datas.add(new InviteData(action.getAppIcon(), String.format(getActivity().getString(R.string.invite_friends_using), action.getAppName()), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Each listener captures its own final action, so a click launches the matching
                // app's target and logs that app's name.
                action.startActivity(getActivity());
                AnalyticsServices.getInstance().inviteFriendFrom(action.getAppName());
              }
            }));
          }
          inviteFriendAdapter.addAllInviteDatas(datas);
        }
      }
    }.execute();
  }
  
  /**
   * Only in the full flavor, adds a Twitter row whose two target activity classes are resolved by
   * name up front. At click time a stored Twitter credential means the friend list opens directly.
   * Without one, the analytics event is recorded and the login activity opens instead.
   */
  @SuppressWarnings("unchecked")
  private void addTwitterInvite(List<InviteData> datas) {
    if (Constants.isFullFlavor()) {
      final Class<?> loginToTwitterActivityClass = ReflectionUtils.getClass("com.obtazo.nemo.friend.twitter.LoginToTwitterActivity");
      final Class<?> twitterFriendListActivityClass = ReflectionUtils.getClass("com.obtazo.nemo.friend.twitter.TwitterFriendListActivity");
      
      datas.add(new InviteData(getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_twitter), getString(R.string.find_friends_on_twitter), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (NemoManagers.pref.getTwitterCredential() != null) {
            startActivity(new Intent(getActivity(), twitterFriendListActivityClass));
          } else {
            AnalyticsServices.getInstance().beginConnectToTwitter();
            startActivity(new Intent(getActivity(), loginToTwitterActivityClass));
          }
        }
      }));
    }
  }
}
