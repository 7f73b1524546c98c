/*
 * Lists members of a chat group whom the user could still add as friends. The constructor builds
 * three fixed rows plus a "more" button once. update filters the group's members, sorts them,
 * fills the rows and hides the unused ones. Rows, their icons and the button carry a member id or
 * the group as their tag. The click handlers read these tags to open a member's timeline or the
 * group screen for adding friends. setImageLoader must be called before any row is filled, because
 * row icons load through it.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.friend.model.FriendStateComparator;
import com.obtazo.nemo.group.ChatGroupInfoActivity;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MembersToAddView extends LinearLayout { 
	
	/**
	 * Number of rows built in the constructor; update shows at most this many members and offers
	 * the more button when there are more.
	 */
	private static final int MAX_MEMBER_TO_SHOW = 3;

	private final ViewHolder[] memberViews;
	private final Button moreButton;
	private ImageLoader imageLoader;
	
	public MembersToAddView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.memberViews = new ViewHolder[MAX_MEMBER_TO_SHOW];
		
		setOrientation(VERTICAL);
		
		// Each row is 300 units wide after conversion by NemoUIs.toPixel, and all rows share this
		// one LayoutParams object.
		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(NemoUIs.toPixel(context, 300), LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < MAX_MEMBER_TO_SHOW; i++) {
			memberViews[i] = new ViewHolder();
			memberViews[i].row = LayoutInflater.from(context).inflate(R.layout.view_member_to_add, null);
			memberViews[i].row.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hidden rows have a null tag, so clicks on them do nothing. A visible row
					// opens the timeline only when findFriendByFriendId returns an account for the
					// id.
					String memberUid = (String) v.getTag();
					if (memberUid != null) {
						Account member = NemoManagers.friendManager.findFriendByFriendId(memberUid);
						if (member != null) {
							AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.chat_group_member);
							Intent intent = TimelineActivity.createIntent(context, memberUid);
							getContext().startActivity(intent);							
						}
						
					}
				}
			});
			memberViews[i].name = (TextView) memberViews[i].row.findViewById(R.id.memberText);
			memberViews[i].iconImage = (ImageView) memberViews[i].row.findViewById(R.id.itemFriendIconImageView);
			memberViews[i].icon = memberViews[i].row.findViewById(R.id.memberIcon);
			memberViews[i].icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the row handler, the icon opens the timeline for any non-null id
					// without looking the account up.
					String memberUid = (String) v.getTag();
					if (null != memberUid) {
						AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.chat_group_member);
						Intent intent = TimelineActivity.createIntent(context, memberUid);
						getContext().startActivity(intent);
					}
				}
			});
			// The triangle and pressed mask are made visible once here; nothing later changes
			// them.
			View triangle = memberViews[i].row.findViewById(R.id.itemFriendTriangle);
			triangle.setVisibility(View.VISIBLE);
			View mask = memberViews[i].row.findViewById(R.id.itemFriendPressedMask);
			mask.setVisibility(View.VISIBLE);
			addView(memberViews[i].row, rowLayoutParams);
		}
		
		this.moreButton = new Button(context);
		LinearLayout.LayoutParams moreButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		moreButton.setText(R.string.add_more_friends);
		moreButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// update sets this tag to the group only when it shows the button, so a visible
				// button normally carries the group.
				ChatGroup chatGroup = (ChatGroup) v.getTag();
				Intent intent = ChatGroupInfoActivity.createIntentForAddFriend(getContext(), chatGroup.getTopic());
				getContext().startActivity(intent);
			}
		});
		addView(moreButton, moreButtonParams);
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	public void update(ChatGroup chatGroup) {
		// Friends and blocked accounts are removed through the iterator, leaving only addable
		// accounts; the returned list must therefore support remove.
		List<Account> inviteeInTopic = chatGroup.getMembers();
		Iterator<Account> it = inviteeInTopic.iterator();
		while (it.hasNext())
		{
			Account invitee = it.next();
			if (invitee.isFriend() || invitee.isBlocked())
			{
				it.remove();
			}
		}
		// The whole view is hidden when no addable member remains; rows and button keep their
		// previous state underneath.
		if (inviteeInTopic.isEmpty()) {
			// No member can be added. hide this view.
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
			// Sorting happens before truncation, so FriendStateComparator decides which members
			// take the three rows.
			Collections.sort(inviteeInTopic, new FriendStateComparator());
			// Holds the filtered count before subList. For example, 5 candidates show 3 rows and
			// the more button, 3 show 3 rows without it, and 1 shows one row and hides two.
			int moreMember = inviteeInTopic.size();
			inviteeInTopic = inviteeInTopic.subList(0, Math.min(inviteeInTopic.size(), MAX_MEMBER_TO_SHOW));
			
			for (int i = 0; i < MAX_MEMBER_TO_SHOW; i++) {
				if (inviteeInTopic.size() > i) {
					updateRowWithMember(memberViews[i], inviteeInTopic.get(i));
				} else {
					updateRowWithoutMember(memberViews[i]);
				}
			}
			
			if (moreMember > MAX_MEMBER_TO_SHOW) {
				this.moreButton.setVisibility(View.VISIBLE);
				this.moreButton.setTag(chatGroup);
			} else {
				this.moreButton.setVisibility(View.GONE);
				this.moreButton.setTag(null);
			}
		}
	}

	/**
	 * The member id goes on both the row and its icon so that either click handler can find it;
	 * the icon is requested at 52 by 52.
	 */
	private void updateRowWithMember(ViewHolder row, Account invitee) {
		row.row.setVisibility(View.VISIBLE);
		row.row.setTag(invitee.getId());
		row.name.setText(invitee.getScreenName());
		row.icon.setTag(invitee.getId());
		imageLoader.loadImage(row.iconImage, AccountIconFactory.create(invitee, 52, 52));
	}
	
	/**
	 * Clearing both tags makes the click handlers ignore this row while it is hidden.
	 */
	private void updateRowWithoutMember(ViewHolder row) {
		row.row.setVisibility(View.GONE);
		row.row.setTag(null);
		row.icon.setTag(null);
	}
	
	/**
	 * Shows one given account in the first row and hides the other rows and the more button,
	 * whatever update showed before.
	 */
	public void updateWithInvitedUser(Account friend) {
		this.setVisibility(View.VISIBLE);
		updateRowWithMember(memberViews[0], friend);
		for (int i = 1; i < MAX_MEMBER_TO_SHOW; i++) {
			updateRowWithoutMember(memberViews[i]);
		}
		this.moreButton.setVisibility(View.GONE);
	}
	
	/**
	 * Keeps one row's inflated views so update does not look them up again.
	 */
	private class ViewHolder {
		TextView name;
		ImageView iconImage;
		View icon;
		View row;
	}

}
