/*
 * Shows the shared-media history of one chat group as a tabbed pager, with one
 * MediaHistoryFragment per MediaTab value; each fragment is handed the launch intent's extras plus
 * its own tab. While it is alive it holds a binding to FileTransferAndroidService and a
 * MediaShareBoardReceiver, and both call updateDownloadingList; the history adapters read the
 * result through getDownloadingList to mark cells as downloading. It also plays voice messages one
 * at a time, tracking the current one in playingVoiceMessageId. Setup runs in onLoggedInCreate
 * only when the intent carries a chat group, and onDestroy undoes each part that was set up.
 */
package com.obtazo.nemo.chat.media.board;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.FileTransferInfo;
import com.obtazo.nemo.chat.ImageViewerActivity;
import com.obtazo.nemo.chat.voice.VoiceMessageRecorder;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.home.SpaceTabFragmentsFactory;
import com.obtazo.nemo.home.SpaceTabPagerAdapter;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class MediaShareBoardActivity extends BaseFragmentActivity{
    public static final String KEY_CHAT_GROUP = "KEY_CHAT_GROUP_TOPIC";
    public static final String KEY_TAB = "KEY_TAB_ID";
    private static final String KEY_MESSAGE_TYPE = "KEY_MESSAGE_TYPE";
    public static final int PAGE = 50;
    
    private  MediaShareBoardReceiver chatGroupMediaShareBoardReceiver;
    
    /**
     * Declaration order is the tab order, because the pager factory maps a position to
     * values()[position]: PHOTO is tab 0 and MUSIC is tab 4. Reordering the constants reorders the
     * tabs.
     */
    public enum MediaTab {
        PHOTO(R.string.photo),
        PAINT(R.string.paint),
        VIDEO(R.string.video),
        VOICE(R.string.voice),
        MUSIC(R.string.music);

        private int titleId;
        
        private MediaTab(int titleId) {
            this.titleId = titleId;
        }
        
        /**
         * The string resource is resolved at call time against the given context, not stored.
         */
        public String getTitle(Context context) {
            return context.getString(titleId);
        }
    }
    
    public MediaShareBoardActivity() {}
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing board instance in the task
     * instead of stacking a second board on top.
     */
    public static Intent createIntent(Context context, ChatGroup chatGroup) {
        Intent intent = new Intent(context, MediaShareBoardActivity.class);
        intent.putExtra(KEY_CHAT_GROUP, chatGroup);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    /**
     * Looks up the chat group by the message's topic and returns null when none matches, so
     * callers must check the result before starting it. It also records the message's simple class
     * name under KEY_MESSAGE_TYPE.
     */
    public static Intent createIntent(ImageViewerActivity context, IMediaMessage media) {
        ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(media.getChatGroupTopic());
        if(chatGroup == null) {
            return null;
        }
        Intent intent = new Intent(context, MediaShareBoardActivity.class);
        intent.putExtra(KEY_CHAT_GROUP, chatGroup);
        intent.putExtra(KEY_MESSAGE_TYPE, media.getClass().getSimpleName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    /**
     * Returns null when the extra is absent, and onLoggedInCreate treats that as a failed launch.
     */
    private static ChatGroup getChatGroup(Intent intent) {
        return (ChatGroup)intent.getSerializableExtra(KEY_CHAT_GROUP);
    }
    
    /**
     * Set as soon as bindService is called, so doUnbindService unbinds only after a bind was
     * requested, and at most once.
     */
    private boolean isFileTransferServiceBound;
    /**
     * Null until the service connects and again after it disconnects; updateDownloadingList skips
     * the refresh while it is null.
     */
    private FileTransferInfo fileTransferInfo;
    private void doBindService() {
        bindService(new Intent(this, FileTransferAndroidService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        isFileTransferServiceBound = true;
    }
    
    
    private void doUnbindService() {
        if (isFileTransferServiceBound) {
            unbindService(serviceConnection);
            isFileTransferServiceBound = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            fileTransferInfo = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The list is refreshed as soon as the service becomes available, because nothing
            // could be read from it before this point.
            fileTransferInfo =  ((FileTransferAndroidService.LocalBinder) binder).getFileTransferInfo();
            updateDownloadingList();
        }
    };
    
    /**
     * Starts empty so adapters can query it before the service connects. updateDownloadingList
     * replaces this reference instead of changing the list in place.
     */
    private List<RemoteKeyPath> downloadList = new ArrayList<RemoteKeyPath>();
    public List<RemoteKeyPath> getDownloadingList() {
        return downloadList;
    }

    
    @Override
    protected void onDestroy() {
        // Each teardown step is guarded because onLoggedInCreate skips all setup when there is no
        // chat group, which leaves the receiver and recorder null and the service unbound.
        doUnbindService();        
        if (chatGroupMediaShareBoardReceiver != null) {
            chatGroupMediaShareBoardReceiver.unregisterAction(this);  
        }
        if(voiceRecorder != null) {
            voiceRecorder.terminate();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_media_share_board);
        ChatGroup chatGroup = getChatGroup(getIntent());
        // With no chat group the user sees an error toast, the caller gets RESULT_CANCELED, and no
        // tabs, receiver, recorder or service binding are created.
        if(chatGroup == null) {
            Toast.makeText(this, R.string.error_please_try_later, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            initToolbar();
            initTab();
            voiceRecorder = new VoiceMessageRecorder();
            //Register receiver
            chatGroupMediaShareBoardReceiver = new MediaShareBoardReceiver(this);
            chatGroupMediaShareBoardReceiver.registerAction(this);
            doBindService();
        }
    }

    private void initTab() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // Converts 4dp to pixels for the gap between pages; at density 2.0 that is 8px, and the
        // int cast truncates any fraction.
        int pageMargin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        SpaceTabFragmentsFactory<MediaTab> fragmentFactory = new SpaceTabFragmentsFactory<MediaTab>() {

            @Override
            public Fragment newInstance(int position) {
                Fragment fragment = new MediaHistoryFragment();
                // Each fragment's arguments are the launch extras, which hold the chat group under
                // KEY_CHAT_GROUP, plus its own MediaTab under KEY_TAB.
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable(KEY_TAB, MediaTab.values()[position]);
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return MediaTab.values().length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return MediaTab.values()[position].getTitle(MediaShareBoardActivity.this);
            }

            @Override
            public MediaTab getTag(int position) {
                return MediaTab.values()[position];
            }

            @Override
            public int getPosition(MediaTab tag) {
                // Returns -1 for a tag that is not a MediaTab value, such as null.
                return ArrayUtils.indexOf(MediaTab.values(), tag);
            }
        };
        SpaceTabPagerAdapter tabAdapter = new SpaceTabPagerAdapter(getSupportFragmentManager(), fragmentFactory);
        pager.setAdapter(tabAdapter);
        tabs.setViewPager(pager);
    }
    
    @Override
    protected ActionBarStyle getActionBarStyle() {
        // The layout's Toolbar is installed as the action bar in initToolbar instead.
        return ActionBarStyle.NO;
    }
    
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.chat_group_media_history_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation button just finishes this activity.
                finish();
            }
        });
    }
    
    //-----------------play voice----------------------
    private VoiceMessageRecorder voiceRecorder;
    /**
     * Always stops current playback first. If the message's id is the one recorded as playing, it
     * only clears the id, turning playback off; otherwise it records the new id and starts playing
     * the file.
     */
    private void playVoiceMessage(File f, VoiceMessage vm) {
        voiceRecorder.stop();
        if(playingVoiceMessageId.equals(vm.getMessageId())) {
            playingVoiceMessageId = "";
        } else {
            playingVoiceMessageId = vm.getMessageId();
            voiceRecorder.startPlay(f, new VoiceMessageRecorder.OnAudioPlayProgressListener() {
                @Override
                public void onProgress(long elapsedTimeMillis) {}
                @Override
                public void onFail(Exception e) {
                    // Clearing the id on failure or completion is what lets
                    // playVoiceMessage(String) start another message later instead of showing the
                    // already-playing toast.
                    playingVoiceMessageId = "";
                }
                @Override
                public void postDecode() {}
                @Override
                public void onComplete() {
                    voiceRecorder.stop();
                    playingVoiceMessageId = "";
                }
            }, new Handler());
        }
    }
    /**
     * An empty string means nothing is playing; otherwise it holds the id of the message being
     * played.
     */
    private String playingVoiceMessageId= "";
    /**
     * Handles three cases. If the id matches the one playing, playback stops, but only while the
     * recorder still reports playing. If a different message is playing, only a toast is shown.
     * Otherwise the message is looked up, its local file resolved, and playback started. For
     * example, tapping message A and then message B shows the toast until A finishes or fails.
     */
    public void playVoiceMessage(String messageId) {
        if(playingVoiceMessageId.equals(messageId)) {
            if(voiceRecorder.isPlaying()){
                stopVoiceMessage();
            }
        } else {
            if(!StringUtils.isBlank(playingVoiceMessageId)) {
                NemoUIs.showToast(this,R.string.voice_msg_is_playing);
            } else {
                VoiceMessage vm = (VoiceMessage)NemoManagers.chattingManager.findMessage(messageId);
                File f = vm.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
                playVoiceMessage(f, vm);
            }
        }
        
    }
    private void stopVoiceMessage() {
        voiceRecorder.stop();
        playingVoiceMessageId = "";
    }

    /**
     * Called from the service connection and from MediaShareBoardReceiver on each transfer event;
     * while the service is not connected the previous list stays in place.
     */
    public void updateDownloadingList() {
        if(fileTransferInfo != null) {
            downloadList = fileTransferInfo.listDownloading();            
        }
    }

}
