/*
 * Builds a fragment that lists ways to find or invite friends in a RecyclerView, where each row
 * pairs an icon and a label with a click action. onCreateView collects the fixed rows in order:
 * pending pal requests, contacts, ID search, QR code (only when that activity class loads),
 * Facebook (only when the invite dialog can show) and Twitter. It hands them to the adapter in one
 * batch. It then starts an asynchronous lookup that appends one row per matched installed app, so
 * those rows always come after the fixed ones.
 */
package com.obtazo.nemo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.PermissionInterface;
import com.obtazo.nemo.PermissionManager;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.SyncAllContactsTask;
import com.obtazo.nemo.facebook.FacebookDaemon;
import com.obtazo.nemo.friend.FriendListActivity;
import com.obtazo.nemo.friend.SearchPalPlusIdActivity;
import com.obtazo.nemo.phone.ConnectPhoneActivity;
import com.obtazo.nemo.setting.InviteFriendAdapter;
import com.obtazo.nemo.targetedintent.TargetedAction;
import com.obtazo.nemo.targetedintent.TargetedIntentMatcher;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.ReflectionUtils;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InviteFriendView extends MainFragment {

    /**
     * Created in onCreateView and kept as a field so the asynchronous app lookup can append rows
     * to the same adapter after the view is returned.
     */
    private InviteFriendAdapter inviteFriendAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View mainInviteView = inflater.inflate(R.layout.view_invite_friend, container, false);

        RecyclerView recyclerView = (RecyclerView) mainInviteView.findViewById(R.id.listView);
        inviteFriendAdapter = new InviteFriendAdapter();
        recyclerView.setAdapter(inviteFriendAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        List<InviteFriendAdapter.InviteData> datas = new ArrayList<>();

        // Opens the friend list filtered to the PENDING state.
        datas.add(new InviteFriendAdapter.InviteData(
            getActivity().getResources().getDrawable(R.drawable.icon_my_pals),
            getString(R.string.pal_requests_title),
            view -> startActivity(new FriendListActivity.CreateIntent(getActivity(), FriendListActivity.ListFriendState.PENDING))));

        datas.add(new InviteFriendAdapter.InviteData(
            getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_phone),
            getString(R.string.find_friends_in_contacts),
            view -> {
                final Context activity = getActivity();
                // Permission requests go through the host activity, so the click does nothing when
                // the host does not implement PermissionInterface.
                if (activity instanceof PermissionInterface) {
                    ((PermissionInterface) activity).requestPermissions(Arrays.asList(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS))
                        .map(o -> {
                            PermissionManager.PermissionResult futureResult = o;
                            // A permanent denial sends the user to the app settings screen, and a
                            // temporary one shows a rationale snackbar. In both cases the result
                            // is replaced by null, which tells the next stage to skip the contacts
                            // flow.
                            if (futureResult.hasPermanentDeny()) {
                                ((PermissionInterface) activity).gotoAppSetting(futureResult.getPermanentDeny());
                                futureResult = null;
                            } else if (futureResult.hasTemporaryDeny()) {
                                // The snackbar is anchored to the activity's content view, so it
                                // is only shown when the context really is an Activity.
                                if (activity instanceof Activity) {
                                    Snackbar.make(((Activity) activity).findViewById(android.R.id.content), R.string.permission_all_rationale, Snackbar.LENGTH_SHORT).show();
                                }
                                futureResult = null;
                            }
                            return futureResult;
                        })
                        .map(o -> {
                            PermissionManager.PermissionResult result = o;
                            // A non-null result means neither deny branch fired. The
                            // phone-connected check then decides the path: true shows a
                            // confirmation dialog offering a contacts import, and false sends the
                            // user to connect a phone first.
                            if (result != null) {
                                NemoManagers.accountDaemon.checkAndUpdatePhoneConnected().consume(accountResult -> {
                                    boolean resultAccount = (boolean)accountResult;
                                    if (resultAccount) {
                                        AlertDialog dialog = CustomAlertDialogBuilder.create(activity).setMessage(R.string.find_friends_in_contacts_description)
                                                .setTitle(R.string.find_friends_in_contacts)
                                                .setNegativeButton(R.string.cancel, null)
                                                .setPositiveButton(R.string.manual_import_from_contacts, (di, i) -> {
                                                    // The toast is shown before the sync starts, because
                                                    // the sync runs as a task on the background service
                                                    // and the user gets no other immediate feedback.
                                                    NemoUIs.showToast(getActivity(), R.string.syncing_friends_will_be_added);
                                                    BackgroundIntentService.run(getActivity(), new SyncAllContactsTask(true));
                                                }).create();
                                        dialog.show();
                                    } else {
                                        startActivity(new Intent(getActivity(), ConnectPhoneActivity.class));
                                    }
                                });
                            }
                            // The result is passed through unchanged, with the dialog or activity
                            // launch happening only as a side effect of this stage.
                            return result;
                        });
                }
            }));

        datas.add(new InviteFriendAdapter.InviteData(
                getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_palid),
                getString(R.string.search_id_title),
                view -> startActivity(new Intent(getActivity(), SearchPalPlusIdActivity.class))));

        // The QR code activity is looked up by name at runtime, so its row appears only when the
        // class exists.
        try {
            final Class<?> findQurCode = Class.forName("com.obtazo.nemo.friend.FriendQrCodeActivity");
            datas.add(new InviteFriendAdapter.InviteData(
                    getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_qrcode),
                    getString(R.string.qr_code_search),
                    view -> startActivity(new Intent(getActivity(), findQurCode))));
        } catch (ClassNotFoundException e) {
            // QR code activity is optional; the entry is skipped when it is absent.
        }

        // canShow is checked once here to decide whether the row exists at all, and again on click
        // before the dialog is built.
        if (AppInviteDialog.canShow()) {
            datas.add(new InviteFriendAdapter.InviteData(
                    getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_facebook),
                    getString(R.string.find_friends_on_facebook),
                    view -> {
                        // The click is recorded in analytics before the dialog opens, so it is
                        // counted even when the second canShow check fails.
                        AnalyticsServices.getInstance().inviteFriendFrom(IAnalyticsService.InviteFriendFrom.facebook.name());
                        String appLinkUrl = FacebookDaemon.getAppInviteLink();
                        String previewImageUrl = "https://static.example/images/facebook/fb_app_invite_image.jpg";
                        if (AppInviteDialog.canShow()) {
                            AppInviteContent content = new AppInviteContent.Builder()
                                    .setApplinkUrl(appLinkUrl)
                                    .setPreviewImageUrl(previewImageUrl)
                                    .build();
                            // The dialog is shown from this fragment, with the app link from
                            // FacebookDaemon and a fixed preview image.
                            AppInviteDialog.show(this, content);
                        }
                    }));
        }

        // Unlike the QR code and Facebook rows, the Twitter row is added unconditionally.
        addTwitterInvite(datas);

        // The fixed rows are added in one call before the app lookup starts, which keeps them at
        // the top of the list.
        inviteFriendAdapter.addAllInviteDatas(datas);
        tryListInviteFriendByActiveApp();
        return mainInviteView;
    }

    /**
     * Resolves the user's profile URL asynchronously, asks TargetedIntentMatcher for installed
     * apps that can share it, and appends one row per returned action to the adapter. An empty
     * match list appends nothing.
     */
    private void tryListInviteFriendByActiveApp() {
        addToSession(
                NemoManagers.accountDaemon.findProfileUrl()
        ).consume(o -> {
            String profileUrl = o;
            // Each TargetedAction supplies the icon, the app name and the launch behaviour for its
            // row.
            List<TargetedAction> inviteFriendActivities = TargetedIntentMatcher.getInviteFriendActivities(getActivity(), profileUrl);
            List<InviteFriendAdapter.InviteData> datas = new ArrayList<>();
            for (int i = 0; i < inviteFriendActivities.size(); i++) {
                TargetedAction action = inviteFriendActivities.get(i);
                datas.add(new InviteFriendAdapter.InviteData(
                        action.getAppIcon(),
                        String.format(getActivity().getString(R.string.invite_friends_using), action.getAppName()),
                        view -> {
                            // The target app is launched first, and the same app name is then
                            // recorded as the invite source.
                            action.startActivity(getActivity());
                            AnalyticsServices.getInstance().inviteFriendFrom(action.getAppName());
                        }));
            }
            inviteFriendAdapter.addAllInviteDatas(datas);
        });
    }

    /**
     * Appends a Twitter row whose click destination depends on whether a Twitter credential is
     * already stored.
     */
    private void addTwitterInvite(List<InviteFriendAdapter.InviteData> datas) {
        // Both activity classes are resolved by name when the row is built, not when it is
        // clicked.
        final Class<?> loginToTwitterActivityClass = ReflectionUtils.getClass("com.obtazo.nemo.friend.twitter.LoginToTwitterActivity");
        final Class<?> twitterFriendListActivityClass = ReflectionUtils.getClass("com.obtazo.nemo.friend.twitter.TwitterFriendListActivity");

        datas.add(new InviteFriendAdapter.InviteData(
                getActivity().getResources().getDrawable(R.drawable.icon_invite_friend_twitter),
                getString(R.string.find_friends_on_twitter),
                view -> {
                    AnalyticsServices.getInstance().inviteFriendFrom(IAnalyticsService.InviteFriendFrom.twitter.name());
                    // With a stored credential, the click goes straight to the Twitter friend
                    // list. Without one, the start of a Twitter connection is recorded and the
                    // login activity is opened instead.
                    if (NemoManagers.pref.getTwitterCredential() != null) {
                        startActivity(new Intent(getActivity(), twitterFriendListActivityClass));
                    } else {
                        AnalyticsServices.getInstance().beginConnectToTwitter();
                        startActivity(new Intent(getActivity(), loginToTwitterActivityClass));
                    }
                }));
    }
}
