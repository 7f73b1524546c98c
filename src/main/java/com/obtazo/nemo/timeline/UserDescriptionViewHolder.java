/*
 * Shows a profile's self-description in a timeline row, with emoji spans applied to the text. On
 * the viewer's own profile the row stays visible even with no text, showing a hint and a click
 * listener that starts editing.
 */
package com.obtazo.nemo.timeline;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.model.account.AccountInfoDto;

import org.apache.commons.lang3.StringUtils;

class UserDescriptionViewHolder extends RecyclerView.ViewHolder {
    public static UserDescriptionViewHolder create(ViewGroup parent) {
        return new UserDescriptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_user_description, parent, false));
    }
    private final TextView messageTextView;

    public UserDescriptionViewHolder(View itemView) {
        super(itemView);
        messageTextView = (TextView) itemView.findViewById(R.id.messageTextView);
    }

    /**
     * A null info leaves the row exactly as it was last bound.
     */
    public void bind(AccountInfoDto accountInfoDto, View.OnClickListener onClickListener) {
        if (accountInfoDto != null) {
            if (StringUtils.isNotEmpty(accountInfoDto.getDescription())) {
                String description = accountInfoDto.getDescription();
                Spannable spannable = new SpannableString(description);
                // The spans are added to the Spannable before it is set, so the text shows with
                // its emoji from the start.
                EmojiUtil.setEmojiSpan(itemView.getContext(), spannable);
                messageTextView.setText(spannable);
                messageTextView.setVisibility(View.VISIBLE);
            } else {
                messageTextView.setVisibility(View.GONE);
            }
            // On the viewer's own profile the view is shown even when the description is empty, so
            // the hint appears and a tap opens editing. The listener is cleared for other users.
            if (StringUtils.equals(NemoManagers.pref.getUid(), accountInfoDto.getUid())) {
                messageTextView.setHint(R.string.user_description_hint);
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setOnClickListener(onClickListener);
            } else {
                // Holders are recycled, so without this a listener bound for the viewer's own
                // profile could stay attached to a row showing another user's description.
                messageTextView.setOnClickListener(null);
            }
        }
    }
}
