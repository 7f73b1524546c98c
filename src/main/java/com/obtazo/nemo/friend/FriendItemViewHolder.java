/*
 * Caches the child views of one friend-list row and sets their content; it is a plain holder, not
 * a RecyclerView.ViewHolder. Views that show optional information are set to GONE when their value
 * is blank or false, so they take no space in the layout. The member icon view carries the tag and
 * click listener, while images load into a separate icon view.
 */
package com.obtazo.nemo.friend;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.LoadableImage;

import org.apache.commons.lang3.StringUtils;

public class FriendItemViewHolder {

    private final View background;
    private final TextView name;
    private final TextView nameFromContact;
    private final TextView friendState;
    private final ImageView icon;
    private final View isNewFriendImageView;
    private final View itemFriendMemberIcon;
    private final View itemFriendTriangle;
    private final View itemFriendPressedMask;

    public FriendItemViewHolder(View v) {
        this.background = v.findViewById(R.id.itemFriendBackground);
        this.name = (TextView) v.findViewById(R.id.itemFriendNameTextView);
        this.nameFromContact = (TextView) v.findViewById(R.id.itemFriendNameFromContactTextView);
        this.friendState = (TextView) v.findViewById(R.id.itemFriendStateTextView);
        this.icon = (ImageView) v.findViewById(R.id.itemFriendIconImageView);
        this.isNewFriendImageView = v.findViewById(R.id.isNewFriendImageView);
        this.itemFriendMemberIcon = v.findViewById(R.id.itemFriendMemberIcon);
        this.itemFriendTriangle = v.findViewById(R.id.itemFriendTriangle);
        this.itemFriendPressedMask = v.findViewById(R.id.itemFriendPressedMask);
    }

    public void setBackground(int resId) {
        background.setBackgroundResource(resId);
    }

    /**
     * A null, empty or whitespace-only text hides the label entirely instead of showing an empty
     * line.
     */
    public void setFriendState(CharSequence text) {
        if (StringUtils.isBlank(text)) {
            friendState.setVisibility(View.GONE);
        } else {
            friendState.setVisibility(View.VISIBLE);
            friendState.setText(text);
        }
    }

    /**
     * The image loads into itemFriendIconImageView, not into itemFriendMemberIcon, which holds the
     * tag and listener.
     */
    public void setIcon(ImageLoader iconLoader, LoadableImage loadable) {
        iconLoader.loadImage(icon, loadable);
    }

    /**
     * The triangle and the pressed mask are always shown or hidden together as the clickable cue.
     */
    public void setIconClickable(boolean clickable) {
        itemFriendTriangle.setVisibility(clickable ? View.VISIBLE : View.GONE);
        itemFriendPressedMask.setVisibility(clickable ? View.VISIBLE : View.GONE);
    }

    /**
     * Lets the icon's click listener read which row item was tapped from the clicked view.
     */
    public void setIconTag(Object tag) {
        itemFriendMemberIcon.setTag(tag);
    }

    public void setIsNew(boolean b) {
        isNewFriendImageView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setName(CharSequence name) {
        // The SPANNABLE buffer type lets the displayed text be retrieved as a Spannable, for
        // example to style part of it afterwards.
        this.name.setText(name, TextView.BufferType.SPANNABLE);
    }

    /**
     * The contact name line is hidden when blank; otherwise it is shown with the same spannable
     * buffer type as the main name.
     */
    public void setName(CharSequence name, CharSequence nameFromContact) {
        setName(name);
        if (StringUtils.isBlank(nameFromContact)) {
            this.nameFromContact.setVisibility(View.GONE);
        } else {
            this.nameFromContact.setVisibility(View.VISIBLE);
            this.nameFromContact.setText(nameFromContact, TextView.BufferType.SPANNABLE);
        }
    }

    public void setOnIconClickListener(View.OnClickListener listener) {
        itemFriendMemberIcon.setOnClickListener(listener);
    }

}
