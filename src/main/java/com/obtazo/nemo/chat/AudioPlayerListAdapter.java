/*
 * Backs the player's ListView with the given audio messages and keeps the one checked position
 * that the activity uses as the current track. setItemChecked, tryNext and tryPrev move that
 * position and redraw the list. isFirst and isLast report whether the position is at either end,
 * and getView styles the checked row as highlighted.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.storage.NemoFileService;

import java.io.File;
import java.util.List;

public class AudioPlayerListAdapter extends BaseAdapter {

    private final Context context;

    private final NemoFileService nemoFileService;

    private final List<AudioMessage> audioMessages;

    /**
     * -1 means nothing is checked yet; the activity sets a position before reading an item. With
     * an empty list isLast is true at -1, because getCount() - 1 is also -1.
     */
    private int checkedPosition = -1;

    public AudioPlayerListAdapter(Context context, NemoFileService nemoFileService, List<AudioMessage> audioMessages) {
        this.context = context;
        this.nemoFileService = nemoFileService;
        this.audioMessages = audioMessages;
    }

    protected int getCheckedPosition() {
        return checkedPosition;
    }

    @Override
    public int getCount() {
        return audioMessages.size();
    }

    @Override
    public AudioMessage getItem(int position) {
        return audioMessages.get(position);
    }

    /**
     * Ids are positions, so they do not stay tied to an item when the data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // View-holder reuse: a recycled row keeps its holder in the tag, so findViewById runs only
        // once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_audio_player_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.audioPlayerIconView);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.audioPlayerAlbumArtImageView);
            viewHolder.audioTitle = (TextView) convertView.findViewById(R.id.audioPlayerTitleTextView);
            viewHolder.artist = (TextView) convertView.findViewById(R.id.audioPlayerArtistTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // get data
        AudioMessage message = getItem(position);
        if (message == null) {
            // fail to get data
            viewHolder.thumbnail.setImageResource(R.drawable.file_missing_icon);
            viewHolder.audioTitle.setText("");
            viewHolder.artist.setText("");
        } else {
            // A non-null file that does not exist or cannot be decoded gives a null bitmap, which
            // leaves the thumbnail blank.
            File mediaThumbnail = message.getLocalKeyPath(true).toFile(nemoFileService);
            if (mediaThumbnail != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(mediaThumbnail.getAbsolutePath());
                viewHolder.thumbnail.setImageBitmap(bitmap);
            } else {
                viewHolder.thumbnail.setImageResource(R.drawable.icon_audio_player_album_art);
            }
            viewHolder.audioTitle.setText(message.getTitle());
            viewHolder.artist.setText("");
        }
        // The selected state must be set before highlight, which reads it back.
        convertView.setSelected(checkedPosition == position);
        highlight(convertView, viewHolder);
        return convertView;
    }

    /**
     * Both branches set every style because recycled rows still carry the previous row's look.
     */
    private void highlight(View convertView, ViewHolder viewHolder) {
        if (convertView.isSelected()) {
            convertView.setBackgroundResource(R.drawable.item_audio_player_list_bg_pressed);
            viewHolder.icon.setImageResource(R.drawable.icon_audio_title_pressed);
            viewHolder.audioTitle.setTextColor(0xFF22ADA6);
            viewHolder.artist.setTextColor(0xFF22ADA6);
        } else {
            convertView.setBackgroundResource(R.drawable.item_audio_player_list_bg);
            viewHolder.icon.setImageResource(R.drawable.icon_audio_title);
            viewHolder.audioTitle.setTextColor(context.getResources().getColorStateList(R.color.item_audio_player_title_text));
            viewHolder.artist.setTextColor(context.getResources().getColorStateList(R.color.item_audio_player_title_text));
        }
    }

    public boolean isFirst() {
        return checkedPosition == 0;
    }

    public boolean isLast() {
        return checkedPosition == getCount() - 1;
    }

    /**
     * Compares with equals and checks the first match; if nothing matches, the first row is
     * checked.
     */
    public void setItemChecked(AudioMessage message) {
        for(int i=0;i<getCount();i++) {
            if(audioMessages.get(i).equals(message)) {
                setItemChecked(i);
                return;
            }
        }
        setItemChecked(0);
    }

    /**
     * There is no bounds check. notifyDataSetChanged makes the visible rows redraw so the
     * highlight follows the new position.
     */
    public void setItemChecked(int position) {
        checkedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * At the last row it returns false and leaves the position unchanged; nextMusic uses that
     * false to end its skip chain.
     */
    public boolean tryNext() {
        if (isLast()) {
            return false;
        }
        setItemChecked(checkedPosition + 1);
        return true;
    }

    /**
     * Mirrors tryNext at the first row.
     */
    public boolean tryPrev() {
        if (isFirst()) {
            return false;
        }
        setItemChecked(checkedPosition - 1);
        return true;
    }

    private static class ViewHolder {

        ImageView icon;

        ImageView thumbnail;

        TextView audioTitle;

        TextView artist;
    }
}
