/*
 * Lists every ForumAbuseReason constant, in declaration order, as rows of an adapter view; the
 * position doubles as the item id, and each row shows a localized label for its reason.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.ForumAbuseReason;
import com.obtazo.nemo.util.Contexts;

import java.util.Locale;

class ForumAbuseReasonAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return ForumAbuseReason.values().length;
    }

    @Override
    public ForumAbuseReason getItem(int position) {
        return ForumAbuseReason.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        View itemView;
        // Reuses a recycled row when given one and inflates a new one only otherwise.
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_forum_abuse_reason, parent, false);
        } else {
            itemView = convertView;
        }

        ForumAbuseReason reason = getItem(position);
        TextView abuseReasonTextView = (TextView) itemView.findViewById(R.id.abuseReasonTextView);

        // The label is found by name: a constant named, say, SPAM resolves the string resource
        // report_reason_spam. Locale.US keeps lowercasing independent of the device language,
        // which could otherwise change letters such as I.
        int stringResourceId = Contexts.getStringResourceId(context, "report_reason_" + reason.name().toLowerCase(Locale.US));

        abuseReasonTextView.setText(stringResourceId);

        return itemView;
    }
}
