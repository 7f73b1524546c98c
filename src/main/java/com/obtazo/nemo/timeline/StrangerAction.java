/*
 * Supplies the timeline action and overflow menu for another user's profile: an invite button and
 * a block item. Creation starts two lookups at once, the account and whether its profile is
 * public, and onInit wires the invite button when both finish. The following state arrives
 * separately through bind, and the following helper is bound only once both the account and that
 * flag are known, whichever arrives last. An invite first looks up a friend candidate by uid and
 * then sends the invite in an RpcAsyncTask while dialog 6 is shown.
 */
package com.obtazo.nemo.timeline;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.List;

class StrangerAction extends TimelineAction {

  private String uid;
  /**
   * Both following and accountDto stay null until bind and onInit deliver them.
   */
  private Boolean following;
  private AccountDto accountDto;
  private IAnalyticsService.InviteFriendFrom from;

  public StrangerAction(ActionViewHolder actionViewHolder, String uid, IAnalyticsService.InviteFriendFrom from) {
    super(actionViewHolder);
    init(uid, from);
  }

  private StrangerAction init(String uid, IAnalyticsService.InviteFriendFrom from) {
    this.uid = uid;
    this.from = from;
    // The results list follows the array order, so index 0 is the account and index 1 is the
    // public-profile flag.
    getActivity().addToSession(Futures.wait(new IFuture[] { NemoManagers.accountDaemon.findAccount(uid),
        NemoManagers.accountDaemon.isPublicProfile(uid) })
    .consume((List results) -> {
      onInit((AccountDto) results.get(0), (Boolean) results.get(1));
    }));
    return this;
  }

  protected void onInit(AccountDto accountDto, Boolean isPublicProfile) {
    this.accountDto = accountDto;

    setPositiveButton(R.string.invite_add_pal, v -> {
      // A public profile goes on to the candidate lookup and invite; a private one only shows an
      // explanatory dialog.
      if (isPublicProfile) {
        findFriendByUidThenInvite(accountDto.getUid());
      } else {
        CustomAlertDialogBuilder.create(getActivity()).setMessage(R.string.space_user_not_public_profile)
        .setPositiveButton(getActivity().getText(R.string.ok), null).show();
      }
    });

    doBindFollowingHelper();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    menu.findItem(R.id.overflowNonFriendMenuItem).setVisible(true);
    return true;
  }

  @Override
  public boolean menuItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.blockItem:
      // Passes the account loaded in onInit, which is null until both lookups have finished.
      showBlockAccountDialog(accountDto);
      break;
    default:
      return false;
    }
    return true;
  }

  protected void findFriendByUidThenInvite(String uid) {
    // Dialog id 6 is removed in the invite task's postExecute, or here when no candidate is found.
    getActivity().showDialog(6);
    getActivity().addToSession(NemoManagers.friendDaemon.findFriendCandidateByUid(uid)).consume(input -> {
      // A null candidate means there is nothing to invite, so the dialog is closed here instead of
      // in the invite task.
      if (input != null) {
        inviteFriend(input);
      } else if (!isActivityDestroyed()) {
        getActivity().removeDialog(6);
      }
    });
  }

  private void inviteFriend(final AccountDto accountDto) {
    new RpcAsyncTask<Void, Void, Boolean>(getActivity()) {

      @Override
      protected Boolean doInBackground(Void... params) throws AsyncException {
        return NemoManagers.friendManager.inviteFriend(accountDto);
      }

      @Override
      protected void postExecute() {
        // The invite source is recorded here without looking at the result.
        AnalyticsServices.getInstance().invitePalPlusFriendFrom(StrangerAction.this.from);
        if (!StrangerAction.this.isActivityDestroyed()) {
          StrangerAction.this.getActivity().removeDialog(6);
        }
      }

      @Override
      protected void postExecuteSuccess(Boolean result) {
        if (!StrangerAction.this.isActivityDestroyed()) {
          if (!result) {
            NemoUIs.showToast(StrangerAction.this.getActivity(), R.string.error_please_try_later);
          } else {
            NemoUIs.showToast(StrangerAction.this.getActivity(), R.string.send_invitation_complete);
            StrangerAction.this.getActivity().restart();
          }
        }
      }

    }.execute();
  }

  @Override
  protected void bind(Boolean following, AccountInfoDto accountInfoDto) {
    // Stores the flag and then tries to bind; that bind happens only if onInit has already loaded
    // the account.
    this.following = following;
    doBindFollowingHelper();
  }

  private void doBindFollowingHelper() {
    // The two values come from different paths, onInit and bind. Because both call this method,
    // the helper binds as soon as the later of the two arrives, and again on any later bind.
    if (following != null && accountDto != null) {
      bindFollowingHelper(uid, following, accountDto.getNickname());
    }
  }

}
