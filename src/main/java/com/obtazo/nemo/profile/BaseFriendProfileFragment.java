/*
 * Shared base for friend profile fragments. initProfileView inflates the subclass layout, fills in
 * the nickname, display name and id fields, and starts loading the avatar and cover through the
 * image loader. A broadcast receiver then reacts to icon updates and cover results for the shown
 * uid by reloading those images. Removing a friend goes through a confirmation dialog that either
 * blocks or deletes, and progress dialog 4 shows until the call ends. Subclasses supply the
 * layout, title, uid and icon. The host activity must implement ProfileCallback, which onAttach
 * captures before initProfileView uses it.
 */
package com.obtazo.nemo.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentCallback;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.CoverResult;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.main.MutualFriendListAdapter;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.FileCacheManager;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseFriendProfileFragment extends BaseFragment {

    /**
     * The navigation and title hooks the host activity must provide; onAttach casts the activity
     * to this type.
     */
    public interface ProfileCallback extends BaseFragmentCallback {

        void goToChatting(ChatGroup chatGroup);

        void goToFriendProfile(String friendId);

        void goToMain();

        void setTitle(String title);

    }

    protected View fragmentView;
    protected TextView nicknameTextView;
    protected TextView displayNameTextView;

    private ProgressBar profileViewProgressBar;
    protected ImageView coverImageView;

    protected TextView noMutualFriendMessage;

    protected ImageView iconImageView;

    protected MutualFriendListAdapter mutualFriendListAdapter;

    protected ProfileCallback profileCallback;

    protected LinearLayout loadingLayout;

    /**
     * Full-screen enlarged avatar overlay; it stays null until the avatar is first tapped.
     */
    private View largeIconLayout;

    /**
     * Built on the first showRemoveFriendDialog call and reused for later calls.
     */
    private AlertDialog removeFriendDialog;

    protected static String getFriendUid(final Bundle bundle) {
        return bundle.getString(BaseFriendProfileActivity.FRIEND_UID);
    }

    protected static IAnalyticsService.InviteFriendFrom getFrom(final Bundle bundle) {
        return (IAnalyticsService.InviteFriendFrom) bundle.getSerializable(BaseFriendProfileActivity.FROM);
    }

    /**
     * True only when the uid key exists and its value is not blank, so an empty or whitespace-only
     * uid counts as absent.
     */
    protected static boolean hasFriendUid(final Bundle bundle) {
        return bundle.containsKey(BaseFriendProfileActivity.FRIEND_UID)
                && !StringUtils.isBlank(bundle.getString(BaseFriendProfileActivity.FRIEND_UID));
    }

    /**
     * True only when the flag key exists and is set to true; a missing key gives false.
     */
    protected static boolean isFromNotification(final Bundle bundle) {
        return bundle.containsKey(BaseFriendProfileActivity.FROM_NOTIFICATION)
                && bundle.getBoolean(BaseFriendProfileActivity.FROM_NOTIFICATION, false);
    }

    /**
     * Consumes the back press only while the enlarged avatar is showing: it hides the avatar and
     * returns true. Otherwise it returns false so normal back handling goes ahead.
     */
    @Override
    public boolean backPressed() {
        boolean hasDealt = false;
        if (largeIconLayout != null && largeIconLayout.getVisibility() == View.VISIBLE) {
            largeIconLayout.setVisibility(View.GONE);
            hasDealt = true;
        }
        return hasDealt;
    }

    protected void blockFriend(final Context context, final Account friend) {
        // The future is attached here, on the main thread, as FutureChain demands. Dialog id 4 is
        // shown here and removed with the same id when the call completes. close() runs only on
        // success.
        showDialog(4);
        addToSession(NemoManagers.friendDaemon.blockAccount(friend)).consume(ignored -> {
            Toast.makeText(context,
                    String.format(context.getString(R.string.block_friend_success), friend.getScreenName()),
                    Toast.LENGTH_SHORT).show();
            close();
        }).consumeError(Exception.class, e -> NemoUIs.showToast(context, e))
                .whenComplete(() -> removeDialog(4));
    }

    /**
     * Evicts the avatar entry from the image loader. The RoundedProfileIcon key is built from the
     * current icon and the view's full layout size, so the next loadUserIcon fetches the image
     * again.
     */
    protected void clearUserIconCache() {
        getImageLoader().remove(
                new RoundedProfileIcon(getUserIcon(), iconImageView.getLayoutParams().width, iconImageView
                        .getLayoutParams().height, R.drawable.bg_profile_avatar));
    }

    /**
     * Uses the same progress-dialog pattern as blockFriend. On success it also broadcasts the
     * deletion by friend id before closing, which blocking does not do.
     */
    protected void deleteFriend(final Context context, final Account friend) {
        showDialog(4);
        addToSession(NemoManagers.friendManager.deleteFriend(friend.getId())).consume(ignored -> {
            Toast.makeText(context,
                    String.format(context.getString(R.string.delete_friend_success), friend.getScreenName()),
                    Toast.LENGTH_SHORT).show();
            NemoManagers.broadcastService.broadcastFriendDeleted(friend.getId());
            close();
        }).consumeError(Exception.class, e -> NemoUIs.showToast(context, e))
                .whenComplete(() -> removeDialog(4));
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    protected abstract int getContentLayout();

    /**
     * The path is the files dir, then icon, then the profile uid with .jpg. The file may not
     * exist, and initLargeIconLayout checks for that.
     */
    protected File getFriendIconFile(final Context context) {
        final File dir = new File(context.getFilesDir() + File.separator + "icon");
        return new File(dir, getProfileUid() + ".jpg");
    }

    /**
     * These are the two actions the receiver below handles.
     */
    @Override
    protected List<String> getIntentFilterActions() {
        return Arrays.asList(new String[] { "com.obtazo.nemo.friend.model.FRIEND_EVENT",
                "com.obtazo.nemo.profile.ProfileEvent" });
    }

    @Override
    protected Class<? extends BaseFragmentCallback> getMustImplementedCallback() {
        return ProfileCallback.class;
    }

    protected abstract String getProfileUid();

    protected abstract int getTitleText();

    protected abstract LoadableImage getUserIcon();

    /**
     * Runs lazily on the first avatar tap. The enlarged image is decoded once from the stored icon
     * file, or set to the large default drawable if that file is missing. A tap on the overlay
     * hides it.
     */
    private void initLargeIconLayout() {
        largeIconLayout = fragmentView.findViewById(R.id.largeIconLayout);
        final ImageView imageview = (ImageView) largeIconLayout.findViewById(R.id.largeIconImageView);
        largeIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                largeIconLayout.setVisibility(View.GONE);
            }
        });

        final File iconFile = getFriendIconFile(getActivity());
        if (Files.exists(iconFile)) {
            final Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            imageview.setImageBitmap(bitmap);
        } else {
            imageview.setImageResource(R.drawable.default_member_icon_large);
        }
    }

    /**
     * Must run after onAttach, because it calls profileCallback to set the title. A blank username
     * hides the whole id row. The copy button copies that same username to the clipboard.
     */
    protected void initProfileView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState, final String nickname, final String username, final String displayName) {

        fragmentView = inflater.inflate(getContentLayout(), container, false);

        profileCallback.setTitle(getString(getTitleText()));

        nicknameTextView = (TextView) fragmentView.findViewById(R.id.nicknameTextView);
        nicknameTextView.setText(nickname);
        displayNameTextView = (TextView) fragmentView.findViewById(R.id.displayNameTextView);
        setDisplayName(displayName);
        profileViewProgressBar = (ProgressBar) fragmentView.findViewById(R.id.profileViewProgressBar);

        final TextView cubieIdTextView = (TextView) fragmentView.findViewById(R.id.cubieIdTextView);
        final View cubieIdLayout = fragmentView.findViewById(R.id.cubieIdLayout);
        if (StringUtils.isBlank(username)) {
            cubieIdLayout.setVisibility(View.GONE);
        }
        else {
            cubieIdTextView.setText(username);
        }

        iconImageView = (ImageView) fragmentView.findViewById(R.id.userIconImageView);
        // iconImageView must be assigned before loadUserIcon runs, because loadUserIcon reads the
        // view's layout size.
        loadUserIcon();
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The overlay is built on the first tap only; later taps just toggle its
                // visibility.
                if (largeIconLayout == null) {
                    initLargeIconLayout();
                }
                largeIconLayout.setVisibility(largeIconLayout.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
            }
        });

        coverImageView = (ImageView) fragmentView.findViewById(R.id.coverImageView);
        final String profileUid = getProfileUid();

        final LocalKeyPath coverLocalKeyPath = Account.createCoverLocalKeyPath(profileUid);
        final File coverFile = NemoManagers.nemoFileService.getKeyPathFile(coverLocalKeyPath);

        // The progress bar shows only while no cover file is stored for this uid. The receiver
        // hides it when a cover result arrives.
        getImageLoader().loadImage(coverImageView, new CoverImage(getActivity(), profileUid));
        if (Files.exists(coverFile)) {
            profileViewProgressBar.setVisibility(View.GONE);
        } else {
            profileViewProgressBar.setVisibility(View.VISIBLE);
        }

        final ImageButton copyCubieIdBtn = (ImageButton) fragmentView.findViewById(R.id.copyCubieIdBtn);
        copyCubieIdBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                clipboard.setText(username);
                NemoUIs.showToast(getActivity(), R.string.cubie_id_copy_success);
            }
        });

    }

    /**
     * Requests the rounded avatar 2 dp smaller than the view in each dimension, converted by
     * NemoUIs.toPixel. For example, a 100 px wide view with a 4 px conversion asks for 96 px.
     */
    protected void loadUserIcon() {
        final int paddingInPixel = NemoUIs.toPixel(getActivity(), 2);
        getImageLoader().loadImage(iconImageView,
                new RoundedProfileIcon(getUserIcon(), iconImageView.getLayoutParams().width - paddingInPixel,
                        iconImageView.getLayoutParams().height - paddingInPixel, R.drawable.bg_profile_avatar));
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Drops events once the fragment is detached or its activity is finishing, because the
            // handlers touch views and the activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if ("com.obtazo.nemo.friend.model.FRIEND_EVENT".equals(intent.getAction())) {
                final String uid = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
                // Reloads the avatar only for an ACCOUNT_ICON_UPDATE about the shown uid. The
                // cache entry is cleared first so the loader does not serve the old image.
                if (!StringUtils.isBlank(uid)
                        && uid.equals(getProfileUid())
                        && FriendEvent.ACCOUNT_ICON_UPDATE == (FriendEvent) intent
                                .getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE")) {

                    clearUserIconCache();
                    loadUserIcon();
                }
            }
            else if ("com.obtazo.nemo.profile.ProfileEvent".equals(intent.getAction())) {
                final CoverResult coverResult = (CoverResult) intent
                        .getSerializableExtra("com.obtazo.nemo.profile.KEY_COVER_RESULT");
                // Any cover result hides the progress bar, including one for another uid or a
                // failed one. The cover is force-reloaded only for a successful result on the
                // shown uid.
                if (coverResult != null && ProfileEvent.COVER_RESULT == (ProfileEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE")) {
                    profileViewProgressBar.setVisibility(View.GONE);
                    if (coverResult.getUid().equals(getProfileUid()) && coverResult.isSuccess()) {
                        final CoverImage coverImage = new CoverImage(context, coverResult.getUid());
                        getImageLoader().forceReloadImage(coverImageView, coverImage);
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ProfileCallback.
        profileCallback = (ProfileCallback) activity;
    }

    @Override
    public void onDestroy() {
        // Trimming starts before the superclass teardown and runs on a background task, so it does
        // not hold up destruction.
        trimCacheDir();
        super.onDestroy();
    }

    /**
     * Padding is converted from dp: 10 left and right, 4 top, 12 bottom. With no display name, the
     * nickname takes the 12 bottom padding itself. Otherwise the display name below it takes the
     * 12, and the nickname's bottom padding matches its 4 top.
     */
    protected void setDisplayName(final String displayName) {
        final int paddingLeftRight = NemoUIs.toPixel(getActivity(), 10);
        final int paddingTop = NemoUIs.toPixel(getActivity(), 4);
        final int paddingBottom = NemoUIs.toPixel(getActivity(), 12);
        if (StringUtils.isBlank(displayName)) {
            displayNameTextView.setVisibility(View.GONE);
            nicknameTextView.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);
        }
        else {
            displayNameTextView.setVisibility(View.VISIBLE);
            displayNameTextView.setText(displayName);
            displayNameTextView.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);
            nicknameTextView.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingTop);
        }
    }

    /**
     * The message texts are set on a fresh view on each call. The dialog, however, is built only
     * while removeFriendDialog is null, so later calls show the dialog with the view, activity,
     * friend and checkbox captured at its first build.
     */
    protected void showRemoveFriendDialog(final Activity activity, final Account friend) {
        final LayoutInflater factory = LayoutInflater.from(activity);
        final View dialogView = factory.inflate(R.layout.dialog_remove_friend, null);

        final TextView dialogMsg = (TextView) dialogView.findViewById(R.id.removeFrdDialogMsg);
        dialogMsg.setText(String.format(activity.getString(R.string.delete_friend_content), friend.getScreenName()));

        final CheckBox blockCb = (CheckBox) dialogView.findViewById(R.id.blockCheckBox);
        final TextView blockTextView = (TextView) dialogView.findViewById(R.id.blockTextView);
        blockTextView.setText(String.format(getString(R.string.delete_and_block_friend_content), friend.getScreenName()));

        if (removeFriendDialog == null) {
            removeFriendDialog = CustomAlertDialogBuilder.create(activity)
                    .setTitle(R.string.delete_friend_title)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // A checked block box blocks instead of deleting; only one of the two
                            // calls runs.
                            if (blockCb.isChecked()) {
                                blockFriend(activity, friend);
                            } else {
                                deleteFriend(activity, friend);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
        }

        removeFriendDialog.show();
    }

    private void trimCacheDir() {
        // Trim the temp cache dir in the background when needed
        if (FileCacheManager.needToTrimTempDir()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(final Void... params) {
                    FileCacheManager.trimTempDir();
                    return null;
                }
            }.execute();
        }
    }

}
