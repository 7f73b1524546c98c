/*
 * Base activity for friend profile screens. Its static helpers build intents that carry the friend
 * uid plus either a notification flag or an analytics source. BaseFriendProfileFragment reads
 * these back through the same keys. The activity also acts as the fragment's ProfileCallback. Each
 * navigation method starts its target screen and then finishes this one, so the profile is not
 * left on the back stack.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.group.model.ChatGroup;

public abstract class BaseFriendProfileActivity extends SingleFragmentActivity implements
        BaseFriendProfileFragment.ProfileCallback {

    /**
     * These extra keys are shared with BaseFriendProfileFragment, which reads them from a Bundle,
     * so renaming one breaks both sides.
     */
    static final String FROM = "FROM";
    static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    static final String FRIEND_UID = "FRIEND_UID";

    protected static Intent createIntent(final Class<? extends BaseFriendProfileActivity> klass,
            final Context context, final String friendUid) {
        final Intent intent = new Intent(context, klass);
        intent.putExtra(FRIEND_UID, friendUid);
        return intent;
    }

    protected static Intent createIntentFromNotification(final Class<? extends BaseFriendProfileActivity> klass,
            final Context context, final String friendUid) {
        final Intent intent = createIntent(klass, context, friendUid);
        intent.putExtra(FROM_NOTIFICATION, true);
        return intent;
    }

    /**
     * Builds its intent directly rather than through createIntent. It carries the uid and the
     * source, but never the notification flag.
     */
    protected static Intent createIntentWithFrom(final Class<? extends BaseFriendProfileActivity> klass,
            final Context context, final String friendUid, final IAnalyticsService.InviteFriendFrom from) {
        final Intent intent = new Intent(context, klass);
        intent.putExtra(FRIEND_UID, friendUid);
        intent.putExtra(FROM, from);
        return intent;
    }

    @Override
    public void goToChatting(final ChatGroup chatGroup) {
        final Intent intent = new Intent(this, ChattingActivity.class);
        // CLEAR_TOP removes the activities above an existing ChattingActivity in the task instead
        // of stacking a new instance on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CHAT_GROUP_TOPIC", chatGroup.getTopic());
        startActivity(intent);
        finish();
    }

    @Override
    public void goToFriendProfile(final String friendId) {
        final Intent intent = ViewFriendProfileActivity.createIntent(this, friendId);
        startActivity(intent);
        finish();
    }

    @Override
    public void goToMain() {
        final Intent intent = new Intent(this, HomeActivity.class);
        // Tells HomeActivity through the FROM extra which path it was opened from.
        intent.putExtra("FROM", "COMFIRM_FRIEND_NOTIFICATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean hasImageLoader() {
        return true;
    }

    @Override
    public void setTitle(final String title) {
        getSupportActionBar().setTitle(title);
    }

}
