/*
 * Shared base for notices about one friend, holding the friend id and the notice time as JSON
 * properties. A click resolves the friend id to an account and opens that account's timeline.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.timeline.TimelineActivity;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class BaseFriendNotice extends BaseNotice {

    private final String friendId;

    private final Date noticeTime;

    protected BaseFriendNotice(String friendId, long noticeTime) {
        this.friendId = friendId;
        this.noticeTime = new Date(noticeTime);
    }

    @JsonProperty
    public String getFriendId() {
        return friendId;
    }

    @Override
    @JsonProperty
    public Date getNoticeTime() {
        return noticeTime;
    }

    @Override
    public void onNoticeClick(Context context) {
        // The returned account is dereferenced at once, so the friend id must resolve to a known
        // friend when the notice is clicked.
        Account account = NemoManagers.friendManager.findFriendByFriendId(friendId);
        context.startActivity(TimelineActivity.createIntent(context, account.getId()));
    }
}
