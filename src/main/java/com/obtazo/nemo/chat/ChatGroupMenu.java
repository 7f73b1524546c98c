/*
 * Carries out the chat-screen menu actions for one ChattingActivity. Several actions start another
 * activity for a result, using a ChattingRequestCode ordinal as the request code so the chatting
 * activity can tell which one returned. Renaming the title and removing members start their
 * screens without a result. Clearing history and leaving and deleting ask for confirmation first,
 * then run the server call in an RpcAsyncTask that shows dialog 4 while it runs and removes it
 * afterwards. Export runs in a plain AsyncTask and hands the resulting file to a send intent.
 */
package com.obtazo.nemo.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.group.ChatGroupInfoActivity;
import com.obtazo.nemo.group.RemoveChatGroupMemberActivity;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.setting.wallpaper.WallpaperSettingActivity;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.crop.CropImageActivity;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class ChatGroupMenu {

	/**
	 * Host activity, used as the context, the activity launcher and the owner of every dialog.
	 */
	private final ChattingActivity activity;

	public ChatGroupMenu(ChattingActivity activity) {
		this.activity = activity;
	}

	void aboutChatGroup(ChatGroup chatGroup) {
		Intent intent = ChatGroupInfoActivity.createIntent(activity, chatGroup.getTopic());
		// The ordinal is the request code, so reordering the ChattingRequestCode constants changes
		// the codes the activity matches on.
		activity.startActivityForResult(intent, ChattingRequestCode.SHOW_GROUP_INFO.ordinal());
	}
	
	public void createChatGroup() {
		Intent intent = new Intent(activity, CreateChatGroupActivity.class);
		activity.startActivityForResult(intent, ChattingRequestCode.CREATE_CHAT_GROUP.ordinal());
	}

	void addMember(ChatGroup chatGroup) {
		// For a one-to-one chat, the create-group screen opens with this topic as KEY_FROM_TOPIC
		// instead of adding to the existing chat.
		if (chatGroup.isOneToOne()) {
			Intent intent = new Intent(activity, CreateChatGroupActivity.class);
			intent.putExtra("KEY_FROM_TOPIC", chatGroup.getTopic());
			activity.startActivityForResult(intent, ChattingRequestCode.ADD_MEMBER.ordinal());
		}else {
			// A full group only gets a toast with 200 formatted into the member-limit text, and no
			// activity starts.
			if (chatGroup.isFull()) {
				Toast.makeText(activity, String.format(activity.getText(R.string.exceed_member_limit).toString(), Integer.toString(200)), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(activity, AddMemberToExistGroupActivity.class);
				// The current member count is passed along with the topic.
				intent.putExtra("MEMBERS", chatGroup.getMembers().size());
				intent.putExtra("TOPIC", chatGroup.getTopic());
				activity.startActivityForResult(intent, ChattingRequestCode.ADD_MEMBER.ordinal());
			}
		} 
	}

	void changeBackground(ChatGroup chatGroup) {
		Intent intent = new Intent(activity, WallpaperSettingActivity.class);
		intent.putExtra("CHAT_GROUP_TOPIC", chatGroup.getTopic());
        activity.startActivityForResult(intent, ChattingRequestCode.CHANGE_WALLPAPER.ordinal());
	}

	void clearMessage(final ChatGroup chatGroup) {
		AlertDialog dialog = CustomAlertDialogBuilder.create(activity).setTitle(R.string.clear_chat_history_dialog_title)
				.setMessage(R.string.clear_chat_history_dialog_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
								// Clears the history in the background; the success hook is empty,
								// so the only visible effect is the progress dialog closing.
								new RpcAsyncTask<Void, Void, Void>(activity) {
									protected Void doInBackground(Void... unused) throws AsyncException {
										NemoManagers.chatGroupManager.clearChatGroupHistory(chatGroup);
										return null;
									}

									protected void onPreExecute() {
										activity.showDialog(4);
									}

									protected void postExecuteSuccess(Void v) {
									}

									// Removes the dialog shown in onPreExecute.
									protected void postExecute() {
										activity.removeDialog(4);
									}

								}.execute();

							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
		dialog.show();
	}

    /**
     * Exports the group's messages in the background while dialog 4 is shown. Back on the main
     * thread, it shows an error toast if no file exists; otherwise it starts an ACTION_SEND intent
     * that attaches the zip and puts the group title and today's date in the subject.
     */
    void exportMessages(final ChatGroup chatGroup) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                return NemoManagers.messageExportManager.exportChatGroupMessage(activity, chatGroup);
            }

            protected void onPostExecute(File backupFile) {
                activity.removeDialog(4);
                if (!Files.exists(backupFile)) {
                    Toast.makeText(activity, R.string.error_please_try_later, Toast.LENGTH_SHORT).show();
                } else {
                    Uri backupUri = Uri.parse("file://" + backupFile);
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("application/zip");
                    email.putExtra(Intent.EXTRA_SUBJECT, "Cubie backup - " + chatGroup.getTitle() + " " + DateFormat.getDateInstance().format(new Date()));
                    email.putExtra(Intent.EXTRA_STREAM, backupUri);
                    activity.startActivity(email);
                }
            }

            @Override
            protected void onPreExecute() {
                activity.showDialog(4);
            }
        }.execute();
    }
	
	void leaveAndDelete(final ChatGroup chatGroup) {
		AlertDialog dialog = CustomAlertDialogBuilder.create(activity).setTitle(R.string.confirm_delete_all_messages_dialog_title)
				.setMessage(R.string.confirm_delete_all_messages_dialog_message)
				.setPositiveButton(R.string.confirm_delete_all_messages_dialog_delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new RpcAsyncTask<Void, Void, Void>(activity) {
									protected Void doInBackground(Void... unused) throws AsyncException {
										NemoManagers.chatGroupManager.deleteChatGroup(chatGroup.getTopic());
										return null;
									}

									protected void onPreExecute() {
										activity.showDialog(4);
									}

									// On success the chat screen closes, because the group it
									// showed has been deleted.
									protected void postExecuteSuccess(Void v) {
										activity.finish();
									}

									protected void postExecute() {
										activity.removeDialog(4);
									}

								}.execute();

							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
		dialog.show();
	}

	void modifyChatGroupIcon(ChatGroup chatGroup, File targetTempFile) {
		// Requests a crop with a 1:1 aspect ratio and 250 by 250 PNG output, written to
		// targetTempFile.
		Intent intent = CropImageActivity.createStartActivityIntent(activity, 1, 1, 250, 250, Bitmap.CompressFormat.PNG.toString(), true, targetTempFile);
		activity.startActivityForResult(intent, ChattingRequestCode.UPDATE_CHAT_GROUP_ICON.ordinal());
	}
	
	void modifyChatGroupTitle(ChatGroup chatGroup) {
		Intent intent = new Intent(activity, ModifyChatGroupNameActivity.class);
		intent.putExtra("CHAT_GROUP_TOPIC", chatGroup.getTopic());
		activity.startActivity(intent);
	}

	void muteChatGroup(final ChatGroup chatGroup) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View muteChatGroupView = inflater.inflate(R.layout.dialog_mute_chat_group, null);
		final CheckBox muteCheckBox = (CheckBox) muteChatGroupView.findViewById(R.id.muteCheckBox);
		// The dialog starts with the group's current mute state, which is kept for comparison when
		// OK is pressed.
		final boolean originalMute = chatGroup.isMute();
		muteCheckBox.setChecked(originalMute);

		CustomAlertDialogBuilder.create(activity).setTitle(R.string.chat_group_mute_dialog_title)
				.setView(muteChatGroupView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The manager is called only when the box changed, but the completion
						// toast shows either way.
						if (originalMute != muteCheckBox.isChecked())
							NemoManagers.chatGroupManager.muteChatGroup(chatGroup, muteCheckBox.isChecked());
						Toast.makeText(activity, R.string.setting_complete, Toast.LENGTH_SHORT).show();
					}
				}).show();
	}

	void removeMember(ChatGroup chatGroup) {
		// Started without requesting a result, so the chatting activity is not told when it
		// closes.
		RemoveChatGroupMemberActivity.CreateIntent createIntent = new RemoveChatGroupMemberActivity.CreateIntent(activity, chatGroup.getTopic());
		activity.startActivity(createIntent);
	}

}
