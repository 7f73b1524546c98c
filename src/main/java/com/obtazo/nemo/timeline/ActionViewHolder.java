/*
 * Gives a timeline row its action area for a profile: a message, left and right messages, and up
 * to three buttons. On the first bind, the holder picks one TimelineAction from the viewed uid and
 * the account's friend state, reports a matching profile-page analytics event, and keeps that
 * action for its lifetime. Each later bind only passes the following state and profile to it. The
 * action fills the views through the setters here, and menu calls are forwarded to it. The setters
 * only ever make views visible and never hide them.
 */
package com.obtazo.nemo.timeline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountInfoDto;

/**
 * Holds the timeline action and the timeline action UI
 * 
 */
class ActionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Inflates the row layout with attachToRoot false, since RecyclerView attaches the view
     * itself; parent supplies the context and layout params.
     */
    public static ActionViewHolder create(ViewGroup parent) {
        return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_action, parent, false));
    }

    /**
     * Chosen once in bind and never replaced; null until the first bind assigns it.
     */
    private TimelineAction timelineAction;

    private final View container;
    private final View buttonLayout;
    private final TextView messageTextView;
    private final Button positiveBtn;
    private final Button positive2Btn;
    private final Button negativeBtn;
    private final View leftBlock;
    private final View rightBlock;
    private final TextView rightMessage;
    private final TextView leftMessage;

    public ActionViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
        buttonLayout = itemView.findViewById(R.id.buttonLayout);
        messageTextView = (TextView) itemView.findViewById(R.id.messageTextView);
        positiveBtn = (Button) itemView.findViewById(R.id.positiveBtn);
        positive2Btn = (Button) itemView.findViewById(R.id.positive2Btn);
        negativeBtn = (Button) itemView.findViewById(R.id.negativeBtn);
        leftBlock = itemView.findViewById(R.id.blockLeft);
        rightBlock = itemView.findViewById(R.id.blockRight);
        rightMessage = (TextView) itemView.findViewById(R.id.rightTextView);
        leftMessage = (TextView) itemView.findViewById(R.id.leftTextView);
    }
    
    /**
     * Formats the string resource with args as its format arguments, and the cast hands the array
     * over as varargs rather than as one object. For example, a resource with one %1$s placeholder
     * and one arg gets that placeholder filled.
     */
    void setMessage(int resId, String ... args) {
        String msg = itemView.getContext().getString(resId, (Object[])args);
        setMessage(msg);
    }

    /**
     * The container is made visible too, so a message shows even when no button is ever set.
     */
    void setMessage(String message) {
        container.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
    }

    /**
     * Each button setter also shows the container and the button row, so whichever the action sets
     * first makes the area appear.
     */
    void setNegativeButton(int labelResourceId, View.OnClickListener onClickListener) {
        container.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setText(labelResourceId);
        negativeBtn.setOnClickListener(onClickListener);
    }

    void setPositiveButton(int labelResourceId, View.OnClickListener onClickListener) {
        container.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setText(labelResourceId);
        positiveBtn.setOnClickListener(onClickListener);
    }
    
    void setPositive2Button(int labelResourceId, View.OnClickListener onClickListener) {
        container.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        positive2Btn.setVisibility(View.VISIBLE);
        positive2Btn.setText(labelResourceId);
        // Re-enables the button, because the other overload may have left it disabled.
        positive2Btn.setEnabled(true);
        positive2Btn.setOnClickListener(onClickListener);
    }
    
    /**
     * Shows the second positive button as a status with no click handler; enabled decides whether
     * it is drawn enabled, and any earlier listener is removed.
     */
    void setPositive2Button(int labelResourceId, boolean enabled) {
        container.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        positive2Btn.setVisibility(View.VISIBLE);
        positive2Btn.setEnabled(enabled);
        positive2Btn.setText(labelResourceId);
        positive2Btn.setOnClickListener(null);
    }

    /**
     * Makes both side block views visible; nothing in this class hides them again.
     */
    public void centerPositiveButton() {
        leftBlock.setVisibility(View.VISIBLE);
        rightBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the positive button's top edge in screen pixels: getLocationOnScreen fills {x, y},
     * so index 1 is the y value. The button must be laid out for the value to mean anything.
     */
    public int getTutorialViewStartY() {
        int[] location = new int[2];
        positiveBtn.getLocationOnScreen(location);
        return location[1];
    }

    public void bind(String uid, Account account, Boolean following, IAnalyticsService.InviteFriendFrom inviteFriendFrom, boolean ignoreUserPublic, final AccountInfoDto profile) {
      // Because the action is chosen only when none is set, later binds reuse it even if the uid
      // or friend state passed in differs.
      if (this.timelineAction == null) {
          // Own profile: the viewed uid equals the logged-in uid, and the row also gets the
          // profile window background.
          if (NemoManagers.pref.getUid().equals(uid)) {
              this.timelineAction = ProfileAction.add(this);
            AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.user);
              itemView.setBackgroundColor(itemView.getResources().getColor(R.color.pp_window_background));
          } else if (account == null) {
              // With no account, the same stranger action as the NONE case is used, in its
              // ignoreUserPublic variant when that flag is set.
              this.timelineAction = (ignoreUserPublic ? new StrangerIgnoreUserPublicAction(this, uid, inviteFriendFrom) : new StrangerAction(this, uid, inviteFriendFrom));
            AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.stranger);
          } else {
              switch (account.getFriendState()) {
                  case FRIEND:
                      this.timelineAction = FriendAction.add(this, account);
            AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.friend);
                      break;
                  case WAIT_ACCEPT:
                      this.timelineAction = WaitAcceptAction.add(this, account);
            AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.wait_accept);
                      break;
                  case WAIT_CONFIRM:
                      this.timelineAction = WaitConfirmAction.add(this, account);
            AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.wait_confirm);
                      break;
                  case NONE:
                      this.timelineAction = (ignoreUserPublic ? new StrangerIgnoreUserPublicAction(this, uid, inviteFriendFrom) : new StrangerAction(this, uid, inviteFriendFrom));
            AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.stranger);
                      break;
                  case BLOCK:
                      this.timelineAction = BlockedAction.add(this, account);
            AnalyticsServices.getInstance().goToProfilePage(IAnalyticsService.TimelineType.block);
                      break;
              }
          }
      }
      // Guards the case where no branch above assigned an action.
      if (this.timelineAction != null) {
          this.timelineAction.bind(following, profile);
      }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return this.timelineAction.onPrepareOptionsMenu(menu);
    }

    public boolean menuItemSelected(MenuItem item) {
        return this.timelineAction.menuItemSelected(item);
    }

    /**
     * Only the own-profile action can edit the description; for any other action this does
     * nothing.
     */
    public void editDescription() {
        if (this.timelineAction instanceof ProfileAction) {
            ((ProfileAction) this.timelineAction).editDescription();
        }
    }

    public boolean isTimelineActionBinded() {
        return this.timelineAction != null;
    }

    public void setLeftMessage(String message) {
        container.setVisibility(View.VISIBLE);
        leftMessage.setVisibility(View.VISIBLE);
        leftMessage.setText(message);
    }

    public void setRightMessage(String message) {
        container.setVisibility(View.VISIBLE);
        rightMessage.setVisibility(View.VISIBLE);
        rightMessage.setText(message);
    }
}
