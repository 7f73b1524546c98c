/*
 * Lets the user pick chat groups to share incoming content into. On a logged-in create it turns
 * the launching intent into one Sharable (video, photo, forwarded message, external media, raw
 * stream, YouTube link or text) and loads active chat groups into three tab adapters that share
 * one selection set. Single external images and image streams go to the image preview screen and
 * this activity finishes. Otherwise the share button runs the Sharable's share on a background
 * task against the selected groups, then finishes, first opening the app's chat screens when the
 * content came from outside.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.ImagePreviewActivity;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.util.BitlyService;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.util.DesignContract;
import com.obtazo.util.StringLean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SelectSharingChatGroupActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    
    /**
     * Boolean extra key; when true, external media is recorded under the detected_external_image
     * analytics channel instead of external_intent.
     */
    public static final String DETECT_EXTERNAL_IMAGE = "DETECT_EXTERNAL_IMAGE";
    
    /**
     * Shared text longer than this many characters is cut to this length before sending.
     */
    private static final int TEXT_MESSAGE_MAX_LIMIT = 5000;
    
    /**
     * Topics of the chosen chat groups; the same set is handed to all three adapters, so a
     * selection made under any tab is what the share button sends.
     */
    private final Set<String> selectedChatGroup = new HashSet<String>();

    private RecyclerView allChatGroupsListView;
    
    private Button shareBtn;

    private SelectSharingChatGroupAdapter recentChatsAdapter;
    
    private SelectSharingChatGroupAdapter oneToOneChatsAdapter;
    
    private SelectSharingChatGroupAdapter groupChatsAdapter;
    
    private String searchKeyword;

    private SearchView searchView;
    
    private View chatsBtn;
    private View friendsBtn;
    private View groupsBtn;
    
    private ImageLoader imageLoader;
    
    /**
     * Updates the share button label; the count shown is the size of the shared selection set, not
     * the selectedCount argument, so with two topics selected the label is the share string
     * followed by " (2)".
     */
    private final SelectSharingChatGroupAdapter.OnSelectedCountChangeListener onSelectedCountChangeListener = new SelectSharingChatGroupAdapter.OnSelectedCountChangeListener() {
        @Override
        public void onSelectedCountChange(int selectedCount) {
            if (selectedCount == 0) {
                shareBtn.setText(getString(R.string.share));
            } else {
                shareBtn.setText(getString(R.string.share) + " (" + selectedChatGroup.size() + ")");
            }
        }
    };
    
    /**
     * Builds a launch intent for detected pictures: one picture gives ACTION_SEND with a single
     * Uri in EXTRA_STREAM, any other count (including zero) gives ACTION_SEND_MULTIPLE with an
     * ArrayList of Uris, and both carry DETECT_EXTERNAL_IMAGE set to true.
     */
    public static Intent createExternalMediaFromDetectExternalImage(Context context, Collection<PictureInfo> pictureInfos) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (PictureInfo pictureInfo: pictureInfos) {
            uris.add(pictureInfo.getUri());
        }
        
        Intent intent = new Intent(context, SelectSharingChatGroupActivity.class);
        if (pictureInfos.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.putExtra(SelectSharingChatGroupActivity.DETECT_EXTERNAL_IMAGE, true);
        return intent;
    }
    
    /**
     * Reuses the photo's own intent and only retargets it to this activity, so the extras that
     * SharablePhoto.exists checks are kept.
     */
    public static Intent createSharePhotoFromMainIntent(Context context, SharablePhoto sharablePhoto) {
        Intent intent = sharablePhoto.createIntent();
        intent.setClass(context, SelectSharingChatGroupActivity.class);
        return intent;
    }
    
    /**
     * Applies the current keyword to all three tabs, so switching tabs keeps the same filter.
     */
    private void filterChatGroups() {
        recentChatsAdapter.filter(searchKeyword);
        oneToOneChatsAdapter.filter(searchKeyword);
        groupChatsAdapter.filter(searchKeyword);
    }
    
    /**
     * Returns a one-element array only for ACTION_SEND whose single stream Uri passes the
     * private-dir check and is resolved by Medias.findMediaFilePath; every other case returns null
     * so the caller can try the next source.
     */
    private MediaInfo[] getMediaInfosFromSendAction() {
        MediaInfo[] mediaInfos;
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            final Uri uri = this.retrivedUriFromIntentExtra();
            if (uri != null) {
                final MediaInfo mediaInfo = Medias.findMediaFilePath(this, uri);
                if (mediaInfo != null) {
                    mediaInfos = new MediaInfo[] {mediaInfo};
                } else {
                    mediaInfos = null;
                }
            } else {
                mediaInfos = null;
            }
        } else {
            mediaInfos = null;
        }
        return mediaInfos;
    }
    
    /**
     * For ACTION_SEND_MULTIPLE, Uris that Medias cannot resolve are dropped, and the result is an
     * empty array rather than null when none resolve; any other action returns null.
     */
    private MediaInfo[] getMediaInfosFromSendMultipleAction() {
        MediaInfo[] mediaInfos;
        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            List<MediaInfo> list = new ArrayList<MediaInfo>();
            for (Uri uri: retrivedUriArrayFromIntentExtra()) {
                final MediaInfo mediaInfo = Medias.findMediaFilePath(this, uri);
                if (mediaInfo != null) {
                    list.add(mediaInfo);
                }
            }
            mediaInfos = list.toArray(new MediaInfo[0]);
        } else {
            mediaInfos = null;
        }
        return mediaInfos;
    }
    
    /**
     * Copies the selection set into a list at click time, so later selection changes do not alter
     * the topics a running share uses.
     */
    private List<String> getSelectedChatGroupTopics() {
        List<String> selectedChatGroupTopics = new ArrayList<String>();
        for(String topic: selectedChatGroup){
            if(selectedChatGroup.contains(topic)){
                selectedChatGroupTopics.add(topic);
            }
        }
        return selectedChatGroupTopics;
    }
    
    /**
     * Picks the Sharable by checking sources in a fixed order: app video, app photo, forwarded
     * message, then external intents. External content is tried as resolvable media first, then a
     * raw stream Uri, then a YouTube link in EXTRA_TEXT, then plain text. Null means nothing
     * usable was found.
     */
    private Sharable getShareItem(final Intent intent) {
        Sharable share;
        if (SharableVideo.exists(intent)) {
            share = SharableVideo.fromIntent(intent);
        } else if (SharablePhoto.exists(intent)) {
            share = SharablePhoto.fromIntent(intent);
        } else if (Forward.exists(intent)) {
            share = Forward.fromIntent(intent);
        } else {    
            boolean fromDetectedExternalImage = getIntent().getBooleanExtra(DETECT_EXTERNAL_IMAGE, false);
            IAnalyticsService.ShareMediaVia shareMediaVia;
            if (fromDetectedExternalImage) {
                shareMediaVia = IAnalyticsService.ShareMediaVia.detected_external_image;
            } else {
                shareMediaVia = IAnalyticsService.ShareMediaVia.external_intent;
            }

            // A single-item send is tried before the multiple-item send; the multiple path never
            // yields null for its own action, so Stream is only reached for other actions or an
            // unresolvable single Uri.
            MediaInfo[] mediaInfos = getMediaInfosFromSendAction();
            if (mediaInfos == null) {
                mediaInfos = getMediaInfosFromSendMultipleAction();
            }

            if (mediaInfos != null) {
                share = new ExternalMedia(mediaInfos, shareMediaVia);
            } else {
                final Uri uri = this.retrivedUriFromIntentExtra();
                if (uri != null) {
                    share = new Stream(uri, intent.getType(), intent.getStringExtra(Intent.EXTRA_TEXT));
                } else {
                    // A YouTube link takes priority over treating the same EXTRA_TEXT as plain
                    // text.
                    share = SharableYoutubeVideo.createFromIntent(getIntent());
                    if (share == null) {
                        String content = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
                        if (!StringLean.isBlank(content)) {
                            String title = getIntent().getExtras().getString(Intent.EXTRA_SUBJECT);

                            //Truncate text for 5000 limit
                            if (content.length() > TEXT_MESSAGE_MAX_LIMIT) {
                                // For example, 6200 characters of text keep the first 5000 and a
                                // warning toast is shown.
                                content = content.substring(0, TEXT_MESSAGE_MAX_LIMIT);
                                Toast.makeText(this, R.string.warning_text_length_too_long, Toast.LENGTH_SHORT).show();
                            }
                            share = new TextData(content, title);
                        } else {
                            share = null;
                        }
                    }
                }                 
            }
        }
        return share;
    }
    
    /**
     * With one topic, the back stack is the home screen on the chats tab with that chat on top, so
     * Back from the chat lands on home. With several, only the home screen is started. An empty
     * list starts nothing.
     */
    private void gotoChattingActivityOrMainGroupList(List<String> selectedChatGroupTopics) {
        if (!selectedChatGroupTopics.isEmpty()) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(SelectSharingChatGroupActivity.this);
            if (selectedChatGroupTopics.size() == 1) {
                String topicOfSelectedChatGroup = selectedChatGroupTopics.get(0);
                Intent chattingIntent = new ChattingActivity.CreateIntent(SelectSharingChatGroupActivity.this, topicOfSelectedChatGroup);
                chattingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                stackBuilder.addNextIntent(new HomeActivity.CreateIntent(SelectSharingChatGroupActivity.this, SelectSharingChatGroupActivity.class.getSimpleName(), HomeActivity.HomeTab.CHATS));
                stackBuilder.addNextIntent(chattingIntent);
            } else {
                Intent mainIntent = new HomeActivity.CreateIntent(SelectSharingChatGroupActivity.this, SelectSharingChatGroupActivity.class.getSimpleName(), HomeActivity.HomeTab.CHATS);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                stackBuilder.addNextIntent(mainIntent);
            }
            stackBuilder.startActivities();
        }
    }
    
    /**
     * Must run after shareBtn is bound, because it installs the click handler there. When the
     * content goes to image preview, that screen is already started and this activity finished, so
     * no handler is installed. Unsupported content shows a toast and finishes.
     */
    private void initShareItem() {
        final Sharable shareType = getShareItem(getIntent());
        
        if (!shouldOpenImagePreview(shareType)) {
            if (shareType == null) {
                Toast.makeText(this, R.string.share_type_not_support, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final List<String> selectedChatGroupTopics = getSelectedChatGroupTopics();
                        if (selectedChatGroupTopics.isEmpty()) {
                            Toast.makeText(SelectSharingChatGroupActivity.this, getText(R.string.no_chat_group_selected), Toast.LENGTH_SHORT).show();
                        } else {
                            // Dialog 4 is shown before the background work and removed after it;
                            // the activity finishes on both a failed and a completed task.
                            new RpcAsyncTask<Void, Void, Boolean>(SelectSharingChatGroupActivity.this) {
                                @Override
                                protected Boolean doInBackground(Void... params) throws AsyncException {
                                    // Each topic is turned back into a ChatGroup on the background
                                    // thread before the Sharable sends to the whole list at once.
                                    List<ChatGroup> selectedChatGroups = new ArrayList<ChatGroup>();
                                    for (String selectedChatGroupTopic: selectedChatGroupTopics) {
                                        ChatGroup chatGroup = NemoManagers.chatGroupManager.recoverChatGroup(selectedChatGroupTopic, true);
                                        selectedChatGroups.add(chatGroup);
                                    }
                                    return shareType.share(SelectSharingChatGroupActivity.this, selectedChatGroups);
                                }
                                
                                private boolean isShareFromExternal(Sharable shareType) {
                                    // && binds tighter than ||, so a SharablePhoto counts as
                                    // external only when isFromExternal is true, while
                                    // ExternalMedia and Stream always count.
                                    return shareType instanceof ExternalMedia || shareType instanceof Stream || shareType instanceof SharablePhoto && ((SharablePhoto)shareType).isFromExternal();
                                }
                                
                                @Override
                                protected void onPreExecute() {
                                    SelectSharingChatGroupActivity.this.showDialog(4);
                                }
                                
                                @Override
                                protected void postExecute() {
                                    SelectSharingChatGroupActivity.this.removeDialog(4);
                                }
                                
                                @Override
                                protected void postExecuteFail(AsyncException exception) {
                                    SelectSharingChatGroupActivity.this.finish();
                                }
                                
                                @Override
                                protected void postExecuteSuccess(Boolean rlt) {
                                    // RESULT_OK is set only when share returned true; a false
                                    // result shows the failure toast and leaves the result
                                    // untouched.
                                    if(rlt){
                                        Toast.makeText(SelectSharingChatGroupActivity.this, getText(R.string.share_media_success), Toast.LENGTH_SHORT).show();
                                        SelectSharingChatGroupActivity.this.setResult(RESULT_OK);
                                        if(isShareFromExternal(shareType)) // bring user to app if the source is external
                                            SelectSharingChatGroupActivity.this.gotoChattingActivityOrMainGroupList(selectedChatGroupTopics);
                                    } else {
                                        Toast.makeText(SelectSharingChatGroupActivity.this, getText(R.string.share_media_fail), Toast.LENGTH_SHORT).show(); 
                                    }
                                    SelectSharingChatGroupActivity.this.finish();
                                }
                            }.execute();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * The adapters are built before the list arrives and are filled by reset once the active chat
     * groups are delivered. Recent holds all non-channel groups, while the one-to-one and group
     * tabs split them with filterByOneToOne(true) and filterByOneToOne(false).
     */
    private void loadChatsList() {
        recentChatsAdapter = new SelectSharingChatGroupAdapter(this, imageLoader, selectedChatGroup);
        recentChatsAdapter.setOnSelectedCountChangeListener(onSelectedCountChangeListener);
        
        oneToOneChatsAdapter = new SelectSharingChatGroupAdapter(this, imageLoader, selectedChatGroup);
        oneToOneChatsAdapter.setOnSelectedCountChangeListener(onSelectedCountChangeListener);
        
        groupChatsAdapter = new SelectSharingChatGroupAdapter(this, imageLoader, selectedChatGroup);
        groupChatsAdapter.setOnSelectedCountChangeListener(onSelectedCountChangeListener);

        addToSession(NemoManagers.chatGroupManager.listActiveChatGroups()).consume(new Consumer<List<ChatGroup>>() {
            public void run(List<ChatGroup> chatGroups) {
                recentChatsAdapter.reset(NemoManagers.chatGroupManager.filterByNotChannel(chatGroups));                
                oneToOneChatsAdapter.reset(NemoManagers.chatGroupManager.filterByNotChannel(NemoManagers.chatGroupManager.filterByOneToOne(chatGroups, true)));
                groupChatsAdapter.reset(NemoManagers.chatGroupManager.filterByNotChannel(NemoManagers.chatGroupManager.filterByOneToOne(chatGroups, false)));
            }
        });
    }

    /**
     * Step order matters here: shareBtn is found before initShareItem attaches to it, and
     * imageLoader is created before loadChatsList hands it to the adapters. The layout manager is
     * set before the recent adapter is attached.
     */
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.select_chat_groups_to_share_title);
        setContentView(R.layout.activity_select_sharing_chat_group);
        
        allChatGroupsListView = (RecyclerView) findViewById(R.id.allChatGroupsListView);
        
        chatsBtn = findViewById(R.id.chatsBtn);
        // The chats tab starts selected, matching the recent adapter attached at the end of this
        // method.
        chatsBtn.setSelected(true);
        chatsBtn.setOnClickListener(v -> {
            selectBtn(chatsBtn);
            allChatGroupsListView.setAdapter(recentChatsAdapter);
        });
        
        friendsBtn = findViewById(R.id.friendsBtn);
        friendsBtn.setOnClickListener(v -> {
            selectBtn(friendsBtn);
            allChatGroupsListView.setAdapter(oneToOneChatsAdapter);
        });
        
        groupsBtn = findViewById(R.id.groupsBtn);
        groupsBtn.setOnClickListener(v -> {
            selectBtn(groupsBtn);
            allChatGroupsListView.setAdapter(groupChatsAdapter);
        });
        
        shareBtn = (Button) findViewById(R.id.shareSelectedPictureBtn);
        
        initShareItem();
        
        imageLoader = ImageLoader.createImageLoader(this);
        
        loadChatsList();
        
        allChatGroupsListView.setLayoutManager(new LinearLayoutManager(this));
        allChatGroupsListView.setAdapter(recentChatsAdapter);
    }

    @Override
    public boolean onLoggedInCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_sharing_group, menu);
        
        final MenuItem mainSearchItem = menu.findItem(R.id.mainSearchItem);
        searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
        NemoUIs.formatSearchView(searchView, R.string.chat_group_name_hint);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setActionView(mainSearchItem, searchView);
        // Collapsing the search item clears the query without submitting; SearchView reports the
        // change through onQueryTextChange, which refilters with an empty keyword.
        MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener(){
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setQuery(StringUtils.EMPTY, false); 
                return true;
            }
            
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        
        return true;
    }
    
    @Override
    protected void onLoggedInResume() {
        // Reapplies the stored keyword on every resume; before any search it is still null.
        filterChatGroups();
    }
    
    @Override
    public boolean onQueryTextChange(String query) {
        searchKeyword = query;
        filterChatGroups();
        // Returning false leaves SearchView's default handling in place.
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        NemoUIs.hideKeyboard(this, searchView.getWindowToken());
        return false;
    }
    
    /**
     * Every parcelable under EXTRA_STREAM is cast to Uri, and Uris that resolve into this app's
     * own data directory are left out of the result.
     */
    private Uri[] retrivedUriArrayFromIntentExtra() {
        Bundle bundle = this.getIntent().getExtras();
        List<Uri> uris = new ArrayList<Uri>();
        if (bundle.containsKey(Intent.EXTRA_STREAM)) {
            ArrayList<Parcelable> parcelables = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
            for (Parcelable parcelable: parcelables  ) {
                Uri uri = (Uri)parcelable;
                if (!isInPrivateDataDir(uri)) {
                    uris.add(uri);
                }
            }
        }
        return uris.toArray(new Uri[0]);
    }
    
    /**
     * A single EXTRA_STREAM Uri is returned only when it does not resolve into this app's data
     * directory; otherwise the result is null.
     */
    private Uri retrivedUriFromIntentExtra() {
        Bundle bundle = this.getIntent().getExtras();
        Uri uri;
        if (bundle.containsKey(Intent.EXTRA_STREAM)) {
            uri = bundle.getParcelable(Intent.EXTRA_STREAM);
            if (isInPrivateDataDir(uri)) {
                uri = null;
            }
        } else {
            uri = null;
        }
        return uri;
    }
    
    /**
     * Only Uris with no scheme or a file scheme are checked; content and other schemes return
     * false. Both paths are made canonical so ".." and links are resolved before comparing. For
     * example, with data dir /data/data/app, the Uri path /data/data/app/../app/files/x resolves
     * inside it and returns true. Adding the separator keeps a sibling such as /data/data/appX
     * from matching. An IOException counts as inside, so that Uri is excluded.
     */
    private boolean isInPrivateDataDir(Uri uri) {
        if (uri == null || uri.getPath() == null
                || (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme()))) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
    
    /**
     * Exactly the passed tab ends up selected and the other two are cleared.
     */
    private void selectBtn(View btn) {
        chatsBtn.setSelected(btn == chatsBtn);
        friendsBtn.setSelected(btn == friendsBtn);
        groupsBtn.setSelected(btn == groupsBtn);
    }

    /**
     * Only a single PictureInfo goes to preview; the preview intent follows the analytics channel.
     * Returning true means preview was started and this activity already finished.
     */
    private boolean shouldOpenImagePreview(ExternalMedia externalMedia) {
        boolean rlt;
        if (externalMedia.size() == 1) {
            MediaInfo mediaInfo = externalMedia.get(0);
            if (mediaInfo instanceof PictureInfo) {
                PictureInfo pictureInfo = (PictureInfo)mediaInfo;
                Intent intent;
                if (externalMedia.shareMediaVia == IAnalyticsService.ShareMediaVia.external_intent) {
                    intent = ImagePreviewActivity.CreateIntent.fromExternalPicture(this, pictureInfo.getUri());
                } else {
                    intent = ImagePreviewActivity.CreateIntent.fromDetectedExternalImage(this, pictureInfo.getUri());
                }
                startActivity(intent);
                finish();
                
                rlt = true;
            } else {
                rlt = false;
            }
        } else {
            rlt = false;
        }
        return rlt;
    }

    /**
     * Dispatches on the runtime type. Any other Sharable, including null, returns false and is
     * shared from this screen.
     */
    private boolean shouldOpenImagePreview(Sharable shareType) {
        boolean rlt;
        
        if (shareType instanceof ExternalMedia) {
            rlt = shouldOpenImagePreview((ExternalMedia)shareType);
        } else if (shareType instanceof Stream) {
            rlt = shouldOpenImagePreview((Stream)shareType);
        } else {
            rlt = false;
        }
        
        return rlt;
    }

    /**
     * Any image MIME type goes to the external-picture preview, which is started before this
     * activity finishes.
     */
    private boolean shouldOpenImagePreview(Stream stream) {
        boolean rlt;
        if (!stream.isImage()) {
            rlt = false;
        } else {
            Intent intent = ImagePreviewActivity.CreateIntent.fromExternalPicture(this, stream.uri);
            startActivity(intent);
            finish();
            rlt = true;
        }
        return rlt;
    }
    
    /**
     * Holds media resolved from an outside send intent together with the channel it came through.
     * The constructor rejects channels outside EXTERNAL_VIAS through DesignContract.preCondition.
     */
    private static class ExternalMedia implements Sharable {
        private final MediaInfo[] mediaInfos;
        private final IAnalyticsService.ShareMediaVia shareMediaVia;

        public ExternalMedia(MediaInfo[] mediaInfos, IAnalyticsService.ShareMediaVia shareMediaVia) {
            DesignContract.preCondition(IAnalyticsService.ShareMediaVia.EXTERNAL_VIAS.contains(shareMediaVia),
                    "ExternalMedia share only limit to ShareMediaVia.EXTERNAL_VIAS");
            this.mediaInfos = mediaInfos;
            this.shareMediaVia = shareMediaVia;
        }

        public MediaInfo get(int index) {
            return this.mediaInfos[index];
        }
        
        @Override
        public boolean share(Context context, List<ChatGroup> chatGroups) {
            boolean rlt = true;
            // Once any item fails, rlt is false and the && skips sendMessages for every later
            // item. For example, with three items where the second fails, the third is never sent
            // and the result is false.
            for (MediaInfo mediaInfo: mediaInfos) {
                if (rlt && mediaInfo.sendMessages(chatGroups, context)) {
                    rlt = true;
                } else {
                    rlt = false;
                }
            }
            
            // Analytics is recorded for the whole batch whether or not sending succeeded.
            switch (shareMediaVia) {
                case external_intent:
                    AnalyticsServices.getInstance().shareMediaViaExternalIntent(this.mediaInfos, chatGroups);
                    break;
                case detected_external_image:
                    AnalyticsServices.getInstance().shareMediaViaDetectedExternalImage(this.mediaInfos, chatGroups);
                    break;
                default:
                    break;
            }

            return rlt;
        }

        public int size() {
            return this.mediaInfos.length;
        }
        
        @Override
        public String toString() {
            StringBuilder sbd = new StringBuilder();
            for (MediaInfo mediaInfo: mediaInfos) {
                sbd.append(mediaInfo.toString());
                sbd.append("\n");
            }
            return sbd.toString();
        }
    }
    
    private static class Forward implements Sharable {
        private final DomainMessage domainMessage;
        private final String from;
        
        /**
         * A forward is recognized only by the presence of the "MSG_UID" string extra.
         */
        public static boolean exists(Intent intent) {
            return intent.getStringExtra("MSG_UID") != null;
        }
        
        /**
         * Looks up the message by that id and keeps the "MSG_FROM" extra for analytics.
         */
        public static Forward fromIntent(Intent intent) {
            final String messageUid = intent.getStringExtra("MSG_UID");
            DomainMessage domainMessage = NemoManagers.chattingManager.findMessage(messageUid);
            String from = intent.getStringExtra("MSG_FROM");
            return new Forward(domainMessage, from);
        }

        private Forward(DomainMessage domainMessage, String from) {
            super();
            this.domainMessage = domainMessage;
            this.from = from;
        }

        @Override
        public boolean share(Context context, List<ChatGroup> selectedChatGroups) {
            // Analytics is recorded only when forwarding reports success.
            boolean ok = NemoManagers.chattingManager.forwardMessage(domainMessage, selectedChatGroups);
            if (ok) {
                AnalyticsServices.getInstance().forwardMessage(domainMessage, selectedChatGroups.size(), this.from);
            }
            return ok;
        }
    }
    
    /**
     * A raw stream Uri with the intent's MIME type and optional EXTRA_TEXT, used when Medias could
     * not resolve the Uri.
     */
    private static class Stream implements Sharable {
        private final Uri uri;
        private final String mimeType;
        private final String text;

        public Stream(Uri uri, String mimeType, String text) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.text = text;
        }

        public boolean isImage() {
            return mimeType.startsWith("image");
        }
        
        @Override
        public boolean share(Context context, List<ChatGroup> chatGroups) {
            // Image types send a picture message with the text, video types send a video message,
            // and any other type returns false without sending.
            boolean rlt = false;
            if (this.isImage()) {
                rlt = NemoManagers.chattingManager.sendPictureMessages(context, chatGroups, uri, 0, text);
            } else if (mimeType.startsWith("video")) {
                rlt = NemoManagers.chattingManager.sendVideoMessages(chatGroups, uri);
            }

            return rlt;
        }
    }
    
    private static class TextData implements Sharable {
        private final String text;
        private final String title;
        
        public TextData(String text, String title) {
            this.text = text;
            this.title = title;
        }
        
        @Override
        public boolean share(Context context, List<ChatGroup> chatGroups) {
            // The field text keeps the original; the local text declared below shadows it with the
            // final message.
            String url = this.text;
            
            // Try short url when share URL
            if (title != null && (text.startsWith("http://") || text.startsWith("https://"))) {
                try {
                    BitlyService bitlyService = new BitlyService();
                    url = bitlyService.getShortUrl(text);
                } catch (Exception ex) {
                    // Use original url if fail to get shrink url
                }
                
            }
            
            String text = (title != null) ? title + " " + url : url;
            // One analytics event and one text message per group; the method returns true without
            // checking sends.
            for (ChatGroup chatGroup: chatGroups) {
                AnalyticsServices.getInstance().chattingSendTextMessage(chatGroup.getMembers().size(), IAnalyticsService.ShareTextOrStickerVia.intent);
                NemoManagers.chattingManager.sendTextMessage(chatGroup, text);
            }
            return true;
        }
    }
    
    private static class SharableYoutubeVideo implements Sharable {
        /**
         * Group 5 captures the video id up to the first ?, &, quote or >. For example,
         * "youtube.com/watch?v=abc123&t=5" yields "abc123", and "youtu.be/xyz?t=1" yields "xyz".
         */
        private static final Pattern URL_PATTERN = Pattern.compile("(youtu\\.be\\/|youtube\\.com\\/(watch\\?(.*&)?v=|(embed|v)\\/))([^\\?&\"'>]+)" );

        private final String title;
        private final String videoId;
        
        /**
         * Returns null unless EXTRA_TEXT contains a matching link with a non-blank id. A missing
         * subject becomes an empty title.
         */
        public static SharableYoutubeVideo createFromIntent(Intent intent) {    
            SharableYoutubeVideo sharable = null;
            String link = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!StringUtils.isBlank(link)) {
                Matcher matcher = URL_PATTERN.matcher(link);
                if (matcher.find()) {
                    String videoId = matcher.group(5);
                    if (!StringUtils.isBlank(videoId)) {
                        String title = StringUtils.trimToEmpty(intent.getStringExtra(Intent.EXTRA_SUBJECT));
                        sharable = new SharableYoutubeVideo(title, videoId);
                    }
                }
            }
            return sharable;
        }

        public SharableYoutubeVideo(String title, String videoId) {
            this.title = title;
            this.videoId = videoId;
        }

        @Override
        public boolean share(Context context, List<ChatGroup> selectedChatGroups) {
            // Logs the event with the fixed "external_intent" channel, then sends; the result is
            // always true.
            AnalyticsServices.getInstance().chattingSendYoutubeMessage(selectedChatGroups, "external_intent");
            NemoManagers.chattingManager.sendYoutubeMessage(selectedChatGroups, title, videoId);
            return true;
        }
    }
}
