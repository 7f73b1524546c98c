/*
 * Shows a chat message notification as an alert dialog inside a transparent, title-less activity
 * that can turn the screen on and appear over the lock screen. The message travels as a
 * serializable extra written by CreateIntent, and updateDialog reads it to fill the builder's
 * title with the chat group title and its text with the notification message. When another intent
 * arrives, onNewIntent refreshes both the builder and the dialog already shown. The chat button
 * opens ChattingActivity for the message's group topic, and every button or cancel finishes this
 * activity.
 */
package com.obtazo.nemo.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class NotificationActivity extends BaseActivity {

	/**
	 * Builds the launching intent; SINGLE_TOP makes a repeated launch reach onNewIntent while this
	 * activity is on top, and NEW_TASK lets it start from a non-activity context.
	 */
	public static class CreateIntent extends Intent{
		private static final String KEY_MESSAGE = "KEY_MESSAGE";

		public static DomainMessage getMessage(Intent intent) {
			return (DomainMessage) intent.getSerializableExtra(KEY_MESSAGE);
		}

		public CreateIntent(Context packageContext, Class<?> cls, IDomainMessage msg) {
			// The two-argument constructor targets NotificationActivity first, then setClass
			// retargets the same flags and extra to cls.
			this(packageContext, msg);
			setClass(packageContext, cls);
		}
		
		public CreateIntent(Context packageContext, IDomainMessage msg) {
			// getEnclosingClass resolves to NotificationActivity, the class that declares
			// CreateIntent.
			super(packageContext, CreateIntent.class.getEnclosingClass());
			setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			putExtra(KEY_MESSAGE, msg);
		}
	}

	@Override
	protected ActionBarStyle getActionBarStyle() {
		return ActionBarStyle.NO;
	}

	@Override
	protected void beforeOnCreate() {
		// Window features only take effect if requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// A transparent background and no window animation leave the dialog as the only visible
		// part.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setWindowAnimations(0);
	}

	private CustomAlertDialogBuilder builder;
	private AlertDialog alertDialog;

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		builder = (CustomAlertDialogBuilder) CustomAlertDialogBuilder.create(this);
		// The builder is kept as a field so updateDialog can refill its title and message.
		builder.setPositiveButton(R.string.chat_btn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						enterChatting();
						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		// Must run before create(), since the dialog takes its title and text from the builder at
		// that point.
		updateDialog();
		alertDialog = builder.create();
    	alertDialog.setCancelable(true);
    	// Touches outside are ignored, while the back key still cancels and so reaches onCancel,
    	// which finishes the activity.
    	alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Replacing the stored intent makes getIntent inside updateDialog return the newest
    	// message.
    	setIntent(intent);
    	updateDialog();
    	// The dialog was built from the earlier builder state, so it is updated as well.
    	alertDialog.setTitle(NemoManagers.chatGroupManager.findChatGroupByTopic(message.getChatGroupTopic()).getTitle());
    	alertDialog.setMessage(message.getNotificationMsg(this, NemoManagers.friendManager.getNickname(this, message.getSenderId())));
    }

	private DomainMessage message;
	private void updateDialog() {
		// The message field is also read later by enterChatting, so it has to hold the message
		// that is currently shown.
		message = CreateIntent.getMessage(getIntent());
		builder.setTitle(NemoManagers.chatGroupManager.findChatGroupByTopic(message.getChatGroupTopic()).getTitle());
		builder.setMessage(message.getNotificationMsg(this, NemoManagers.friendManager.getNickname(this, message.getSenderId())));
	}

	private void enterChatting() {
		Intent intent = new Intent(this, ChattingActivity.class);
		intent.putExtra("CHAT_GROUP_TOPIC", message.getChatGroupTopic());
		// CLEAR_TOP reuses an existing ChattingActivity in the task and removes activities above
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
}
