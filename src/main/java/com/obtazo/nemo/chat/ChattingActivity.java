/*
 * Runs the conversation screen for one chat group: it loads pages of messages into a
 * ChattingAdapter, keeps that list in step with events the activity is told about, and sends text,
 * stickers, paintings, voice, pictures, video, YouTube links and locations through
 * NemoManagers.chattingManager. The group comes from the CHAT_GROUP_TOPIC extra. onLoggedInCreate
 * builds the views and widgets once, onLoggedInStart calls updateChatGroup, which resets the
 * adapter for a new group and starts loadMessages, and onStop saves the draft text and the last
 * input mode. Intents offered to enqueueIfNotReady before the first load finishes are held and
 * then replayed through the ChattingActivityReceiver by processEventQueue. Pickers and editors are
 * launched with ChattingRequestCode ordinals as request codes, and their results are routed in
 * onLoggedInActivityResult.
 */
package com.obtazo.nemo.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.analytics.PictureParameters;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.android.provider.VideoInfo;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.FileTransferInfo;
import com.obtazo.nemo.android.service.KeepConnectionAndroidService;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.SyncAccountsTask;
import com.obtazo.nemo.chat.media.board.MediaShareBoardActivity;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.chat.paint.PaintWidget;
import com.obtazo.nemo.chat.voice.VoiceMessageRecorder;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.chat.widget.EmojiWidget;
import com.obtazo.nemo.chat.widget.InputMessageWidget;
import com.obtazo.nemo.chat.widget.MediaWidget;
import com.obtazo.nemo.chat.widget.VoiceRecorderWidget;
import com.obtazo.nemo.chat.widget.YoutubeWidget;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.gallery.GalleryActivity;
import com.obtazo.nemo.group.UpdateGroupIcon;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.main.CameraActivity;
import com.obtazo.nemo.map.LocationHelper;
import com.obtazo.nemo.map.SharableLocation;
import com.obtazo.nemo.message.model.AskPictureMessage;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.message.model.MissedCallMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.model.PubChannelMessage;
import com.obtazo.nemo.message.model.SecretPictureMessage;
import com.obtazo.nemo.message.model.SecretTextMessage;
import com.obtazo.nemo.message.model.StickerMessage;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.message.model.UpdateGroupIconMessage;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.message.view.AbstractMessageView;
import com.obtazo.nemo.message.view.AvatarIcon;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.share.SelectSharingChatGroupActivity;
import com.obtazo.nemo.share.Sharable;
import com.obtazo.nemo.share.SharablePhoto;
import com.obtazo.nemo.share.SharableVideo;
import com.obtazo.nemo.status.model.CameraStatus;
import com.obtazo.nemo.status.model.PaintingStatus;
import com.obtazo.nemo.status.model.ReceivedStatus;
import com.obtazo.nemo.status.model.TypingStatus;
import com.obtazo.nemo.status.model.WatchMessageStatus;
import com.obtazo.nemo.status.view.ChatStatusView;
import com.obtazo.nemo.status.view.EnterGroupStatusSender;
import com.obtazo.nemo.status.view.WatchMessageDetector;
import com.obtazo.nemo.sticker.StickerShopActivity;
import com.obtazo.nemo.sticker.custom.ApplyCustomStickerEffectActivity;
import com.obtazo.nemo.sticker.custom.ManageCustomStickerActivity;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.sticker.custom.model.CustomStickerEffect;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.ExternalIntents;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.ListViewUtils;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.SendTextAsyncTask;
import com.obtazo.nemo.util.crop.CropImageActivity;
import com.obtazo.nemo.widget.ChattingHomeIndicatorDrawable;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.nemo.widget.ListViewWithSizeChangedListener;
import com.obtazo.nemo.widget.Wallpaper;
import com.obtazo.nemo.youtube.YoutubeVideo;
import com.obtazo.util.Predicate;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({ "AndroidLambdaMigration", "RedundantCast" })
public class ChattingActivity extends BaseFragmentActivity implements InputMessageWidget.OnSendButtonClickedListener {

	// createIntentForMessage writes these two extra keys and getMessage reads them back. Together
	// they let a caller ask this screen to open a media message, with an optional local file, once
	// the screen starts.
	private static final String MEDIA_MESSAGE_ID = "com.obtazo.nemo.chat.MEDIA_MESSAGE_ID";
	private static final String MEDIA_MESSAGE_FILE = "com.obtazo.nemo.chat.MEDIA_MESSAGE_FILE";
	// createIntentForShop sets this action on its intent. onLoggedInCreate compares the incoming
	// intent's action with it and opens the sticker shop on a match.
	private static final String ACTION_ENTER_STICKER_STHOP = "ACTION_ENTER_STICKER_STHOP";

	// Public extra keys. MSG_UID and MSG_FROM go on the intent to SelectSharingChatGroupActivity
	// when a message is forwarded. CHAT_GROUP_TOPIC names the group this screen shows.
	// shouldPasteToDrawingBoard reads MESSAGE_ID_TO_PAINT once and then removes it.
	public static final String MSG_UID = "MSG_UID";
	public static final String MSG_FROM = "MSG_FROM";
	public static final String CHAT_GROUP_TOPIC = "CHAT_GROUP_TOPIC";
	public static final String MESSAGE_ID_TO_PAINT = "MESSAGE_ID_TO_PAINT";

	// Builds an intent that reopens this screen on the given topic and carries the message id and
	// media file. File is Serializable, so it travels as a serializable extra, and getMessage
	// casts it back. NEW_TASK lets a caller that is not an activity start it, and CLEAR_TOP
	// removes screens stacked above an existing instance.
	public static Intent createIntentForMessage(Context context, String topic, DomainMessage domainMessage, File mediaFile) {
		Intent intent = new CreateIntent(context, topic);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(MEDIA_MESSAGE_ID, domainMessage.getMessageId());
		intent.putExtra(MEDIA_MESSAGE_FILE, mediaFile);
		return intent;
	}

	// Same target and flags as createIntentForMessage, but this intent carries the shop action
	// instead of a message. onLoggedInCreate sees the action and calls enterShop.
	public static Intent createIntentForShop(Context context, String topic) {
		Intent intent = new CreateIntent(context, topic);
		intent.setAction(ACTION_ENTER_STICKER_STHOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	// Overload with no local media file; the file extra that is put on the relaunch intent is then
	// null.
	public static void dispatchMediaMessageIntent(Context context, DomainMessage domainMessage) {
		dispatchMediaMessageIntent(context, domainMessage, null);
	}

	// Opens a message in the way its type needs. When the context is not an Activity, it starts
	// this screen with the message attached, and onLoggedInCreate later calls this method again
	// with the activity itself, which takes the other branch. A message type that matches none of
	// the checks below is ignored.
	public static void dispatchMediaMessageIntent(Context context, DomainMessage domainMessage, File mediaFile) {
		if (!(context instanceof Activity)) {
			context.startActivity(createIntentForMessage(context, domainMessage.getChatGroupTopic(), domainMessage, mediaFile));
		} else {
			if (domainMessage instanceof PictureMessage || domainMessage instanceof PaintMessage) {
				context.startActivity(ImageViewerActivity.createIntent(context, domainMessage));
				// After the viewer opens a picture or painting, a manual WatchMessageStatus for
				// the message is sent to its group.
				NemoManagers.chattingManager.sendChatStatus(domainMessage.getChatGroupTopic(), WatchMessageStatus.byManual(domainMessage.getMessageId()));
			} else if (domainMessage instanceof LikePictureMessage) {
				LikePictureMessage likePictureMessage = (LikePictureMessage) domainMessage;
				// A like on a picture opens the picture it refers to. Nothing happens when that
				// original message is no longer found or is not a PictureMessage.
				DomainMessage realMessage = NemoManagers.chattingManager.findMessage(likePictureMessage.getLikedMessageId());
				if (realMessage != null && realMessage instanceof PictureMessage) {
					context.startActivity(ImageViewerActivity.createIntent(context, realMessage));
					NemoManagers.chattingManager.sendChatStatus(realMessage.getChatGroupTopic(), WatchMessageStatus.byManual(realMessage.getMessageId()));
				}
			} else if (domainMessage instanceof AudioMessage) {
				AudioMessage audioMessage = (AudioMessage) domainMessage;
				// Audio is not played inside the app. The message's local file is resolved and
				// handed to an external player through ExternalIntents.
				File audioFile = audioMessage.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
				ExternalIntents.intentPlayMusic(context, audioFile);
			} else if (domainMessage instanceof VideoMessage) {
				context.startActivity(VideoViewerActivity.createIntent(context, (VideoMessage) domainMessage));
			} else if (domainMessage instanceof YoutubeMessage) {
				// Precondition: this cast requires the Activity passed with a YoutubeMessage to be
				// a ChattingActivity. Any other activity throws ClassCastException here.
				ChattingActivity chattingActivity = (ChattingActivity) context;
				chattingActivity.watchYoutube((YoutubeMessage) domainMessage);
				NemoManagers.chattingManager.sendChatStatus(domainMessage.getChatGroupTopic(), WatchMessageStatus.byManual(domainMessage.getMessageId()));
			} else if (domainMessage instanceof LocationMessage) {
				LocationHelper.intentShowLocation(context, (LocationMessage) domainMessage);
			} else if (domainMessage instanceof AskPictureMessage) {
				// Answering a picture request opens the in-app camera in non-secret mode for the
				// message's group. Its result comes back as PICK_PHOTO to the activity passed in.
				ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(domainMessage.getChatGroupTopic());
				openCamera((Activity) context, chatGroup, false);
			} else if (domainMessage instanceof SecretPictureMessage) {
				OpenSecretImageActivity.CreateIntent createIntent = new OpenSecretImageActivity.CreateIntent(context, (SecretPictureMessage) domainMessage);
				context.startActivity(createIntent);

			} else if (domainMessage instanceof MissedCallMessage) {
				// A missed call redials its sender through the VoIP daemon, but only when the
				// sender is still found among the friends.
				Account account = NemoManagers.friendManager.findFriendByFriendId(domainMessage.getSenderId());
				if (account != null) {
					NemoManagers.voipDaemon.startDialActivity(context,account, "missed_call");
				}
			}
		}
	}

	// Returns the message and file that createIntentForMessage attached. The result is null when
	// the id extra is absent or blank, or when the message is no longer found. The file half may
	// be null even when the message is present.
	private static Pair<DomainMessage, File> getMessage(Intent intent) {
		Pair<DomainMessage, File> result = null;
		if (intent.hasExtra(MEDIA_MESSAGE_ID)) {
			String msgUid = intent.getStringExtra(MEDIA_MESSAGE_ID);
			if (!StringUtils.isBlank(msgUid)) {
				DomainMessage domainMessage = NemoManagers.chattingManager.findMessage(msgUid);
				if (domainMessage != null) {
					File mediaFile = (File) intent.getSerializableExtra(MEDIA_MESSAGE_FILE);
					result = new Pair<>(domainMessage, mediaFile);
				}
			}
		}
		return result;
	}

	// Shared by dispatchMediaMessageIntent and onMediaWidgetAction. The group's title and the
	// secret flag are passed to the camera.
	private static void openCamera(Activity activity, ChatGroup chatGroup, boolean isSecret) {
		// The in-app camera (photo or video); its preview's result comes back as a PICK_PHOTO result.
		Intent intent = CameraActivity.createIntent(activity, chatGroup.getTitle(), isSecret);
		activity.startActivityForResult(intent, ChattingRequestCode.PICK_PHOTO.ordinal());
	}

	// Smallest intent that targets this screen for a topic. createIntentForMessage and
	// createIntentForShop add flags, an action or extras on top of it.
	public static class CreateIntent extends Intent {
		public CreateIntent(Context context, String topic) {
			this.setClass(context, ChattingActivity.class);
			this.putExtra(CHAT_GROUP_TOPIC, topic);
		}
	}

	// Paging limits. The first load shows PAGE_SIZE messages, or enough to cover the unread ones
	// capped at MAX_PAGE_SIZE (see loadMessages). Each loadMore adds PAGE_SIZE older messages.
	private static final int MAX_PAGE_SIZE = 200;
	private static final int PAGE_SIZE = 30;
	// checkSDCardAvailableSize compares against ONE_MEGABYTE, while the warning dialog prints
	// LOWER_BOUND_SD_CARD_SIZE_IN_MB. Both describe the same one-megabyte limit, so keep them in
	// step.
	private static final long ONE_MEGABYTE = 1024 * 1024;
	private static final long LOWER_BOUND_SD_CARD_SIZE_IN_MB = 1;
	// Boolean extra that loadMessages consumes once. It is set after adding a member or viewing
	// group info so that the next load jumps to the newest message. It is then removed so later
	// reloads keep their position.
	private static final String SCROLL_TO_BOTTOM = "SCROLL_TO_BOTTOM";

	// On connect, takes the transfer service's FileTransferInfo and marks messages that are
	// uploading or downloading. The connection can arrive before or after the adapter exists. For
	// that reason updateMessageFileTransferState checks both for null and is also called again
	// after each load.
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			fileTransferInfo = ((FileTransferAndroidService.LocalBinder) binder).getFileTransferInfo();
			updateMessageFileTransferState();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			fileTransferInfo = null;
		}
	};
	// Set as soon as bindService is called, so that doUnbindService unbinds only after a bind and
	// only once.
	private boolean isFileTransferServiceBound;
	private ConnectionStateTextView connectionStateTextView;
	private FileTransferInfo fileTransferInfo;

	private ChattingActivityReceiver broadcastReceiver;

	private ListViewWithSizeChangedListener messagesListView;
	private ChattingAdapter chattingAdapter;
	private TextView mediaMountStateTextView;
	private ImageButton showMediaStateDetailBtn;
	// Id of the voice message now playing. The empty string means none. It is compared with
	// equals, so it must never be null.
	private String playingVoiceMessageId = "";
	private VoiceMessageRecorder voiceRecorder;
	// Stays false until processEventQueue runs at the end of the first loadMessages. While it is
	// false, enqueueIfNotReady holds incoming intents.
	private boolean isReady;
	private ChatGroupMenu chatGroupMenu;
	private ChatStatusView chatStatusView;
	private Handler handler;
	private Wallpaper wallpaper;
	// True while a one-second secret-message tick is pending, so repeated calls to
	// scheduleSecretMessageTimer post only one runnable.
	private boolean secretMessageTimerScheduled;
	private View chattingActivityInput;
	private View mediaWidgetWrapper;
	private View msgLayout;
	private WidgetManager widgetManager;
	// Handed to each ChattingAdapter. The clicked view's tag must hold its DomainMessage; a view
	// without a tag does nothing. A tagged view opens the same action dialog as a long press.
	public View.OnClickListener onMsgSettinBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DomainMessage domainMessage = (DomainMessage) v.getTag();
			if (domainMessage != null) {
				onMessageLongClick(domainMessage);
			}
		}
	};
	private ImageLoader imageLoader;
	private ChatGroup chatGroup;
	private boolean finishedLoading;

	// Long press on a list row. The row's adapter item is cast to DomainMessage, so every item in
	// the adapter must be one.
	private final AdapterView.OnItemLongClickListener onMessageListViewItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return onMessageLongClick((DomainMessage) parent.getItemAtPosition(position));
		}
	};
	// Long-press listener given to the adapter. It returns false for a view with no message tag,
	// so the event is not consumed, and otherwise opens the action dialog.
	private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			DomainMessage domainMessage = (DomainMessage) v.getTag();
			if (domainMessage == null) {
				return false;
			}
			return onMessageLongClick(domainMessage);
		}
	};

	protected boolean hasMicrophoneFeature;
	// Count drawn on the toolbar's home indicator. updateRemainUnreadCount loads it in the
	// background and increaseRemainUnreadCount adds one to it locally.
	private long remainUnreadCount;
	private final ConnectionStateBroadcastReceiver connectionStateBroadcastReceiver = new ConnectionStateBroadcastReceiver();
	// Number of recent messages that loadMessages requests. onPause stores the adapter size here,
	// at least PAGE_SIZE, so that returning to the same group reloads the same amount. Entering a
	// different group recomputes it from the unread count.
	private int messageCountOnScreen = PAGE_SIZE;
	// Set by enterShop and cleared in onLoggedInResume. onStop uses it to clear the wallpaper
	// while the shop is opening on screens wider than 480 pixels.
	private boolean enteringShop;
	private ObjectAnimator youtubeTranslateAnimation;
	private boolean connectionStateBroadcastReceiverRegistered;
	// Intents that arrived before the first load finished. enqueueIfNotReady caps the queue at 10,
	// and processEventQueue drains it in arrival order.
	private final List<Intent> eventQueue = new LinkedList<Intent>();
	protected int currentSelectedItem;
	// Starts true so that onScroll cannot call loadMore before the first loadMessages has filled
	// the list.
	private boolean isLoadingMessages = true;

	// Adds a message only if it belongs to the open group. The list follows the message when we
	// sent it ourselves (likes excluded) or when the view is already near the bottom. Example:
	// with 50 rows and last visible position 48, 50-2=48<=48, so it scrolls; at position 40 it
	// stays put. The status view is told about every message, whichever group it belongs to.
	void addMessage(DomainMessage message) {
		if (message.isSameChatGroup(chatGroup)) {
			chattingAdapter.addMessage(message);
			// follow the conversation when sending our own message or when already near the bottom
			if ((message.isSender(NemoManagers.pref.getUid()) && !(message instanceof LikePictureMessage))
					|| messagesListView.getCount() - 2 <= messagesListView.getLastVisiblePosition()) {
				scrollToLast();
			}
			// Each message added to the open group triggers a background pass that marks the
			// group's messages read.
			markAllMessageAsRead();
		}
		chatStatusView.onAddMessage(message, chatGroup);
	}

	// requestWindowFeature must run before any content view is set, which is why it lives in
	// beforeOnCreate rather than onLoggedInCreate. Orientation is locked to portrait unless the
	// user allowed auto-rotate here.
	@SuppressWarnings("deprecation")
    @Override
	protected void beforeOnCreate() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if (!NemoManagers.pref.isAutoRotateInChattingActivity()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void checkMicAvailable() {
		// The same temporary path serves as the probe's output file and is deleted on both paths,
		// so a leftover from an earlier interrupted probe is also removed.
		final File temp = DeviceExternalStorage.getInstance().getFile("temp" + File.separator + "test_audio");
		if (NemoManagers.pref.isMicAvailable()) {
			hasMicrophoneFeature = true;
			// if the application is closed without delete it.
			FileUtils.deleteQuietly(temp);
		} else {
			// A cached positive result skips the probe. Otherwise, the recorder is prepared once
			// against a temporary file on a background thread, and an IOException or a runtime
			// failure marks the microphone as unavailable. The result is stored in preferences.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = true;
					// MediaRecorder needs its calls in this order: source, output format, encoder,
					// output file, then prepare. prepare is where a missing or busy microphone
					// makes it fail.
					MediaRecorder mr = new MediaRecorder();
					FileOutputStream fos = null;
					try {
						mr.setAudioSource(MediaRecorder.AudioSource.MIC);
						mr.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						mr.setAudioEncoder(MediaRecorder.OutputFormat.DEFAULT);
						fos = new FileOutputStream(temp);
						mr.setOutputFile(fos.getFD());
						mr.prepare();
					} catch (IOException ioe) {
						result = false;
					} catch (RuntimeException re) {
						result = false;
					} finally {
						IOUtils.closeQuietly(fos);
						FileUtils.deleteQuietly(temp);
					}
					// The recorder is released after the finally block on both outcomes; only the
					// probe's result value differs.
					mr.release();
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Runs on the UI thread. The result updates the field that
					// toggleVoiceRecorderWidget checks and is saved in preferences.
					hasMicrophoneFeature = result;
					NemoManagers.pref.setMicAvailable(result);
				}

			}.execute();
		}
	}

	// When the low-storage warning is enabled, measures free external storage off the UI thread
	// and shows the "FULL" warning if less than ONE_MEGABYTE is left. It only shows the warning;
	// hiding it is left to updateMediaMountStateTextView, which runs first.
	private void checkSDCardAvailableSize() {
		if (NemoManagers.pref.isShowSDCardMemoryLowWarning()) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
					// Both factors are ints, so one is cast to long before multiplying. Example:
					// 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, which would
					// overflow an int.
					long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
					return bytesAvailable < ONE_MEGABYTE; //almost full
				}

				@Override
				protected void onPostExecute(Boolean isSDCardAlmostFull) {
					if (isSDCardAlmostFull) {
						// The tag tells the detail button's click listener which dialog to show:
						// "FULL" here, "UNMOUNT" in updateMediaMountStateTextView.
						showMediaStateDetailBtn.setTag("FULL");
						showMediaStateDetailBtn.setVisibility(View.VISIBLE);
						mediaMountStateTextView.setText(R.string.warning_sd_card_almost_full);
						mediaMountStateTextView.setVisibility(View.VISIBLE);
					}
				}
			}.execute();
		}
	}

	// Reloads as if entering a new group: the page size is recomputed from the unread count, and
	// the list scrolls to the end or to the first unread message.
	void clearHistory() {
		loadMessages(false);
	}

	void deleteMessage(DomainMessage message) {
		chattingAdapter.deleteMessage(message);
	}

	// BIND_AUTO_CREATE starts the transfer service if needed. serviceConnection then receives its
	// FileTransferInfo asynchronously.
	private void doBindService() {
		bindService(new Intent(this, FileTransferAndroidService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		isFileTransferServiceBound = true;
	}

	private void doUnbindService() {
		if (isFileTransferServiceBound) {
			unbindService(serviceConnection);
			isFileTransferServiceBound = false;
		}
	}

	// Only a PictureMessage whose local file still exists can be edited. The preview opens in the
	// current secret mode, and its result returns as PICK_PHOTO, so an edited picture is sent by
	// the same path as a newly picked one.
	private void editPhoto(DomainMessage message) {
		if (message instanceof PictureMessage) {
			PictureMessage pictureMessage = (PictureMessage) message;
			File pictureAssetFile = pictureMessage.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
			if(Files.exists(pictureAssetFile)) {
				AnalyticsServices.getInstance().editPhoto();
				Intent intent = ImagePreviewActivity.CreateIntent.fromChatWithDataToEdit(this, widgetManager.isSecret(), Uri.fromFile(pictureAssetFile), chatGroup);
				startActivityForResult(intent, ChattingRequestCode.PICK_PHOTO.ordinal());
			} else {
				Toast.makeText(this, R.string.media_not_download_or_deleted, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Returns true when the intent was queued for processEventQueue. It returns false once the
	// screen is ready, or when 10 intents are already waiting (an 11th early intent is refused);
	// the caller must then handle the intent itself.
	public boolean enqueueIfNotReady(Intent intent) {
		if (!isReady && eventQueue.size() < 10) {
			eventQueue.add(intent);
			return true;
		}
		return false;
	}

	// Marks that the shop is being entered, so onStop can release the wallpaper, then starts the
	// sticker shop.
	private void enterShop() {
		enteringShop = true;
		Intent i = new Intent(this, StickerShopActivity.class);
		startActivity(i);
	}

	// Runs inside loadMessages' background task and in loadMore. An expired secret message is
	// deleted from storage and left out of the result. An opened one that counts down on its own
	// for this user is kept and starts the one-second tick. The tick is posted through the handler
	// created on the UI thread, so calling from the background thread is fine.
	private List<DomainMessage> filterExpiredSecretMessage(List<DomainMessage> allMessages) {
		List<DomainMessage> result = new ArrayList<>();

		for (DomainMessage message : allMessages) {

			if (message instanceof ISecret) {
				ISecret secretMessage = (ISecret) message;

				if (secretMessage.isState(ISecret.State.OPENED)) {
					if (secretMessage.isAutoCountDown(NemoManagers.pref.getUid())) {
						scheduleSecretMessageTimer();

					}
				} else if (secretMessage.isState(ISecret.State.EXPIRED)) {
					NemoManagers.chattingManager.deleteMessage(secretMessage);
					continue;
				}
			}

			result.add(message);
		}

		return result;
	}

	// Reports which input mode is active, checked in this order: voice recorder, any painting
	// widget, then plain text. Painting and text come in secret variants depending on
	// widgetManager.isSecret(). onStop saves the result and setLastAction restores it.
	private ChatGroup.ChatGroupLastActionType getLastAction() {
		if (widgetManager.isVisible(ChattingWidget.Widget.VOICE_RECORDER)) {
			return ChatGroup.ChatGroupLastActionType.VOICE;
		} else if (widgetManager.isVisible(ChattingWidget.Widget.PAINT)
				|| widgetManager.isVisible(ChattingWidget.Widget.PAINT_EMOJI)
				|| widgetManager.isVisible(ChattingWidget.Widget.PAINT_STICKER)
				|| widgetManager.isVisible(ChattingWidget.Widget.PAINT_TEXT)) {
			return widgetManager.isSecret() ? ChatGroup.ChatGroupLastActionType.SECRET_PAINT : ChatGroup.ChatGroupLastActionType.PAINT;
		} else {
			return widgetManager.isSecret() ? ChatGroup.ChatGroupLastActionType.SECRET_TEXT : ChatGroup.ChatGroupLastActionType.TEXT;
		}

	}

	// One temporary file per topic. The same path is passed to chatGroupMenu.modifyChatGroupIcon
	// and read back for upload when UPDATE_CHAT_GROUP_ICON returns.
	private File getTempChatGroupIconFile() {
		return NemoManagers.nemoFileService.getTempFile(chatGroup.getTopic() + "_icon_temp.png");
	}

	public final WidgetManager getWidgetManager() {
		return widgetManager;
	}

	// Tells the emoji widget that a custom sticker thumbnail finished transferring. The intent and
	// event are not used.
	public void handlerCustomStickerThumbnailReadyEvent(Intent intent, ExtraFileTransferEvent event) {
		EmojiWidget emojiWidget = (EmojiWidget) widgetManager.get(ChattingWidget.Widget.EMOJI);
		emojiWidget.updateCustomStickerThumbnailReady();
	}

	// The package code is read under the same key as in handlerStickerTransferEvent. COMPLETE and
	// FAIL update the adapter's rows for that package, and any other event is ignored.
	void handlerStickerPackageTransferEvent(Intent intent, ExtraFileTransferEvent event) {
		String packageCode = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
		switch (event) {
			case COMPLETE:
				chattingAdapter.updateStickerPackageTransferComplete(packageCode);
				break;
			case FAIL:
				chattingAdapter.updateStickerPackageTransferFail(packageCode);
				break;
			default:
				break;
		}
	}

	// Same handling as handlerStickerPackageTransferEvent, but for a single sticker code.
	void handlerStickerTransferEvent(Intent intent, ExtraFileTransferEvent event) {
		String code = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
		switch (event) {
			case COMPLETE:
				chattingAdapter.updateStickerTransferComplete(code);
				break;
			case FAIL:
				chattingAdapter.updateStickerTransferFail(code);
				break;
			default:
				break;
		}
	}

	// Adds one locally and redraws the indicator without querying storage. updateRemainUnreadCount
	// later replaces the value with the stored count.
	void increaseRemainUnreadCount() {
		remainUnreadCount += 1;
		setRemainUnreadCount();
	}

	// Wires the emoji widget: the shop button, sending a stock sticker (which is also saved as a
	// favorite), and creating, managing or sending custom stickers. The category list sets the
	// tabs in the order given, starting with favorites.
	private void initEmojiWidget() {
		View.OnClickListener onEnterShopClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsServices.getInstance().goToStickerShop(IAnalyticsService.EnterShopFrom.emoji_widget);
				// Before leaving for the shop, the shared image cache is cleared.
				imageLoader.clearCache();
				enterShop();
			}
		};

		widgetManager.initEmojiWidget(onEnterShopClicked,
			new WidgetManager.OnStickerSendListener() {
				@Override
				public void onStickerSend(String code) {
					AnalyticsServices.getInstance().chattingSendStickerMessage(code, chatGroup.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.activity);
					NemoManagers.chattingManager.sendStickerMessage(chatGroup, code);
					NemoManagers.pref.saveFavoriteSticker(code);
				}
			},
			Arrays.asList(EmojiUtil.EmojiCategory.FAVORITE, EmojiUtil.EmojiCategory.EMOJI, EmojiUtil.EmojiCategory.CUSTOM_STICKER, EmojiUtil.EmojiCategory.STICKER));

		EmojiWidget emojiWidget = (EmojiWidget) widgetManager.get(ChattingWidget.Widget.EMOJI);

		//noinspection Convert2Lambda
		emojiWidget.setOnManageCustomStickerClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent galleryIntent = new Intent(ChattingActivity.this, ManageCustomStickerActivity.class);
				startActivityForResult(galleryIntent, ChattingRequestCode.MANAGE_CUSTOM_STICKER.ordinal());
			}
		});

		//noinspection Convert2Lambda
		emojiWidget.setOnCustomStickerSendListener(new WidgetManager.OnCustomStickerListener() {
			@Override
			public void onCustomStickerAdd() {
				// The custom sticker quota is checked before the effect editor opens. When over
				// the limit, a toast is shown and nothing is launched.
				boolean allowCreateCustomSticker = NemoManagers.customStickerDaemon.allowCreateCustomSticker();
				if (!allowCreateCustomSticker) {
					NemoUIs.showToast(ChattingActivity.this, R.string.exceed_custom_sticker_allow_count);
					return;
				}
				Intent intent = new Intent(ChattingActivity.this, ApplyCustomStickerEffectActivity.class);
				startActivityForResult(intent, ChattingRequestCode.CREATE_CUSTOM_STICKER.ordinal());
			}

			@Override
			public void onCustomStickerSend(CustomSticker customSticker) {
				AnalyticsServices.getInstance().chattingSendCustomStickerMessage(chatGroup.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.activity);
				NemoManagers.chattingManager.sendCustomStickerMessage(chatGroup, customSticker);
				widgetManager.toggleWidget(ChattingWidget.Widget.EMOJI);
			}
		});
	}

	// The Runnable sends a TypingStatus for the open group. When it runs is up to
	// InputMessageWidget.
	private void initInputMessageWidget() {
		widgetManager.initInputMessageWidget(false, this, null, new Runnable() {
			@Override
			public void run() {
				NemoManagers.chattingManager.sendChatStatus(chatGroup.getTopic(), new TypingStatus());
			}
		});
	}

	// The robot flag is read from the intent's topic because chatGroup is still null here;
	// updateChatGroup sets it later, in onLoggedInStart.
	private void initMediaWidget() {
		widgetManager.initMediaWidget(action -> onMediaWidgetAction(action),
				ChatGroup.isRobot(getIntent().getStringExtra(CHAT_GROUP_TOPIC)));
	}

	// Maps each media bar button to a widget toggle, an in-app activity or an external picker.
	// Actions started for a result come back in onLoggedInActivityResult under the matching
	// ChattingRequestCode.
	final void onMediaWidgetAction(MediaWidget.Action action) {
		switch (action) {
			case PAINT:
				widgetManager.toggleWidget(ChattingWidget.Widget.PAINT);
				break;
			case CAMERA:
				// Opening the camera also sends a CameraStatus to the group.
				openCamera(this, chatGroup, widgetManager.isSecret());
				NemoManagers.chattingManager.sendChatStatus(chatGroup.getTopic(), new CameraStatus());
				break;
			case GALLERY:
				imageLoader.clearCache();
				startActivityForResult(ImagePreviewActivity.CreateIntent.fromChat(this, widgetManager.isSecret(), false, true, chatGroup), ChattingRequestCode.PICK_PHOTO.ordinal());
				break;
			case RECORDING_VIDEO:
				Intent intent = new Intent(ChattingActivity.this, VideoRecordingActivity.class);
				startActivityForResult(intent, ChattingRequestCode.RECORD_VIDEO.ordinal());
				break;
			case VIDEO:
				ExternalIntents.intentPickVideo(ChattingActivity.this, ChattingRequestCode.PICK_VIDEO.ordinal());
				break;
			case VOIP:
				// A one-to-one group dials its first member directly. Larger groups open a chooser
				// over all members.
				if (chatGroup.isOneToOne()) {
					NemoManagers.voipDaemon.startDialActivity(ChattingActivity.this,chatGroup.getMembers().get(0), "media_bar");
				} else {
					NemoManagers.voipDaemon.startChooseReceiverActivity(ChattingActivity.this,chatGroup.getMembers());
				}
				break;
			case YOUTUBE:
				startActivityForResult(YoutubePickerActivity.createIntent(ChattingActivity.this), ChattingRequestCode.PICK_YOUTUBE.ordinal());
				break;
			case VOICE:
				toggleVoiceRecorderWidget();
				break;
			case LOCATION:
				LocationHelper.intentLocationPicker(ChattingActivity.this, ChattingRequestCode.GET_LOCATION.ordinal());
				break;
			default:
				break;
		}
	}

	// Wires the painting widget. The paste button crops a picture into the widget's temp file.
	// Send encodes and sends the drawing as a paint or secret picture. The Runnable reports a
	// PaintingStatus.
	private void initPaintWidget() {
		widgetManager.initPaintWidget(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File tempPaintFile = PaintWidget.getTempPictureFile();
				// Crop is fixed at 640x480 output as PNG into PaintWidget's temp picture file. The
				// result arrives as PASTE_PICTURE_ON_SKETCH and is pasted under the name
				// "cropped_pic".
				Intent intent = CropImageActivity.createStartActivityIntent(ChattingActivity.this, 640, 480, 640, 480, Bitmap.CompressFormat.PNG.toString(), false, tempPaintFile);
				intent.putExtra("ADD_BG_COLOR", true);
				startActivityForResult(intent, ChattingRequestCode.PASTE_PICTURE_ON_SKETCH.ordinal());
			}
		},
			new PaintWidget.OnSendBtnClicked() {
				@Override
				public void onSendBtnClicked(final Bitmap bitmap, final Bitmap.CompressFormat compressFormat, final int paintTextNum, final int paintStickerNum) {
					SendTextAsyncTask<Void, Void, Boolean> sendPaintMessageTask = new SendTextAsyncTask<Void, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							// The progress dialog shown here uses the same id that onPostExecute
							// removes. The same id pairing is used by every send task in this
							// class.
							showDialog(4);
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							boolean sendSuccess;
							// Secret mode sends the bitmap as secret pictures, with analytics
							// recording counts of text and stickers on the painting. Otherwise it
							// goes out as a paint message.
							if (widgetManager.isSecret()) {
								PictureParameters pictureParameters = new PictureParameters();
								pictureParameters.put(PictureParameters.Key.with_text, false);
								pictureParameters.put(PictureParameters.Key.with_paint, true);
								pictureParameters.put(PictureParameters.Key.num_paint_text, paintTextNum);
								pictureParameters.put(PictureParameters.Key.num_paint_sticker, paintStickerNum);
								AnalyticsServices.getInstance().chattingSendSecretPictureMessage(
										IAnalyticsService.ShareSecretPictureFrom.paint, Arrays.asList(chatGroup), IAnalyticsService.ShareMediaVia.chat, pictureParameters,
										1);
								sendSuccess = NemoManagers.chattingManager.sendPaintAsSecretPictureMessages(ChattingActivity.this, chatGroup, bitmap, compressFormat);
							} else {
								AnalyticsServices.getInstance().chattingSendPaintMessage(chatGroup.getMembers().size(), paintTextNum, paintStickerNum);
								sendSuccess = NemoManagers.chattingManager.sendPaintMessages(Arrays.asList(chatGroup), bitmap, compressFormat);
							}
							return sendSuccess;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							removeDialog(4);
							// The canvas is cleared only after a successful send. The widget is
							// toggled in both cases, and a failure also shows a toast.
							if (result) {
								((PaintWidget) widgetManager.get(ChattingWidget.Widget.PAINT)).clear();
							} else {
								Toast.makeText(ChattingActivity.this, getText(R.string.share_media_fail), Toast.LENGTH_SHORT).show();
							}
							widgetManager.toggleWidget(ChattingWidget.Widget.PAINT);
						}

					};
					sendPaintMessageTask.execute();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					// chatGroup is null until updateChatGroup first runs, so no status is sent
					// before then.
					if(chatGroup != null)
						NemoManagers.chattingManager.sendChatStatus(chatGroup.getTopic(), new PaintingStatus());
				}
			});
	}

	// Sends a recorded voice file with its duration to the open group in the background. The file
	// is deleted once the task ends, whether or not sending succeeded.
	private void initVoiceRecordWindow() {
		widgetManager.initVoiceRecordWindow(new VoiceRecorderWidget.OnSendBtnClicked() {
			@Override
			public void onSendBtnClicked(final File voiceFile, final long duration) {
				SendTextAsyncTask<Void, Void, Boolean> sendTextMessageTask = new SendTextAsyncTask<Void, Void, Boolean>() {

					@Override
					protected void onPreExecute() {
						showDialog(4);
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						AnalyticsServices.getInstance().chattingSendVoiceMessage(chatGroup.getMembers().size());
						return NemoManagers.chattingManager.sendVoiceMessages(Arrays.asList(chatGroup), voiceFile,
								duration);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						removeDialog(4);
						voiceFile.delete();
					}
				};

				sendTextMessageTask.execute();
			}
		});
	}

	// Creates the YouTube widget at most once. watchYoutube calls this again before every play,
	// and the null check makes that harmless.
	private void initYoutubeWidget() {
		if (widgetManager.get(ChattingWidget.Widget.YOUTUBE) == null) {
			widgetManager.initYoutubeWidget(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					widgetManager.toggleWidget(ChattingWidget.Widget.YOUTUBE);
				}
			});
		}
	}

	// Null-safe topic match, used by updateChatGroup to decide whether this is a re-entry into the
	// same group.
	private boolean isCurrentChatGroup(String chatGroupTopic) {
		return chatGroup != null && chatGroup.getTopic().equals(chatGroupTopic);
	}

	boolean isMember(String uid) {
		if (chatGroup == null) {
			return false;
		}
		return chatGroup.containsMember(uid);
	}

	// StringUtils.equals treats two nulls as equal and one null as different, so a null topic
	// never matches a loaded group.
	boolean isSameChatGroup(String topic) {
		if (chatGroup == null) {
			return false;
		}
		return StringUtils.equals(topic, chatGroup.getTopic());
	}

	// Accepts any content. sendWithText and sendWithSecretText drop empty text on their own.
	@Override
	public boolean isValid(String content, EditText chatInput) {
		return true;
	}

	// False while the YouTube widget has not been created yet.
	private boolean isYoutubeFullScreen() {
		YoutubeWidget youtubeWidget = ((YoutubeWidget) widgetManager.get(ChattingWidget.Widget.YOUTUBE));
		if (youtubeWidget == null) {
			return false;
		} else {
			return youtubeWidget.isPressedFullScreen();
		}
	}

	// Fetches pageSize messages starting after startFromMessageCount of them, then drops expired
	// secret ones. loadMore passes the adapter's count as the offset, so each call returns the
	// next older page.
	private List<DomainMessage> listMessages(String chatGroupTopic, int pageSize, int startFromMessageCount) {
		List<DomainMessage> allMessages = NemoManagers.chattingManager.listMessagesByChatGroup(chatGroupTopic, pageSize, startFromMessageCount);
		List<DomainMessage> filteredMessages = filterExpiredSecretMessage(allMessages);
		return filteredMessages;
	}

	/**
	 * @param enteringSameGroup true if the current group open the same group (switch back from other activity), false otherwise
	 */
	private void loadMessages(final boolean enteringSameGroup) {
        // In the background, picks how many messages to load. Entering a new group sizes the page
        // from the unread count: 0 unread gives 30; 12 gives max(30,12)+10=40; 80 gives 90; 500 is
        // capped at 200 and gives 210, and is also flagged as having more unread than loaded.
        // Re-entering the same group reuses messageCountOnScreen and reports 0 unread.
        @SuppressWarnings("ALL") AsyncTask<Void, Void,Pair<List<DomainMessage>,Boolean>> asyncTask = new AsyncTask<Void, Void, Pair<List<DomainMessage>,Boolean>>() {
			@Override
			protected Pair<List<DomainMessage>,Boolean> doInBackground(Void... params) {
				int unreadCount = 0;
				if (!enteringSameGroup) {
					unreadCount = chatGroup.getUnreadCount();
					messageCountOnScreen = (unreadCount > 0) ? Math.max(PAGE_SIZE, Math.min(unreadCount, MAX_PAGE_SIZE)) + 10 : PAGE_SIZE;
				}
				List<DomainMessage> messages = listMessages(chatGroup.getTopic(), messageCountOnScreen, 0);
				return new Pair<>(messages, unreadCount > MAX_PAGE_SIZE);
			}

			// Position of the first message not marked read, or -1 when all are read. loadMessages
			// places the unread divider and scroll position from it.
			private int indexOfFirstUnread(List<DomainMessage> messages) {
				for (int index = 0; index < messages.size(); index++) {
					DomainMessage message = messages.get(index);
					if (!message.isReadMark()) {
						return index;
					}
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Pair<List<DomainMessage>,Boolean> resultPair) {
				List<DomainMessage> messages = resultPair.first;
				boolean hasMoreMessage = resultPair.second;				
				int unreadIndex = indexOfFirstUnread(messages);
				// No divider is drawn when nothing is unread, or when unread messages reach past
				// the loaded page, because the first unread message is then not in the list.
				if (unreadIndex == -1 || hasMoreMessage) {
					chattingAdapter.clearUnreadMessageStartIndex();
				} else {
					chattingAdapter.setUnreadMessageStartIndex(unreadIndex);
				}
				chattingAdapter.reset(messages, chatGroup.isOneToOne());
				// A pending SCROLL_TO_BOTTOM wins and is consumed. Otherwise robot groups keep the
				// default position, a new group with no visible unread start goes to the end, a
				// re-entered group with none keeps its place, and a divider scrolls to the first
				// unread message.
				if (getIntent().getBooleanExtra(SCROLL_TO_BOTTOM, false)) {
					getIntent().removeExtra(SCROLL_TO_BOTTOM);
					scrollToLast();
				} else if (!chatGroup.isRobot()) {
					if (unreadIndex == -1 || hasMoreMessage) {
						if (!enteringSameGroup) {
							scrollToLast();
						}
					} else {
						scrollToUnreadIndex();
					}
				}
				// Marking read happens after the divider index was taken from the read flags, so
				// the divider still shows what was unread on entry.
				markAllMessageAsRead();
				((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).setTopic(chatGroup.getTopic());
				updateIsFinishedLoading();
				refreshFriendsInfo();
				updateMessageFileTransferState();
				updateRemainUnreadCount();
				isLoadingMessages = false;
				// processEventQueue runs last, so queued intents act on the freshly loaded list
				// and the finished-loading state.
				processEventQueue();
			}
		};

		asyncTask.execute();
	}

	// Loads one older page synchronously on the UI thread and puts it at the front. The unread
	// index moves by the page size so the divider stays on the same message (index 5 becomes 35
	// after 30 are added). Selection keeps the previous top row in view: with 30 added it selects
	// 30, or 29 once everything is loaded.
	private void loadMore() {
		isLoadingMessages = true;
		List<DomainMessage> messages = new ArrayList<>();
		messages = listMessages(chatGroup.getTopic(), PAGE_SIZE, chattingAdapter.getCount());

		chattingAdapter.addAll(0, messages, chatGroup.isOneToOne());
		chattingAdapter.offsetUnreadMessageStartIndex(messages.size());
		updateMessageFileTransferState();
		updateIsFinishedLoading();
		messagesListView.setSelection(finishedLoading ? Math.max(0, messages.size() - 1) : messages.size());
		// Fast scroll stays off for a freshly opened group (updateChatGroup) and is turned on
		// after the first extra page.
		messagesListView.setFastScrollEnabled(true);
		messagesListView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// Rows that are AbstractMessageView get onRecycle when the list moves them to its
				// scrap heap. The listener is set again on every loadMore.
				if (view instanceof AbstractMessageView) {
					((AbstractMessageView) view).onRecycle();
				}
			}
		});
		isLoadingMessages = false;
	}

	// The read-marking query runs off the UI thread and captures chatGroup at the time it runs.
	private void markAllMessageAsRead() {
        @SuppressWarnings("ALL") AsyncTask<Void, Void,Void> asyncTask = new AsyncTask<Void, Void, Void>(
				) {
			@Override
			protected Void doInBackground(Void... params) {
				NemoManagers.chattingManager.markMessagesAsReaded(chatGroup);
				return null;
			}
		};
		asyncTask.execute();
	}

	// Deleting and re-adding places the message at the end of the adapter, and the list then jumps
	// to the bottom. Messages from other groups are ignored.
	void moveMessage(DomainMessage message) {
		if (message.isSameChatGroup(chatGroup)) {
			chattingAdapter.deleteMessage(message);
			chattingAdapter.addMessage(message);
			messagesListView.setSelection(messagesListView.getCount());
		}
	}

	void notifyDataSetChanged() {
		chattingAdapter.notifyDataSetChanged();
	}

	// Back first leaves full-screen YouTube, then closes whichever widget is open. Only when
	// neither applies does it go back to the chat list.
	@Override
	public void onBackPressed() {
		if (isYoutubeFullScreen()) {
			((YoutubeWidget) widgetManager.get(ChattingWidget.Widget.YOUTUBE)).turnOffFullScreen();
		} else {
			if (!widgetManager.toggleAnyVisibleWidget()) {
				finishAndBackToChatList();
			}
		}
	}

	// With auto-rotate off, the screen is forced back to portrait unless YouTube is full screen.
	// Otherwise the wallpaper matrix is reset and the input is limited to 1 line in landscape or 5
	// in portrait.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!NemoManagers.pref.isAutoRotateInChattingActivity() && !isYoutubeFullScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			wallpaper.resetMatrix();
			((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).setMaxLines(NemoUIs.isLandscapeMode(ChattingActivity.this) ? 1 : 5);
		}
	}

	// Stops watch detection, tears down the status view, unregisters the connection receiver,
	// terminates the recorder and unbinds the transfer service, all before the base class finishes
	// destroying the activity.
	@Override
	protected void onDestroy() {
		WatchMessageDetector.getInstance().cancelDetect();
		if (chatStatusView != null) {
			chatStatusView.destroy();
		}
		unregistReceiver();
		if (voiceRecorder != null) {
			voiceRecorder.terminate();
			voiceRecorder = null;
		}
		doUnbindService();
		super.onDestroy();
	}

	// Secret mode is read when the task is created, so switching modes while pictures upload does
	// not change them. One analytics event covers the whole batch, and then each picture is sent
	// to the single open group in the background.
	private void sendPictureMessage(final List<PictureInfo> pictureInfos) {
		final boolean secret = widgetManager.isSecret();
		AsyncTask<Void, Void, Void> sendPictureTask = new SendTextAsyncTask<Void, Void, Void>() {

			@SuppressWarnings("unused")
            @Override
			protected Void doInBackground(Void... params) {
				List<ChatGroup> chatGroups = Collections.singletonList(chatGroup);
				if (secret) {
					AnalyticsServices.getInstance().chattingSendSecretPictureMessage(IAnalyticsService.ShareSecretPictureFrom.gallery, chatGroups, IAnalyticsService.ShareMediaVia.chat,
							new PictureParameters(), pictureInfos.size());
				} else {
					AnalyticsServices.getInstance().chattingSendPictureMessage(chatGroups, IAnalyticsService.ShareMediaVia.chat, pictureInfos.size(), new PictureParameters());
				}
				for (PictureInfo pictureInfo : pictureInfos) {
					if (secret) {
						pictureInfo.sendSecretMessages(chatGroups, ChattingActivity.this);
					} else {
						pictureInfo.sendMessages(chatGroups, ChattingActivity.this);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				NemoUIs.showToast(ChattingActivity.this, R.string.share_media_success);
			}
		};
		sendPictureTask.execute();
	}

	@SuppressWarnings("RedundantCast")
	@Override
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes are ChattingRequestCode ordinals. A result for any other code would throw
		// ArrayIndexOutOfBoundsException here, so every startActivityForResult in this class must
		// use an ordinal.
		ChattingRequestCode chattingRequestCode = ChattingRequestCode.values()[requestCode];
		// Refreshing custom stickers happens even when the manager was cancelled, because the user
		// may have changed stickers before backing out.
		if (chattingRequestCode == ChattingRequestCode.MANAGE_CUSTOM_STICKER) {
			((EmojiWidget) widgetManager.get(ChattingWidget.Widget.EMOJI)).refreshCustomStickers();
		}
		if (resultCode != RESULT_CANCELED) {
			// The group is reloaded by topic because the launched screen may have changed or
			// removed it. If it no longer exists, this screen closes.
			ChatGroup reloadedChatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroup.getTopic());
			if (reloadedChatGroup == null) {
				finish();
			} else {
				chatGroup = reloadedChatGroup;

				if (chattingRequestCode == ChattingRequestCode.ADD_MEMBER) {
					setIntent(getIntent().putExtra(SCROLL_TO_BOTTOM, true));
				} else if (chattingRequestCode == ChattingRequestCode.UPDATE_YOUTUBE) {
					chattingAdapter.notifyDataSetChanged();
				} else if (chattingRequestCode == ChattingRequestCode.SHOW_GROUP_INFO) {
					setIntent(getIntent().putExtra(SCROLL_TO_BOTTOM, true));
				} else if (chattingRequestCode == ChattingRequestCode.UPDATE_CHAT_GROUP_ICON) {
					// Uploads the icon file written to getTempChatGroupIconFile, with a progress
					// dialog. A toast is shown only on failure.
					SendTextAsyncTask<Void, Void, Boolean> chatGroupIconUploadTask = new SendTextAsyncTask<Void, Void, Boolean>() {

						@Override
						protected void onPreExecute() {
							showDialog(4);
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							return NemoManagers.chattingManager.modifyChatGroupIcon(chatGroup, getTempChatGroupIconFile());
						}

						@Override
						protected void onPostExecute(Boolean result) {
							removeDialog(4);
							if (!result) {
								Toast.makeText(ChattingActivity.this, R.string.process_pic_failed, Toast.LENGTH_SHORT).show();
							}
						}
					};
					chatGroupIconUploadTask.execute();
				} else if (chattingRequestCode == ChattingRequestCode.PICK_PHOTO || chattingRequestCode == ChattingRequestCode.RECORD_VIDEO || chattingRequestCode == ChattingRequestCode.PICK_YOUTUBE || chattingRequestCode == ChattingRequestCode.GET_LOCATION || chattingRequestCode == ChattingRequestCode.GET_LOCATION_FROM_ASK) {

					// A multi-picture result from the gallery is sent as a batch. Otherwise the
					// intent is tried as photo, video, YouTube video, then location, and the first
					// factory that returns non-null is shared. An intent that none of them
					// recognizes is ignored.
					List<PictureInfo> pictureInfos = GalleryActivity.getPictureInfos(intent);
					if (pictureInfos != null) {
						sendPictureMessage(pictureInfos);
					} else {
						Sharable sharable;
						sharable = SharablePhoto.fromIntent(intent);
						if (sharable == null) {
							sharable = SharableVideo.fromIntent(intent);
						}
						if (sharable == null) {
							sharable = YoutubeVideo.fromIntent(intent);
						}
						if (sharable == null) {
							sharable = SharableLocation.fromIntent(intent);
						}
						final Sharable finalSharable = sharable;
						if (sharable != null) {
							SendTextAsyncTask<Void, Void, Boolean> shareTask = new SendTextAsyncTask<Void, Void, Boolean>() {
								@Override
								protected void onPreExecute() {
									showDialog(4);
								}

								@Override
								protected Boolean doInBackground(Void... params) {
									return finalSharable.share(ChattingActivity.this, Arrays.asList(chatGroup));
								}

								@Override
								protected void onPostExecute(Boolean result) {
									removeDialog(4);
									if (!result) {
										Toast.makeText(ChattingActivity.this, R.string.process_pic_failed, Toast.LENGTH_SHORT).show();
									}
								}

							};
							shareTask.execute();
						}

					}
				} else if (chattingRequestCode == ChattingRequestCode.PICK_VIDEO) {
					// The picked video's URI is resolved to a local file in the background. A URI
					// that cannot be resolved counts as a failure and shows the video-failed
					// toast.
					if (intent.getData() != null) {
						SendTextAsyncTask<Void, Void, Boolean> shareTask = new SendTextAsyncTask<Void, Void, Boolean>() {
							@Override
							protected void onPreExecute() {
								showDialog(4);
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								AnalyticsServices.getInstance().chattingSendVideoMessage(Arrays.asList(chatGroup),
										IAnalyticsService.ShareMediaVia.chat, 1);
								MediaInfo videoInfo = Medias.findMediaFilePath(ChattingActivity.this, intent.getData());
								if (videoInfo == null) {
									return false;
								}
								return NemoManagers.chattingManager.sendVideoMessage(chatGroup, (VideoInfo) videoInfo);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								removeDialog(4);
								if (!result) {
									Toast.makeText(ChattingActivity.this, R.string.process_video_failed, Toast.LENGTH_SHORT).show();
								}
							}
						};
						shareTask.execute();
					}
				} else if (chattingRequestCode == ChattingRequestCode.INTENT_SHARE) {
					// After the external share chooser returns, the temporary painting file made
					// for sharing is deleted.
					NemoManagers.chattingManager.deleteTempPaint();
				} else if (chattingRequestCode == ChattingRequestCode.PASTE_PICTURE_ON_SKETCH) {
					// The painting widget is opened before pasting so the cropped picture lands on
					// a visible canvas.
					widgetManager.openIfNotVisible(ChattingWidget.Widget.PAINT);
					((PaintWidget) widgetManager.get(ChattingWidget.Widget.PAINT)).pastePicture("cropped_pic");
				} else if (chattingRequestCode == ChattingRequestCode.CHANGE_WALLPAPER) {
					updateWallPaper(chatGroup);
				} else if (chattingRequestCode == ChattingRequestCode.CREATE_CUSTOM_STICKER) {
					// The effect editor returns the sticker file, the animation frames and the
					// chosen effect in its extras. They are uploaded in an RpcAsyncTask, which
					// dismisses the dialog in postExecute and refreshes the emoji widget only on
					// success.
					Bundle bundle = intent.getExtras();
					final File file = ApplyCustomStickerEffectActivity.ResultIntent.getCustomStickerFile(bundle);
					final ArrayList<File> animatedFiles = ApplyCustomStickerEffectActivity.ResultIntent.getAnimatedCustomStickerFile(bundle);
					final CustomStickerEffect selectedEffect = ApplyCustomStickerEffectActivity.ResultIntent.getSelectedCustomStickerEffect(bundle);
					RpcAsyncTask<Void, Void,Void> createTask = new RpcAsyncTask<Void, Void, Void>(this, true) {
						@Override
						protected Void doInBackground(Void... params) throws AsyncException, DomainException {
							NemoManagers.customStickerDaemon.create(file, animatedFiles, selectedEffect);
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
							AnalyticsServices.getInstance().addCustomSticker(IAnalyticsService.AddCustomStickerBy.self);
							((EmojiWidget) widgetManager.get(ChattingWidget.Widget.EMOJI)).refreshCustomStickers();
						}
					};
					createTask.execute();
				}
			}
		}
	}

	@Override
	protected ActionBarStyle getActionBarStyle() {
		return ActionBarStyle.NO;
	}

	// Builds everything that lives as long as the activity: views, toolbar, widget manager, list
	// listeners, service binding, connection receiver and all widgets. Group-specific state waits
	// for onLoggedInStart.
	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		broadcastReceiver = new ChattingActivityReceiver(ChattingActivity.this);
		setContentView(R.layout.activity_chatting);

		final View activityRootView = findViewById(R.id.activityRoot);
		// When the root view is more than 200 dp shorter than its root view (600 px at density 3),
		// the media bar is closed. Otherwise it opens in portrait and stays closed in landscape.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > NemoUIs.toPixel(ChattingActivity.this, 200)) {
					widgetManager.closeMediaFromLayout();
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					widgetManager.openMediaFromLayout();
				} else {
					widgetManager.closeMediaFromLayout();
				}
			}
		});

		imageLoader = ImageLoader.createImageLoader(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(ChattingHomeIndicatorDrawable.createIndicator(this, 0));

		chattingActivityInput = findViewById(R.id.chattingActivityInput);
		mediaWidgetWrapper = findViewById(R.id.mediaWidgetWrapper);
		msgLayout = findViewById(R.id.msgLayout);

		// The widget manager looks up its widgets from the window's decor view, and the listener
		// below adjusts the toolbar, orientation and margins as widgets open and close.
		widgetManager = new WidgetManager(getWindow().getDecorView(), imageLoader);
		widgetManager.setOnWidgetOpenCloseListener(new WidgetManager.OnWidgetOpenCloseListener() {
			@Override
			public void onWidgetClose(ChattingWidget.Widget widget) {
				// Closing a painting or voice widget unlocks orientation again. Closing YouTube
				// redraws rows, shows the toolbar and slides the player away. Closing emoji shows
				// the toolbar. Closing the media bar removes the list's bottom margin.
				switch (widget) {
					case PAINT_TEXT:
					case PAINT_EMOJI:
					case PAINT_STICKER:
					case PAINT:
					case VOICE_RECORDER:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						break;
					case YOUTUBE:
						chattingAdapter.notifyDataSetChanged();
						getSupportActionBar().show();
						youtubeHideAnimation();
						break;
					case EMOJI:
						getSupportActionBar().show();
						break;
                    case MEDIA:
                        setMsgLayoutBottomMargin(0);
                        break;
                    default:
                        break;
                }
			}

			@Override
			public void onWidgetOpen(ChattingWidget.Widget widget) {
				// Painting and voice recording lock portrait while open. Emoji and YouTube hide
				// the toolbar, and YouTube also slides the player in. The media bar adds a 48 dp
				// bottom margin to the message list.
				switch (widget) {
					case PAINT_TEXT:
					case PAINT_EMOJI:
					case PAINT_STICKER:
					case PAINT:
					case VOICE_RECORDER:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					case EMOJI:
						getSupportActionBar().hide();
						break;
					case YOUTUBE:
						getSupportActionBar().hide();
						youtubeShowAnimation();
						break;
                    case MEDIA:
                        setMsgLayoutBottomMargin(48);
                        break;
                    default:
                        break;
                }
			}

		});

		// A message attached by createIntentForMessage is opened through the Activity branch of
		// dispatchMediaMessageIntent. Otherwise the shop action opens the shop.
		Pair<DomainMessage, File> pair = getMessage(getIntent());
		if (pair != null) {
			dispatchMediaMessageIntent(this, pair.first, pair.second);
		} else if (StringUtils.equals(getIntent().getAction(), ACTION_ENTER_STICKER_STHOP)) {
			enterShop();
		}

		// Clears the window's background drawable.
		getWindow().setBackgroundDrawable(null);

		// Created on the UI thread, so runnables posted from background tasks (secret ticks,
		// showToast) run on the UI thread.
		handler = new Handler();
		connectionStateTextView = (ConnectionStateTextView) findViewById(R.id.connectionStateTextView);

		mediaMountStateTextView = (TextView) findViewById(R.id.mediaStateTextView);
		showMediaStateDetailBtn = (ImageButton) findViewById(R.id.showMediaStateDetailBtn);

		wallpaper = (Wallpaper) findViewById(R.id.chattingWallpaper);
		chatStatusView = (ChatStatusView) findViewById(R.id.chatStatusView);

		// Hardware acceleration is reported to the status view as available from API 14 on.
		boolean hardwareAccelerated = Build.VERSION.SDK_INT < 14 ? false : true;
		chatStatusView.init(imageLoader, hardwareAccelerated);

		//noinspection Convert2Lambda
		showMediaStateDetailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag set by updateMediaMountStateTextView or checkSDCardAvailableSize decides
				// the dialog. "FULL" also offers to hide the warning for good by turning off the
				// preference.
				if (StringUtils.equals((String) v.getTag(), "UNMOUNT")) {
					CustomAlertDialogBuilder.create(ChattingActivity.this)
							.setMessage(R.string.warning_external_media_unmount_details)
							.setPositiveButton(R.string.ok, null).show();
				} else if (StringUtils.equals((String) v.getTag(), "FULL")) {
					CustomAlertDialogBuilder.create(ChattingActivity.this)
							.setMessage(String.format(getString(R.string.warning_sd_card_almost_full_details), LOWER_BOUND_SD_CARD_SIZE_IN_MB))
							.setPositiveButton(R.string.ok, null)
							.setNegativeButton(R.string.never_show_up, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showMediaStateDetailBtn.setVisibility(View.GONE);
									mediaMountStateTextView.setVisibility(View.GONE);
									NemoManagers.pref.setShowSDCardMemoryLowWarning(false);
								}
							})
							.show();
				}
			}
		});

		// The check is asynchronous. hasMicrophoneFeature stays false until it finishes, unless
		// the preference already says the microphone works.
		checkMicAvailable();

		voiceRecorder = new VoiceMessageRecorder();
		chatGroupMenu = new ChatGroupMenu(ChattingActivity.this);
		messagesListView = (ListViewWithSizeChangedListener) findViewById(R.id.messagesListView);

		//noinspection Convert2Lambda
		messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long lparams) {
				final DomainMessage message = (DomainMessage) adapterView.getItemAtPosition(position);
				if (message instanceof CustomStickerMessage && !message.isSender(NemoManagers.pref.getUid())) {
					AlertDialog dialog = CustomAlertDialogBuilder.create(ChattingActivity.this)
							.setItems(new CharSequence[]{
										getString(R.string.save_custom_sticker)
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int position) {
											saveCustomSticker(message);
										}
									}).create();
					dialog.show();
				}
			}
		});
		messagesListView.setOnItemLongClickListener(onMessageListViewItemLongClick);
		messagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// When the top row is visible and a full first page exists, one older page is
				// loaded. isLoadingMessages and finishedLoading stop repeated or pointless loads
				// while the list keeps scrolling.
				if (view.getFirstVisiblePosition() == 0 && !isLoadingMessages && !finishedLoading && totalItemCount >= PAGE_SIZE) {
					loadMore();
				}
				currentSelectedItem = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Watch detection runs only while the list is idle and is cancelled as soon as
				// scrolling starts.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					WatchMessageDetector.getInstance().startDetect(view, chatGroup);
				} else {
					WatchMessageDetector.getInstance().cancelDetect();
				}
			}
		});

		doBindService();

		IntentFilter i = new IntentFilter();
		i.addAction("com.obtazo.nemo.android.service.CONNECTION_EVENT");
		registReceiver(i);

		// Each widget is initialized once here. initYoutubeWidget may run again later from
		// watchYoutube but does nothing the second time.
		initEmojiWidget();
		initVoiceRecordWindow();
		initPaintWidget();
		initInputMessageWidget();
		initMediaWidget();
		initYoutubeWidget();

		updateMediaMountStateTextView();
	}

	// Robot and broadcast-channel groups get the reduced menu, and groups removed by their owner
	// get their own menu. chatGroup can still be null on the first call, which falls through to
	// the full menu.
	@Override
	public boolean onLoggedInCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (chatGroup != null && (chatGroup.isRobot() || chatGroup.isBroadcastChannel())) {
			inflater.inflate(R.menu.activity_chatting_robot, menu);
		} else if (chatGroup != null && chatGroup.isRemovedByOwner()) {
			inflater.inflate(R.menu.activity_chatting_removed_by_owner, menu);
		} else {
			inflater.inflate(R.menu.activity_chatting, menu);
		}
		return true;
	}

	// Builds the action list for one message from its type, whether we sent it and whether the
	// group is a broadcast channel. DELETE is offered for every message. It returns true, so the
	// long press is consumed.
	public boolean onMessageLongClick(final DomainMessage message) {
		final String friendName = NemoManagers.friendManager.getNickname(ChattingActivity.this, message.getSenderId());

		Set<LongPressAction> items = new HashSet<>();
		items.add(LongPressAction.DELETE);
		if (message.isCopyable() && !chatGroup.isBroadcastChannel()) {
			items.add(LongPressAction.FORWARD);
		}
		if (!message.isSender(NemoManagers.pref.getUid()) && !chatGroup.isBroadcastChannel()) {
			items.add(LongPressAction.REPLY);
		}
		if (message.isPastableToBoard()) {
			if (message instanceof PictureMessage) {
				items.add(LongPressAction.EDIT);
			} else {
				items.add(LongPressAction.PASTE);
			}
		}
		if (message instanceof StickerMessage) {
			items.add(LongPressAction.STICKER_SHOP);
		}
		if (message instanceof PaintMessage) {
			items.add(LongPressAction.SHARE);
			items.add(LongPressAction.SAVE);
		}
		if (message instanceof CustomStickerMessage && !message.isSender(NemoManagers.pref.getUid())) {
			items.add(LongPressAction.SAVE_CUSTOM_STICKER);
		}
		if (message instanceof TextMessage) {
			items.add(LongPressAction.COPY);
		}
		if (message instanceof LocationMessage) {
			items.add(LongPressAction.COPY);
		}
		if (message instanceof PubChannelMessage) {
			items.add(LongPressAction.COPY);
		}

		// Labels follow the declaration order of LongPressAction, not the insertion order of the
		// set, so the same actions always show in the same order. Because a set is used, types
		// that add COPY more than once still show it once.
		final List<LongPressAction> actions = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		//items should be added in specific order
		for (LongPressAction action : LongPressAction.values()) {
			if (items.contains(action)) {
				labels.add(action.getLabel(ChattingActivity.this, friendName));
				actions.add(action);
			}
		}
		AlertDialog dialog = CustomAlertDialogBuilder.create(ChattingActivity.this)
				.setItems(labels.toArray(new String[labels.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int position) {
								// The dialog position indexes the ordered actions list built
								// above, so labels and actions stay paired.
								switch (actions.get(position)) {
									case FORWARD:
										// Forwarding a media message requires all of its local
										// files to exist. Otherwise a toast is shown and the share
										// screen does not open.
										if(message instanceof IMediaMessage && !NemoManagers.nemoFileService.isAllLocalKeyPathFileExist(((IMediaMessage) message).getAllLocalKeyPaths())) {
											Toast.makeText(ChattingActivity.this, R.string.media_not_download_or_deleted, Toast.LENGTH_SHORT).show();
										} else {
											Intent intent = new Intent(ChattingActivity.this, SelectSharingChatGroupActivity.class);
											intent.putExtra(MSG_UID, message.getMessageId());
											intent.putExtra(MSG_FROM, "message_long_click");
											startActivity(intent);
										}
										break;
									case DELETE:
										NemoManagers.chattingManager.deleteMessage(message);
										Toast.makeText(ChattingActivity.this, getText(R.string.message_deleted), Toast.LENGTH_SHORT).show();
										break;
									case STICKER_SHOP:
										if(message instanceof StickerMessage) {
											String stickerCode = ((StickerMessage) message).getCode();
											AnalyticsServices.getInstance().goToStickerShop(IAnalyticsService.EnterShopFrom.chat_sticker);
											startActivity(StickerShopActivity.createIntentForStickerCode(ChattingActivity.this, stickerCode));
										}
										break;
									case REPLY:
										((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).reply(friendName);
										break;
									case PASTE:
										pasteToDrawingBoard(message, "message_long_click");
										break;
									case EDIT:
										editPhoto(message);
										break;
									case SAVE_CUSTOM_STICKER:
										saveCustomSticker(message);
										break;
									case SAVE:
										// Saving a painting runs in the background and reports
										// success or failure with a toast.
										AsyncTask<Void, Void, Boolean> savePaintTitle = new AsyncTask<Void, Void, Boolean>() {

											@Override
											protected Boolean doInBackground(Void... params) {
												return NemoManagers.chattingManager.savePaint(ChattingActivity.this, (PaintMessage) message);
											}

											@Override
											protected void onPostExecute(Boolean result) {
												if (result) {
													Toast.makeText(ChattingActivity.this, R.string.save_paint_success, Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(ChattingActivity.this, R.string.save_paint_fail, Toast.LENGTH_SHORT).show();
												}
											}
										};
										savePaintTitle.execute();
										break;
									// Copies the text, the location's address, or the channel
									// post's trimmed text (null becomes empty).
									case COPY:
										// noinspection deprecation
										ClipboardManager clipboardManager = (ClipboardManager) ChattingActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
										if (message instanceof TextMessage) {
											clipboardManager.setText(((TextMessage) message).getContent());
										} else if (message instanceof LocationMessage) {
											clipboardManager.setText(((LocationMessage) message).getAddress());
										} else if (message instanceof PubChannelMessage) {
											String text = StringUtils.trimToEmpty(((PubChannelMessage) message).getText());
											clipboardManager.setText(text);
										}
										break;
									case SHARE:
										// The painting is exported to a temporary file and shared
										// by URI through a chooser. The result returns as
										// INTENT_SHARE, which deletes the temporary paint file.
										Intent shareIntent = new Intent(Intent.ACTION_SEND);
										File tempFile = NemoManagers.chattingManager.createSharablePaintFile((PaintMessage) message);
										if (tempFile == null) {
											Toast.makeText(ChattingActivity.this, getText(R.string.error_please_try_later), Toast.LENGTH_SHORT).show();
										} else {
											Uri photoUri = Uri.fromFile(tempFile);
											shareIntent.setData(photoUri);
											shareIntent.setType("image/*");
											shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
											startActivityForResult(Intent.createChooser(shareIntent, getText(R.string.share)), ChattingRequestCode.INTENT_SHARE.ordinal());
										}
										break;
								}
							}
						}).create();
		dialog.show();
		return true;
	}

	// Stores the new intent so that the next onLoggedInStart reads its topic and extras.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	// In robot groups only Up is handled here, while the leave item falls through to the full
	// switch. Every other id goes to the base class.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (chatGroup != null && chatGroup.isRobot() && item.getItemId() != R.id.leaveItem) {
			switch (item.getItemId()) {
				case android.R.id.home:
					finishAndBackToChatList();
					break;
				default:
					return super.onOptionsItemSelected(item);
			}
		} else {
			switch (item.getItemId()) {
				case R.id.bulk_send_text_item:
					// Sends the current draft 20 times with suffixes " 1" through " 20"; "hi"
					// becomes "hi 1" … "hi 20". onPrepareOptionsMenu shows this item only on
					// non-production servers.
					for (int i = 0; i < 20; i++) {
						String text = ((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).getText();
						sendWithText(text + " " + (i + 1));
					}
					break;
				case android.R.id.home:
					finishAndBackToChatList();
					break;
				case R.id.historyItem:
					startActivity(MediaShareBoardActivity.createIntent(this, chatGroup));
					break;
				case R.id.aboutItem:
					chatGroupMenu.aboutChatGroup(chatGroup);
					break;
				case R.id.modifyTopicItem:
					chatGroupMenu.modifyChatGroupTitle(chatGroup);
					break;
				case R.id.modifyIconItem:
					chatGroupMenu.modifyChatGroupIcon(chatGroup, getTempChatGroupIconFile());
					break;
				case R.id.createChatGroupItem:
					chatGroupMenu.createChatGroup();
					break;
				case R.id.addMemberItem:
					chatGroupMenu.addMember(chatGroup);
					break;
				case R.id.removeMemberItem:
					chatGroupMenu.removeMember(chatGroup);
					break;
				case R.id.modifyWallpaperItem:
					chatGroupMenu.changeBackground(chatGroup);
					break;
				case R.id.muteItem:
					chatGroupMenu.muteChatGroup(chatGroup);
					break;
				case R.id.clearMessageItem:
					chatGroupMenu.clearMessage(chatGroup);
					break;
				case R.id.exportItem:
					chatGroupMenu.exportMessages(chatGroup);
					break;
				case R.id.leaveItem:
					chatGroupMenu.leaveAndDelete(chatGroup);
					break;
				default:
					return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	// Returns to the home screen's chats tab, clearing screens above it, and finishes this one.
	private void finishAndBackToChatList() {
		Intent intent = new HomeActivity.CreateIntent(this, ChattingActivity.class.getSimpleName(), HomeActivity.HomeTab.CHATS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// Saves how many messages are shown so that re-entering the same group reloads that many (at
	// least PAGE_SIZE). It also cancels recorder jobs and pauses the voice widget.
	@Override
	protected void onPause() {
		if(chattingAdapter != null) {
			this.messageCountOnScreen = chattingAdapter.getCount() >= PAGE_SIZE ? chattingAdapter.getCount() : PAGE_SIZE;
		}
		if (voiceRecorder != null) {
			voiceRecorder.cancelAllJobs();
		}
		((VoiceRecorderWidget) widgetManager.get(ChattingWidget.Widget.VOICE_RECORDER)).onPause();
		super.onPause();
	}

	// Items hidden by default are revealed by group type. Removed groups show only About. Owners
	// of multi-member groups can remove members. Multi-member groups can see About and edit the
	// title and icon.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (chatGroup != null && !chatGroup.isRobot() && !chatGroup.isBroadcastChannel()) {
			if (chatGroup.isRemovedByOwner()) {
				menu.findItem(R.id.aboutItem).setVisible(true);
			} else {
				if (chatGroup.amIOwner(NemoManagers.pref.getUid()) && !chatGroup.isOneToOne()) {
					menu.findItem(R.id.removeMemberItem).setVisible(true);
				}
				if (!chatGroup.isOneToOne()) {
					menu.findItem(R.id.aboutItem).setVisible(true);
					menu.findItem(R.id.modifyTopicItem).setVisible(true);
					menu.findItem(R.id.modifyIconItem).setVisible(true);
				}
				if (!Constants.SERVER_TYPE.isProduction()) {
					menu.findItem(R.id.bulk_send_text_item).setVisible(true);
				}
			}
		}
		return true;
	}

	void onReceivedStatus(ReceivedStatus receivedStatus) {
		chatStatusView.onReceivedStatus(receivedStatus, chatGroup);
	}

	// Saves the draft and input mode, unregisters the receiver for active events, and clears the
	// current topic in chattingManager while the screen is not visible.
	@Override
	protected void onStop() {
		updateUnfinishedMessage();
		updateLastAction();
		if (enteringShop && NemoUIs.getScreenWidth(ChattingActivity.this) > 480) {
			wallpaper.clear();
		}
		broadcastReceiver.unregisterActiveAction(ChattingActivity.this);
		NemoManagers.chattingManager.setCurrentChatGroupTopic(null);
		WatchMessageDetector.getInstance().cancelDetect();
		super.onStop();
	}

	// The higher the trim level, the more is cleared: the full cache from MODERATE up, half from
	// BACKGROUND, and 30% from UI_HIDDEN.
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (level >= TRIM_MEMORY_MODERATE) {
			imageLoader.clearCache();
		} else if (level >= TRIM_MEMORY_BACKGROUND) {
			imageLoader.clearCache(0.5);
		} else if (level >= TRIM_MEMORY_UI_HIDDEN) {
			imageLoader.clearCache(0.3);
		}
	}

	// The paste limit is checked first. Then the painting widget is opened, and the message's
	// asset file must exist before it is pasted. The message must implement IMediaMessage, or the
	// cast throws.
	private void pasteToDrawingBoard(DomainMessage message, String from) {
		PaintWidget paintWidget = ((PaintWidget) widgetManager.get(ChattingWidget.Widget.PAINT));
		if (paintWidget.isPastable()) {
			widgetManager.openIfNotVisible(ChattingWidget.Widget.PAINT);
			File assetFile = ((IMediaMessage) message).getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
			if(!Files.exists(assetFile)) {
				// show toast if file is not found
				Toast.makeText(this, R.string.media_not_download_or_deleted, Toast.LENGTH_SHORT).show();
			} else {
				boolean pasteResult = paintWidget.paste((IMediaMessage) message, assetFile, from);
				if (!pasteResult) {
					Toast.makeText(this, R.string.error_paste_paint_fail, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, R.string.warning_over_paste_limit, Toast.LENGTH_SHORT).show();
		}
	}

	// Stops any playback and resets the row of the previously playing message. Choosing that same
	// message again leaves playback stopped, which makes this a toggle. Otherwise playback starts
	// with a preparing state, switches to decoded once decoding ends, and resets on completion or
	// failure.
	private void playVoiceMessage(final File voiceFileTemporary, final VoiceMessage voiceMessage) {
		voiceRecorder.stop();
		updateVoiceMessage((VoiceMessage) NemoManagers.chattingManager.findMessage(playingVoiceMessageId), false, false);
		if (playingVoiceMessageId.equals(voiceMessage.getMessageId())) {
			playingVoiceMessageId = "";
		} else {
			playingVoiceMessageId = voiceMessage.getMessageId();
			updateVoiceMessage(voiceMessage, false, true);
			voiceRecorder.startPlay(voiceFileTemporary, new VoiceMessageRecorder.OnAudioPlayProgressListener() {
				@Override
				public void postDecode() {
					updateVoiceMessage(voiceMessage, true, false);
				}

				@Override
				public void onProgress(long duration) {
				}

				@Override
				public void onComplete() {
					if (voiceRecorder != null) {
						voiceRecorder.stop();
					}
					playingVoiceMessageId = "";
					updateVoiceMessage(voiceMessage, false, false);
				}

				@Override
				public void onFail(Exception t) {
					if (voiceRecorder != null) {
						voiceRecorder.stop();
					}
					playingVoiceMessageId = "";
					updateVoiceMessage(voiceMessage, false, false);
				}
			}, new Handler());
		}
	}

	// Tapping the message that is playing stops it. While another message plays, a toast is shown
	// and nothing changes. Otherwise the message's local file is played.
	void playVoiceMessage(String messageId) {
		if (playingVoiceMessageId.equals(messageId)) {
			if (voiceRecorder.isPlaying()) {
				stopVoiceMessage();
			}
		} else if (!StringUtils.isBlank(playingVoiceMessageId)) {
			NemoUIs.showToast(this, R.string.voice_msg_is_playing);
		} else {
			VoiceMessage voiceMessage = (VoiceMessage) NemoManagers.chattingManager.findMessage(messageId);
			File voiceFileTemporary = voiceMessage.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
			playVoiceMessage(voiceFileTemporary, voiceMessage);
		}

	}

	// isReady is set before draining, so enqueueIfNotReady refuses new intents during the replay
	// instead of adding to the queue being emptied.
	private void processEventQueue() {
		isReady = true;
		while (!eventQueue.isEmpty()) {
			Intent intent = eventQueue.remove(0);
			broadcastReceiver.processEvent(ChattingActivity.this, intent);
		}
	}

	// On API levels below 11, 80% of the image cache is dropped.
	@SuppressWarnings("deprecation")
    private void reduceImageCache() {
		if (Build.VERSION.SDK_INT < 11) {
			imageLoader.clearCache(0.8);
		}
	}

	// Queues a background sync of every member's account so names and avatars are current.
	private void refreshFriendsInfo() {
		BackgroundIntentService.run(this, new SyncAccountsTask(chatGroup.getMembers()));
	}

	// Sets the flag so that unregistReceiver only unregisters a receiver that was registered.
	private void registReceiver(IntentFilter i) {
		connectionStateBroadcastReceiverRegistered = true;
		registerReceiver(connectionStateBroadcastReceiver, i);
	}

	// The adapter is redrawn only when a visible row is an UpdateGroupIconMessage, so no redraw
	// happens for rows that are off screen.
	void reloadChatGroupIconIfRequired() {
		boolean hasUpdateIconMessage = ListViewUtils.existInVisibleItems(messagesListView, new Predicate<Object>() {
            @Override
            public boolean apply(Object input) {
                return input instanceof UpdateGroupIconMessage;
            }
        });
		if (hasUpdateIconMessage) {
			chattingAdapter.notifyDataSetChanged();
		}
	}

	private void reloadMenu() {
		invalidateOptionsMenu();
	}

	// Only another user's custom sticker can be saved, and only while under the sticker quota. The
	// outcome is reported by toast.
	private void saveCustomSticker(DomainMessage message) {
		if (!(message instanceof CustomStickerMessage)) {
			return;
		}
		boolean allowCreateCustomSticker = NemoManagers.customStickerDaemon.allowCreateCustomSticker();
		if (!allowCreateCustomSticker) {
			NemoUIs.showToast(this, R.string.exceed_custom_sticker_allow_count);
			return;
		}
		CustomStickerMessage customStickerMessage = (CustomStickerMessage) message;
		boolean saved = NemoManagers.customStickerDaemon.save(customStickerMessage);
		if (!saved) {
			NemoUIs.showToast(this, R.string.create_custom_sticker_failed);
		} else {
			AnalyticsServices.getInstance().addCustomSticker(IAnalyticsService.AddCustomStickerBy.copy);
			NemoUIs.showToast(this, R.string.save_custom_sticker_success);
		}
	}

	// Posts one tick one second later that lets the adapter expire or count down secret messages.
	// Any change is broadcast and redrawn. The tick does not repeat itself; another call, such as
	// from updateMessage or filterExpiredSecretMessage, schedules the next one.
	@SuppressWarnings("Convert2Lambda")
	void scheduleSecretMessageTimer() {
		if (!secretMessageTimerScheduled) {
			secretMessageTimerScheduled = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean changed = chattingAdapter.updateSecretMessages();
					if (changed) {
						NemoManagers.broadcastService.broadcastSecretMessageUpdate();
						chattingAdapter.notifyDataSetChanged();
					}
					secretMessageTimerScheduled = false;
				}
			}, 1000);
		}
	}

	// Selects the last row now and again after the pending layout pass, by which time rows just
	// added to the adapter are counted.
	private void scrollToLast() {
		messagesListView.setSelection(messagesListView.getCount() - 1);
		messagesListView.post(new Runnable() {
			@Override
			public void run() {
				messagesListView.setSelection(messagesListView.getCount() - 1);
			}
		});
	}

	// Same two-step selection as scrollToLast, aimed at the unread divider's index.
	private void scrollToUnreadIndex() {
		messagesListView.setSelection(chattingAdapter.getUnreadMessageStartIndex());
		messagesListView.post(new Runnable() {
			@Override
			public void run() {
				messagesListView.setSelection(chattingAdapter.getUnreadMessageStartIndex());
			}
		});
	}

	// Emoji in the text are saved as favorites. The message is built and encrypted on the UI
	// thread, and a GeneralSecurityException is logged and reported by toast without sending. Only
	// sending runs in the background.
	@SuppressWarnings("rawtypes")
    @Override
	public void sendWithSecretText(final String content) {
		if (!TextUtils.isEmpty(content)) {
			// extract emoji and save to recent

			List<String> codes = EmojiUtil.extractEmojiCodes(content);
			NemoManagers.pref.saveFavoriteEmoji(codes);
			((EmojiWidget) widgetManager.get(ChattingWidget.Widget.EMOJI)).refreshFavEmojis();

			SecretTextMessage message;
			try {
				message = SecretTextMessage.createBySender(content);
			} catch (GeneralSecurityException e) {
				CrittercismService.getInstance().logException(e);
				NemoUIs.showToast(this, R.string.error_please_try_later);
				return;
			}
			final SecretTextMessage finalMessage = message;
			AsyncTask<Void, Void, Void> sendTextTask = new SendTextAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					AnalyticsServices.getInstance().chattingSendSecretTextMessage(chatGroup.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.activity);
					NemoManagers.chattingManager.sendSecretTextMessage(chatGroup, finalMessage);
					return null;
				}
			};
			sendTextTask.execute();
			widgetManager.closeIfVisible(ChattingWidget.Widget.EMOJI);
		}
	}

	// Empty text is dropped. Otherwise emoji are saved as favorites and the text is sent in the
	// background. The emoji widget is closed after sending.
	@SuppressWarnings({"unchecked", "rawtypes"})
    @Override
	public void sendWithText(final String chatContent) {
		if (!TextUtils.isEmpty(chatContent)) {
			// extract emoji and save to recent
			List<String> codes = EmojiUtil.extractEmojiCodes(chatContent);
			NemoManagers.pref.saveFavoriteEmoji(codes);
			((EmojiWidget) widgetManager.get(ChattingWidget.Widget.EMOJI)).refreshFavEmojis();
			AsyncTask<Void, Void, Void> sendTextTask = new SendTextAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					AnalyticsServices.getInstance().chattingSendTextMessage(chatGroup.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.activity);
					NemoManagers.chattingManager.sendTextMessage(chatGroup, chatContent);
					return null;
				}
			};
			sendTextTask.execute();
			widgetManager.closeIfVisible(ChattingWidget.Widget.EMOJI);
		}
	}

	// On returning, re-opens the input mode that onStop saved, if it differs from the current one.
	// Secret modes also turn on secret mode. TEXT needs no action.
	private void setLastAction() {
		// set last action when come back from other app
		if (!chatGroup.getLastActionState().equals(getLastAction())) {
			switch (chatGroup.getLastActionState()) {
				case VOICE:
					toggleVoiceRecorderWidget();
					break;
				case SECRET_PAINT:
					widgetManager.setIsSecret(true);
					widgetManager.toggleWidget(ChattingWidget.Widget.PAINT);
					break;
				case SECRET_TEXT:
					widgetManager.setIsSecret(true);
					break;
				case PAINT:
					widgetManager.toggleWidget(ChattingWidget.Widget.PAINT);
					break;
				default:// do nothing
					break;
			}
		}
	}

	// Converts dp to px for the message list's bottom margin; 48 dp at density 2 gives 96 px. The
	// layout parameters must be RelativeLayout's.
	private void setMsgLayoutBottomMargin(int bottom) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msgLayout.getLayoutParams();
		params.bottomMargin = NemoUIs.toPixel(ChattingActivity.this, bottom);
		msgLayout.setLayoutParams(params);
	}

	// Rebuilds the home indicator drawable with the current count.
	private void setRemainUnreadCount() {
		getSupportActionBar().setHomeAsUpIndicator(ChattingHomeIndicatorDrawable.createIndicator(this, remainUnreadCount));
	}

	// The extra is removed before the message is looked up, so each intent triggers editing or
	// pasting at most once. Pictures open the editor, and other messages are pasted into the
	// painting widget.
	private void shouldPasteToDrawingBoard() {
		if (getIntent().hasExtra(MESSAGE_ID_TO_PAINT)) {
			String msgUid = getIntent().getStringExtra(MESSAGE_ID_TO_PAINT);
			getIntent().removeExtra(MESSAGE_ID_TO_PAINT);
			if (!StringUtils.isBlank(msgUid)) {
				DomainMessage domainMessage = NemoManagers.chattingManager.findMessage(msgUid);
				if (domainMessage != null) {
					if (domainMessage instanceof PictureMessage) {
						editPhoto(domainMessage);
					} else {
						pasteToDrawingBoard(domainMessage, "image_viewer");
					}
				}
			}
		}
	}

	// Posts the toast through the UI-thread handler, so it is safe to call from background work.
	private void showToast(final int msgResId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				NemoUIs.showToast(ChattingActivity.this, msgResId);
			}
		});
	}

	// When the intent names the component whose short class name matches the string below, the
	// component is cleared so the system resolves the intent by its action and data instead. If no
	// activity handles the intent, it retries with a chooser.
	@Override
	public void startActivity(Intent intent) {
		try {
			if (intent.getComponent() != null) {
				String className = ".HtcLinkifyDispatcherActivity";
				if (className.equals(intent.getComponent().getShortClassName())) {
					intent.setComponent(null);
				}
			}
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			super.startActivity(Intent.createChooser(intent, null));
		}
	}

	// Stops playback, resets the playing row and clears the playing id.
	private void stopVoiceMessage() {
		voiceRecorder.stop();
		updateVoiceMessage((VoiceMessage) NemoManagers.chattingManager.findMessage(playingVoiceMessageId), false, false);
		playingVoiceMessageId = "";
	}

	// Without a working microphone, as decided by checkMicAvailable, a toast is shown instead of
	// the recorder.
	public void toggleVoiceRecorderWidget() {
		if (hasMicrophoneFeature) {
			widgetManager.toggleWidget(ChattingWidget.Widget.VOICE_RECORDER);
		} else {
			Toast.makeText(getApplicationContext(), R.string.error_feature_not_support_record_sound, Toast.LENGTH_SHORT).show();
		}
	}

	// Passed straight to the adapter, which updates the rows for that remote key path.
	void transferComplete(RemoteKeyPath remoteKeyPath) {
		chattingAdapter.transferComplete(remoteKeyPath);
	}

	void transferFailed(RemoteKeyPath remoteKeyPath) {
		chattingAdapter.transferFailed(remoteKeyPath);
	}

	// Guarded by the flag so that unregistering a receiver that was never registered does not
	// throw.
	private void unregistReceiver() {
		if (connectionStateBroadcastReceiverRegistered) {
			unregisterReceiver(connectionStateBroadcastReceiver);
		}
	}

	// Switches the screen to a topic. A blank or unknown topic goes back with a toast and returns
	// false, so onLoggedInStart skips the rest. Otherwise it sets the title, draft, current topic,
	// wallpaper and input visibility, and starts loadMessages.
	boolean updateChatGroup(String chatGroupTopic) {
		if (StringUtils.isBlank(chatGroupTopic)) {
			onBackPressed();
			Toast.makeText(ChattingActivity.this, getText(R.string.chat_group_not_found), Toast.LENGTH_SHORT).show();
			return false;
		}
		ChatGroup newChatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(chatGroupTopic);
		if (newChatGroup == null) {
			onBackPressed();
			Toast.makeText(ChattingActivity.this, getText(R.string.shortcut_not_available), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Re-entry is detected before chatGroup is replaced. A new group gets a fresh adapter,
		// menu and wallpaper, while re-entry keeps the adapter and scroll position.
		boolean enteringSameGroup = isCurrentChatGroup(newChatGroup.getTopic());
		chatGroup = newChatGroup;
		getSupportActionBar().setTitle(chatGroup.getTitle());
		((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).setUnfinishedMessage(chatGroup.getUnfinishedMessage());
		NemoManagers.chattingManager.setCurrentChatGroupTopic(newChatGroup.getTopic());

		if (!enteringSameGroup) {
			chattingAdapter = new ChattingAdapter(ChattingActivity.this, imageLoader, onMsgSettinBtnClick, onLongClickListener);
			messagesListView.setAdapter(chattingAdapter);
			messagesListView.setFastScrollEnabled(false);
			reloadMenu();
			wallpaper.clear();
		}
		loadMessages(enteringSameGroup);
		NemoManagers.notifyManager.cancelNewMsgNotification();
		NemoManagers.notifyManager.cancelMessageSendFailedNotification(chatGroup.getTopic());

		chatStatusView.reset();
		EnterGroupStatusSender.getInstance().send(chatGroup.getTopic());
		getIntent().putExtra(CHAT_GROUP_TOPIC, chatGroup.getTopic());
		wallpaper.loadChatGroupBackground(newChatGroup);
		// Broadcast channels hide the input and media bar and drop the list margin. Other groups
		// show both, with a 48 dp margin if the media bar is open.
		if (chatGroup.isBroadcastChannel()) {
			chattingActivityInput.setVisibility(View.GONE);
			mediaWidgetWrapper.setVisibility(View.GONE);
			setMsgLayoutBottomMargin(0);
		} else {
			chattingActivityInput.setVisibility(View.VISIBLE);
			mediaWidgetWrapper.setVisibility(View.VISIBLE);
			setMsgLayoutBottomMargin(widgetManager.isVisible(ChattingWidget.Widget.MEDIA) ? 48 : 0);
		}

		return true;
	}

	// The group is (re)loaded on each start. This is also how a topic delivered through
	// onNewIntent takes effect. Restoring the input mode, pasting from the intent and asking for
	// the connection state follow only on success.
	@Override
	protected void onLoggedInStart() {
		broadcastReceiver.registerActiveReceiver(this);
		String topic = getIntent().getStringExtra(CHAT_GROUP_TOPIC);
		if (updateChatGroup(topic)) {
			setLastAction();
			shouldPasteToDrawingBoard();
			ChattingAndroidService.requestCurrentConnectionState(this);
		}
	}

	// Clears the shop flag that was set before leaving for the shop, then resumes the widgets.
	@Override
	protected void onLoggedInResume() {
		enteringShop = false;
		widgetManager.onResume();
	}

	// Evicts the cached group icon for that update message, then redraws if such a message is on
	// screen.
	void updateHistoryIcon(UpdateGroupIconMessage updateGroupIconMessage) {
		imageLoader.remove(new UpdateGroupIcon(updateGroupIconMessage));
		reloadChatGroupIconIfRequired();
	}

	// Loading is finished once the adapter holds every stored message. Example: with 45 stored and
	// 30 shown it is false; after loadMore adds 15 it becomes true.
	private void updateIsFinishedLoading() {
		finishedLoading = NemoManagers.chattingManager.getAllMessageCountByTopic(chatGroup.getTopic()) <= chattingAdapter.getCount();
	}

	// Writes the input mode only when it changed, which avoids a store update on every stop.
	private void updateLastAction() {
		if (chatGroup != null) {
			if (!chatGroup.getLastActionState().equals(getLastAction())) {
				NemoManagers.chatGroupManager.updateLastAction(chatGroup, getLastAction());
			}
		}
	}

	// With storage mounted, the warning is hidden and the free-space check runs. Otherwise the
	// unmount warning and its detail button are shown.
	void updateMediaMountStateTextView() {
		if (DeviceExternalStorage.getInstance().isMediaMounted()) {
			showMediaStateDetailBtn.setVisibility(View.GONE);
			mediaMountStateTextView.setVisibility(View.GONE);
			checkSDCardAvailableSize();
		} else {
			showMediaStateDetailBtn.setTag("UNMOUNT");
			showMediaStateDetailBtn.setVisibility(View.VISIBLE);
			mediaMountStateTextView.setText(R.string.warning_external_media_unmount);
			mediaMountStateTextView.setVisibility(View.VISIBLE);
		}
	}

	// Replaces the matching row if the message is in this group. Any secret message also schedules
	// a countdown tick and follows the bottom using the same rule as addMessage.
	void updateMessage(DomainMessage domainMessage) {
		if (domainMessage != null && domainMessage.isSameChatGroup(chatGroup)) {
			chattingAdapter.replaceItem(domainMessage);
		}
		if (domainMessage instanceof ISecret) {
			scheduleSecretMessageTimer();
			if (messagesListView.getCount() - 2 <= messagesListView.getLastVisiblePosition()) {
				scrollToLast();
			}
		}
	}

	// Marks rows that have a download or upload in progress, then asks the service to broadcast
	// progress again so those rows fill in. It does nothing until both the service connection and
	// the adapter exist.
	private void updateMessageFileTransferState() {
		if (fileTransferInfo != null && chattingAdapter != null) {
			chattingAdapter.initItemTansferState(fileTransferInfo.listDownloading(), fileTransferInfo.listUploading());
			fileTransferInfo.triggerBroadcastProgress();
		}
	}

	// The stored count is read in the background, then written to the field and the indicator on
	// the UI thread.
	void updateRemainUnreadCount() {
		AsyncTask<Void, Void, Long> updateUnReadCountTask = new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				return NemoManagers.chattingManager.getRemainUnreadCount(chatGroup);
			}

			@Override
			protected void onPostExecute(Long remainUnreadCount) {
				ChattingActivity.this.remainUnreadCount = remainUnreadCount;
				setRemainUnreadCount();
			}
		};
		updateUnReadCountTask.execute();
	}

	void updateTransferProgress(RemoteKeyPath remoteKeyPath, int progress) {
		chattingAdapter.updateTransferProgress(remoteKeyPath, progress);
	}

	// Saves the input text as the group's draft. Blank text such as "   " is stored as "". Nothing
	// is saved while no group is loaded.
	void updateUnfinishedMessage() {
		String unfinishedMessage = ((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).getText();
		if (chatGroup != null) {
			if (StringUtils.isBlank(unfinishedMessage)) {
				NemoManagers.chatGroupManager.updateUnfinishedMessage(chatGroup, "");
			} else {
				NemoManagers.chatGroupManager.updateUnfinishedMessage(chatGroup, unfinishedMessage);
			}
		}
	}

	// For a robot id the robot icon is used; otherwise the friend's icon. Both the plain and the
	// avatar-wrapped 40x40 entries are evicted so the next draw reloads them. Unknown ids change
	// nothing.
	void updateUserIcon(String uid) {
		LoadableImage icon = null;
		if (Account.isRobot(uid)) {
			icon = AccountIconFactory.createRobot(40, 40);
		} else {
			Account account = NemoManagers.friendManager.findFriendByFriendId(uid);
			if (account != null) {
				icon = AccountIconFactory.create(account, 40, 40);
			}
		}
		if (icon != null) {
			imageLoader.remove(icon);
			imageLoader.remove(new AvatarIcon(icon));
		}
	}

	// Null-safe, because stopVoiceMessage and playVoiceMessage pass the result of findMessage,
	// which may be null when no message is playing.
	void updateVoiceMessage(VoiceMessage voiceMessage, boolean finishedDecode, boolean preparing) {
		if (voiceMessage != null && voiceMessage.isSameChatGroup(chatGroup)) {
			chattingAdapter.updateVoiceMessage(voiceMessage, finishedDecode, preparing);
		}
	}

	// Clears and reloads the background for the given group.
	public void updateWallPaper(ChatGroup chatGroup) {
		wallpaper.clear();
		wallpaper.loadChatGroupBackground(chatGroup);
	}

	// Ignored while the slide animation is running. Otherwise the widget is created if needed, the
	// video is played, and the rows are redrawn on the next loop pass.
	@SuppressWarnings("Convert2Lambda")
	private void watchYoutube(final YoutubeMessage youtubeMessage) {
		if (youtubeTranslateAnimation == null || !youtubeTranslateAnimation.isRunning()) {
			initYoutubeWidget();
			widgetManager.watchYoutube(youtubeMessage);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					chattingAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	// Slides the player up over 250 ms and hides it at the end. Example: width 1080 px, density 3:
	// 48 dp is 144 px, and -0.5625*1080+144 gives -463.5.
	@SuppressWarnings("Convert2Lambda")
	private void youtubeHideAnimation() {
		youtubeTranslateAnimation = ObjectAnimator.ofFloat(findViewById(R.id.youtubeWidget), "translationY", 0, -0.5625f * NemoUIs.getScreenWidth(ChattingActivity.this) + NemoUIs.toPixel(ChattingActivity.this, 48));

		youtubeTranslateAnimation.setInterpolator(new AccelerateInterpolator());
		youtubeTranslateAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				findViewById(R.id.youtubeWidget).setVisibility(View.GONE);
			}
		});
		youtubeTranslateAnimation.setDuration(250);
		youtubeTranslateAnimation.start();
	}

	// False when the widget does not exist or is hidden. Otherwise the widget decides whether this
	// message is playing.
	public boolean youtubeIsPlaying(YoutubeMessage youtubeMessage) {
		YoutubeWidget youtubeWidget = (YoutubeWidget) widgetManager.get(ChattingWidget.Widget.YOUTUBE);
		return youtubeWidget != null && youtubeWidget.isVisible() ? youtubeWidget.isPlaying(youtubeMessage) : false;
	}

	// The reverse of youtubeHideAnimation: from the same offset back to 0 over 500 ms,
	// decelerating.
	private void youtubeShowAnimation() {
		youtubeTranslateAnimation = ObjectAnimator.ofFloat(findViewById(R.id.youtubeWidget), "translationY", -0.5625f * NemoUIs.getScreenWidth(ChattingActivity.this) + NemoUIs.toPixel(ChattingActivity.this, 48), 0);
		youtubeTranslateAnimation.setInterpolator(new DecelerateInterpolator());
		youtubeTranslateAnimation.setDuration(500);
		youtubeTranslateAnimation.start();
	}


	// Shows each connection state broadcast in the banner. On CONNECTED it also re-checks the
	// storage warnings.
	private class ConnectionStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.obtazo.nemo.android.service.CONNECTION_EVENT".equals(intent.getAction())) {
				KeepConnectionAndroidService.ConnectionState state = (KeepConnectionAndroidService.ConnectionState) intent
						.getSerializableExtra("com.obtazo.nemo.android.service.KEY_CONNECT_STATE");
				connectionStateTextView.show(state);
				if (KeepConnectionAndroidService.ConnectionState.CONNECTED == state) {
					updateMediaMountStateTextView();
				}
			}
		}
	}

	// Declaration order is the order in which onMessageLongClick lists the actions, so reordering
	// constants reorders the dialog.
	private enum LongPressAction {
		SAVE_CUSTOM_STICKER(R.string.save_custom_sticker),
		STICKER_SHOP(R.string.sticker_shop_title),
		FORWARD(R.string.forward),
		REPLY(R.string.popup_reply),
		PASTE(R.string.popup_paste_to_board),
		EDIT(R.string.popup_edit_photo),
		SAVE(R.string.popup_save_painting),
		COPY(R.string.popup_copy),
		SHARE(R.string.popup_share_to_other_app),
		DELETE(R.string.delete_message);

		int stringRes;

		LongPressAction(int stringRes) {
			this.stringRes = stringRes;
		}

		/**
		 * Formats the label with the friend's name. Labels without a format specifier ignore the
		 * extra argument.
		 */
		public String getLabel(Context context, String friendName) {
			return String.format(context.getString(stringRes), friendName);
		}
	}

}
