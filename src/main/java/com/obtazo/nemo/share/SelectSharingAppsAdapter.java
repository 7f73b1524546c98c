/*
 * Feeds a list of apps that can share media. The share actions are looked up once in the
 * constructor by media type: video or image, while any other type gives an empty list. Each row
 * shows an app's name and icon. open configures the chosen action with text and a media URI, then
 * starts it. Positions index directly into the list fixed at construction.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.targetedintent.ShareAction;
import com.obtazo.nemo.targetedintent.TargetIntent;
import com.obtazo.nemo.targetedintent.TargetedAction;
import com.obtazo.nemo.targetedintent.TargetedIntentMatcher;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectSharingAppsAdapter extends BaseAdapter {

    /**
     * Caches a row's subviews in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView textView;
    }
    private final LayoutInflater mInflater;
    private final List<? extends ShareAction> shareImageTargetActions;
    private final Context context;
    ImageLoader imageLoader;

    public SelectSharingAppsAdapter(Context context, ImageLoader imageLoader, TargetIntent.Type type) {
        this.context = context;
        this.imageLoader = imageLoader;
        mInflater = LayoutInflater.from(context);
        if (type == TargetIntent.Type.VIDEO) {
            shareImageTargetActions = TargetedIntentMatcher.getShareVideoActivities(context);
        } else if (type == TargetIntent.Type.IMAGE) {
            shareImageTargetActions = TargetedIntentMatcher.getShareImageActivities(context);
        } else {
            shareImageTargetActions = new ArrayList<ShareAction>();
        }
    }

    @Override
    public int getCount() {
        return shareImageTargetActions.size();
    }

    @Override
    public ShareAction getItem(int position) {
        return shareImageTargetActions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since the list reference never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated and given a holder; recycled rows reuse the holder stored in
        // their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_select_sharing_app, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.itemTopicTitleTextView);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.itemFriendIconImageView);
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TargetedAction inviteAction = getItem(position);
        viewHolder.textView.setText(inviteAction.getAppName());
        viewHolder.icon.setImageDrawable(inviteAction.getAppIcon());
        return convertView;
    }

    /**
     * The position must be below getCount. The setters change the action object held in the list,
     * so text and URI stay on it after this call, and both are set before startActivity launches
     * it.
     */
    public void open(int position, Uri imageUri, String text) {
        ShareAction shareImageTargetAction = getItem(position);
        shareImageTargetAction.setText(text);
        shareImageTargetAction.setMediaUri(imageUri);
        shareImageTargetAction.startActivity(context);
    }
}
