/*
 * Base view for messages from other users that come with their own layout resource: it shows
 * sender name and avatar, the time, and a bubble body filled by the subclass. initMessageBody
 * inflates the layout, caches the widgets, lets the subclass build the bubble, and makes the
 * avatar open the sender's timeline. The final updateMessageBody fills the bubble, time, name and
 * avatar, and stores the sender's Account as the avatar's tag. The avatar click listener reads
 * that tag, so robot senders, whose tag is null, do not react to taps.
 */
package com.obtazo.nemo.message.view;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.friend.model.FriendManager;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.ImageLoader;

import java.text.SimpleDateFormat;

public abstract class AbstractMessageOtherView extends AbstractMessageView {
	/**
	 * Kept so the avatar listener can check whether it belongs to an Activity before starting one.
	 */
	protected final Context context;
    private final int layoutResourceId;
    protected final ImageLoader imageLoader;

    RelativeLayout bodyLayout;
    TextView createTime;
    protected TextView sender;
    final SimpleDateFormat createTimeFormat = new SimpleDateFormat("HH:mm");
    ImageView senderIcon;
    private final boolean isOneToOne;

    public AbstractMessageOtherView(Context context, int layoutResourceId, ImageLoader imageLoader, boolean isOneToOne) {
		super(context);
		this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.imageLoader = imageLoader;
		this.isOneToOne = isOneToOne;
	}
	
	abstract void initBubbleBody(ViewGroup bubbleRoot);

    abstract void updateBubbleBody(DomainMessage message);

    @Override
    public void initMessageBody(ViewGroup root) {
        LayoutInflater.from(getContext()).inflate(layoutResourceId, root);
        senderIcon = (ImageView) findViewById(R.id.senderIcon);
        sender = (TextView) findViewById(R.id.senderName);
        // The name is 4sp and the time 8sp below the preferred font size.
        sender.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 4);
        bodyLayout = (RelativeLayout) findViewById(R.id.bubbleLayout);
		createTime = (TextView) findViewById(R.id.textMessageCreateTimeTextView);
		createTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, NemoManagers.pref.getFontSize() - 8);
		initBubbleBody(bodyLayout);
		
		senderIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    Account friend = (Account) tag;
                    // The timeline is opened only from an Activity context, and the analytics
                    // event is recorded just before the start.
                    if (context instanceof Activity) {
                        AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.chatting);
                        context.startActivity(TimelineActivity.createIntent(context, friend.getId()));
                    }
                }
            }
        });
	}
	
    @Override
    public void onRecycle() {
        super.onRecycle();
        // Clears the avatar so a reused view does not show the previous sender until
        // updateMessageBody loads the next one.
        senderIcon.setImageDrawable(null);
    }

	@Override
	public final void updateMessageBody(DomainMessage message) {
	    FriendManager friendManager = NemoManagers.friendManager;

		updateBubbleBody(message);
		createTime.setText(createTimeFormat.format(message.getCreateTime()));
		sender.setText(friendManager.getNickname(getContext(), message.getSenderId()));

        AvatarIcon avatarIcon;
        if (Account.isRobot(message.getSenderId())) {
            avatarIcon = new AvatarIcon(AccountIconFactory.createRobot(40, 40));
            imageLoader.loadImage(senderIcon, avatarIcon);
            // Robot accounts get no tag, which turns their avatar tap into a no-op.
            senderIcon.setTag(null);
        } else {
            Account friend = friendManager.findFriendByFriendId(message.getSenderId());
            avatarIcon = new AvatarIcon(AccountIconFactory.create(friend, 40, 40));
            imageLoader.loadImage(senderIcon, avatarIcon);
            senderIcon.setTag(friend);
        }
	}
}
