/*
 * Plays the audio messages of one chat group, starting from the message whose id arrives in the
 * intent. On create it keeps only messages whose media file exists locally and hands them to
 * AudioPlayerListAdapter, which owns the checked position. One MediaPlayer is reset and prepared
 * again for each track in prepareMusic. initAudioInfo is the central step: it prepares the checked
 * track, fills the sender, title, art and timing views, and skips forward past tracks that fail. A
 * Handler poll every 100 ms moves the seek bar while playing, and completion advances to the next
 * track.
 */
package com.obtazo.nemo.chat;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.util.Files;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AudioPlayerActivity extends BaseActivity {

    /**
     * Intent extra key holding the id of the message to start with.
     */
    public static final String MSG_UID = "MSG_UID";
    private MediaPlayer mediaPlayer;
    private String msgId;
    private TextView sender;
    private TextView audioTitle;
    private TextView time;
    private ImageView albumArt;
    private TextView duration;
    private ListView audioPlayerListView;
    private ImageButton playBtn;
    private ImageButton nextBtn;
    private ImageButton prevBtn;
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    /**
     * Formats millisecond positions as minutes and seconds. UTC keeps the local offset out of the
     * value, so 75000 ms shows 01:15. Positions of an hour or more show only the minutes within
     * the hour.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private final List<AudioMessage> audioMessages = new ArrayList<AudioMessage>();
    private AudioPlayerListAdapter adapter;

    private void findViews() {
        sender = (TextView) findViewById(R.id.senderTextView);
        audioTitle = (TextView) findViewById(R.id.audioTitleTextView);
        time = (TextView) findViewById(R.id.audioTime);
        albumArt = (ImageView) findViewById(R.id.audioAlbumArt);
        duration = (TextView) findViewById(R.id.audioDuration);
        audioPlayerListView = (ListView) findViewById(R.id.audioPlayerList);
        playBtn = (ImageButton) findViewById(R.id.playBtn);
        prevBtn = (ImageButton) findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(onPrevBtnClickListener());
        nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(onNextBtnClickListener());
        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    playBtn.setImageResource(R.drawable.btn_audio_player_play);
                    mediaPlayer.pause();
                } else {
                    playMusic();
                }

            }
        });
        seekBar = (SeekBar) findViewById(R.id.audioSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only while the user drags, so setProgress calls from the poll in updateSeekBar
            // never trigger seekTo.
            private boolean isUserTouch = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The null check covers events that arrive after onDestroy has released the
                // player.
                if (isUserTouch && mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                    time.setText(timeFormat.format(mediaPlayer.getCurrentPosition()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isUserTouch = false;
            }
        });
    }

    /**
     * Works on the adapter's checked item. If prepare fails, it shows a toast with the title and
     * moves forward through nextMusic, which calls back here. Unplayable tracks are therefore
     * skipped in a chain until one prepares or the last item is reached, and the failing call
     * returns false. needPlay chooses between starting playback and only showing the track paused.
     */
    private boolean initAudioInfo(boolean needPlay) {
        AudioMessage message = adapter.getItem(adapter.getCheckedPosition());
        if (!prepareMusic()) {
            String warning = getResources().getString(R.string.cant_play_audio);
            Toast.makeText(this, String.format(warning, message.getTitle()), Toast.LENGTH_SHORT).show();
            nextMusic(needPlay);
            return false;
        } else {
            if (needPlay) {
                playMusic();
            }
            String senderId = message.getSenderId();
            String senderName = "";
            // The sender name is the user's own nickname for their own messages, otherwise the
            // friend's screen name, and empty when the sender is not a known friend.
            if (NemoManagers.pref.getUid().equals(senderId)) {
                senderName = NemoManagers.pref.getNickname();
            } else {
                Account findFriendByFriendId = NemoManagers.friendManager.findFriendByFriendId(senderId);
                if (findFriendByFriendId != null) {
                    senderName = findFriendByFriendId.getScreenName();
                }
            }
            sender.setText(senderName);
            audioTitle.setText(message.getTitle());
            File thumbnailFile = message.getLocalKeyPath(true).toFile(NemoManagers.nemoFileService);
            if (Files.exists(thumbnailFile)) {
                albumArt.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
            } else {
                albumArt.setImageResource(R.drawable.music_icon_normal);
            }
            // The maximum is the duration in milliseconds, so progress values and seekTo positions
            // share one unit.
            seekBar.setMax(mediaPlayer.getDuration());

            duration.setText(timeFormat.format(mediaPlayer.getDuration()));
            time.setText(timeFormat.format(0));
            seekBar.setProgress(0);
            audioPlayerListView.setSelection(adapter.getCheckedPosition());
            updateButtonEnabled();
            return true;
        }
    }

    /**
     * Moves only if a next item exists. Playback continues when the old track was playing or when
     * forcePlay is set. Completion passes true because the player is no longer playing when it
     * fires. The next button passes false, so a paused track stays paused on the new one.
     */
    private void nextMusic(boolean forcePlay) {
        if (adapter.tryNext()) {
            boolean needPlay = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                needPlay = true;
            }
            initAudioInfo(forcePlay || needPlay);
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field stops the pending seek-bar refresh and the seek listener. Only a
        // playing player is stopped: one that was never prepared refuses stop.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.audio_player_title);
        setContentView(R.layout.activity_audio_player);
        // The player is created before any early finish, so onDestroy has a player to release even
        // when the list turns out empty.
        mediaPlayer = new MediaPlayer();
        findViews();

        msgId = getIntent().getStringExtra(MSG_UID);
        AudioMessage message = (AudioMessage) NemoManagers.chattingManager.findMessage(msgId);
        // Requests every audio message of the same chat group topic, with 0 and Integer.MAX_VALUE
        // as the bounds.
        List<AudioMessage> messages = NemoManagers.chattingManager.listAllMessagesByType(message.getChatGroupTopic(),
                AudioMessage.class.getSimpleName(), 0, Integer.MAX_VALUE);
        for (AudioMessage audioMessage : messages) {
            File mediaFile = audioMessage.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
            // Messages whose media file is missing locally are left out of the list.
            if (Files.exists(mediaFile)) {
                audioMessages.add(audioMessage);
            }
        }
        // With no playable files the adapter is never created and the activity finishes at once.
        if (audioMessages.isEmpty()) {
            Toast.makeText(AudioPlayerActivity.this, R.string.warning_audio_player_activity_empty_files, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            adapter = new AudioPlayerListAdapter(AudioPlayerActivity.this, NemoManagers.nemoFileService, audioMessages);
            // Checks the launching message, or the first row if its file was missing and the
            // message was filtered out.
            adapter.setItemChecked(message);
            audioPlayerListView.setAdapter(adapter);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Shows the bar full before advancing. On the last track nextMusic does
                    // nothing, so the view stays at the end with the play icon.
                    seekBar.setProgress(mediaPlayer.getDuration());
                    time.setText(timeFormat.format(mediaPlayer.getDuration()));
                    playBtn.setImageResource(R.drawable.btn_audio_player_play);
                    nextMusic(true);
                }
            });
            initAudioInfo(true);
            updateSeekBar();
            audioPlayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switchMusic(position);
                }

                // A tapped row starts playing if it prepares, whatever the previous state was.
                private void switchMusic(int position) {
                    adapter.setItemChecked(position);
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    initAudioInfo(true);
                }
            });
        }
    }

    private View.OnClickListener onNextBtnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nextMusic(false);
            }
        };
    }

    private View.OnClickListener onPrevBtnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prevMusic();
            }
        };
    }

    /**
     * Restarts the poll in updateSeekBar, because that chain ends whenever the player is not
     * playing.
     */
    private void playMusic() {
        playBtn.setImageResource(R.drawable.btn_audio_player_pause);
        mediaPlayer.start();
        updateSeekBar();
    }

    /**
     * reset returns the player to idle from any state, which setDataSource requires. Any exception
     * from the data source or from prepare, such as an unreadable file, yields false for
     * initAudioInfo to handle.
     */
    private boolean prepareMusic() {
        AudioMessage audioMessage = adapter.getItem(adapter.getCheckedPosition());
        File mediaFile = audioMessage.getLocalKeyPath(false).toFile(NemoManagers.nemoFileService);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.fromFile(mediaFile));
            mediaPlayer.prepare();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Works like nextMusic but without forcePlay, so playback continues only if it was running. If
     * the previous track fails to prepare, initAudioInfo moves forward again and lands back on the
     * track selected before.
     */
    private void prevMusic() {
        if (adapter.tryPrev()) {
            boolean needPlay = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                needPlay = true;
            }
            initAudioInfo(needPlay);
        }
    }

    /**
     * With a single item both buttons end up disabled.
     */
    private void updateButtonEnabled() {
        nextBtn.setEnabled(true);
        prevBtn.setEnabled(true);
        if (adapter.isLast()) {
            nextBtn.setEnabled(false);
        }
        if (adapter.isFirst()) {
            prevBtn.setEnabled(false);
        }
    }

    /**
     * Each run reposts itself after 100 ms while the player plays. The chain stops on pause, stop
     * or completion, or after onDestroy nulls the player.
     */
    public void updateSeekBar() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    time.setText(timeFormat.format(mediaPlayer.getCurrentPosition()));
                    updateSeekBar();
                }
            }
        }, 100);
    }
}
