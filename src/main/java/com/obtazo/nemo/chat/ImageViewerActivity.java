/*
 * Shows one chat picture or paint message full screen, with a strip of thumbnails of the same
 * message type from the same chat group, paged in from the chatting manager in both directions
 * from its receive time. createIntent stores the message as a serializable extra, and every static
 * helper later reads it back for its id, type and topic. onLoggedInCreate loads the starting
 * message, then leftQuery and rightQuery fetch pages on background tasks, insert them at the front
 * or back of the shared messages list and rebuild the gallery adapter each time. Selecting a
 * gallery item or swiping the large view calls updateMessage, which swaps the big image, caption
 * and share intent. Menu actions act on the message stored as the big view's tag.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.chat.media.board.MediaShareBoardActivity;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.IDomainMessage;
import com.obtazo.nemo.message.model.IMediaMessage;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.share.PaintMediaShareCache;
import com.obtazo.nemo.share.SelectSharingChatGroupActivity;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.PhotoThumbnail;
import com.obtazo.nemo.widget.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.Fraction;

public class ImageViewerActivity extends BaseActivity {

    /**
     * Maximum number of messages asked for in one leftQuery or rightQuery page.
     */
    private static final int PAGE_SIZE = 64;
    private static final int GALLERY_HEIGHT_DP = 60;
    /**
     * Extra name under which createIntent stores the message; every static helper below reads the
     * same key.
     */
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    
    /**
     * Feeds the thumbnail strip from the list it is given; the activity passes its own messages
     * list, and each query builds a new adapter over it so the gallery lays out the changed
     * positions.
     */
    public class ImageAdapter extends BaseAdapter {

        private final Context context;
        private final List<IMediaMessage> mediaMsgs;
        private final int targetWidthPx;

        public ImageAdapter(Context context, List<IMediaMessage> messages) {
            this.context = context;
            this.mediaMsgs = messages;
            // Thumbnail target width: 80 dp converted to pixels for this device, used for paint
            // thumbnails.
            this.targetWidthPx = NemoUIs.toPixel(context, 80);
        }

        @Override
        public int getCount() {
            return mediaMsgs.size();
        }
        @Override
        public IMediaMessage getItem(int position) {
            return mediaMsgs.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new ImageView sized to its content; the viewer's message type,
            // not the item's, picks the branch, and the queries only list that type.
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            Gallery.LayoutParams params = new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);
            if (isPaintMessage(getIntent())) {
                PaintMessage pntMsg = (PaintMessage) mediaMsgs.get(position);
                imageLoader.loadImage(
                        imageView, new PaintMediaShareCache(
                                pntMsg, targetWidthPx,
                                R.drawable.file_missing_icon));
                // Paint thumbnails get a fixed grey backdrop behind the drawing.
                imageView.setBackgroundColor(0xFFC9C9C9);
            } else {
                PictureMessage pictMsg = (PictureMessage) mediaMsgs.get(position);
                // Picture thumbnails are decoded from the file that the message's local key path
                // resolves to through the file service.
                imageLoader.loadImage(
                    imageView,
                    new PhotoThumbnail(pictMsg.getLocalKeyPath(true).toFile(
                            NemoManagers.nemoFileService)));
            }
            return imageView;
        }
    }

    /**
     * Loader request for the large TouchImageView: it loads the message's asset file and
     * identifies itself by the message alone.
     */
    private class TouchLoadableImage extends AbstractLoadableImage {
        private final IMediaMessage message;

        public TouchLoadableImage(IMediaMessage message) {
            this.message = message;
        }

        /**
         * Paint files are drawn over a light grey background; picture files are decoded as they
         * are.
         */
        protected Bitmap convertToBitmap(File imageFile) {
            return isPaintMessage(getIntent())?
                    ImageUtils.createBitmapWithBackground(imageFile, 0xFFEDEDED)
                    : BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }

        /**
         * Two requests match when they wrap equal messages, or both wrap null, whatever else
         * differs.
         */
        @Override
        public boolean keyEquals(Object obj) {
            if (this == obj) {
				return true;
			}
            if (getClass() != obj.getClass()) {
				return false;
			}
            TouchLoadableImage other = (TouchLoadableImage) obj;
            if (message == null) {
                if (other.message != null) {
					return false;
				}
            } else if (!message.equals(other.message)) {
				return false;
			}
            return true;
        }

        /**
         * 31-based hash of the message so it agrees with keyEquals: equal messages give equal
         * hashes, and a null message gives 31 * 1 + 0 = 31.
         */
        @Override
        public int keyHashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((message == null) ? 0 : message.hashCode());
            return result;
        }

        /**
         * No size prediction: the view keeps its current size until the bitmap arrives.
         */
        @Override
        public void predictSize(float aspectRatio, View view) {}
        @Override
        public Bitmap load(Context context) {
            // Uses the asset path, not the thumbnail path, so the full image is shown.
            return convertToBitmap(message.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService));
        }
    }

    /**
     * Builds the launch intent this viewer reads: the message travels as a serializable extra, and
     * CLEAR_TOP closes any activities above an already running viewer in the task.
     */
    public static Intent createIntent(Context context, DomainMessage message) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(KEY_MESSAGE, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    /**
     * The other helpers read the extra directly; onLoggedInCreate checks this first and finishes
     * when it is absent.
     */
    private static boolean existsMessage(Intent intent) {
        return intent.getSerializableExtra(KEY_MESSAGE) != null;
    }
    
    private static String getMessageId(Intent intent) {
        final DomainMessage message = (DomainMessage) intent.getSerializableExtra(KEY_MESSAGE);
        return message.getMessageId();
    }
    
    /**
     * Simple class name of the extra, e.g. PaintMessage; it also serves as the type filter passed
     * to both queries.
     */
    private static String getMessageType(Intent intent) {
        return intent.getSerializableExtra(KEY_MESSAGE).getClass().getSimpleName();
    }
    
    private static String getTopic(Intent intent) {
        return ((DomainMessage) intent.getSerializableExtra(KEY_MESSAGE)).getChatGroupTopic();
    }
    
    /**
     * Compares simple names, so only a message whose runtime class is named PaintMessage counts;
     * picture handling covers every other type.
     */
    private static boolean isPaintMessage(Intent intent) {
        return StringUtils.equals(getMessageType(intent),
                PaintMessage.class.getSimpleName());
    }

    /**
     * Gallery items in display order, shared by the adapter, the queries and deletion; the
     * starting message is added first and pages are inserted at either end.
     */
    private final List<IMediaMessage> messages = new ArrayList<IMediaMessage>();

    private Gallery gallery;
    private View bottomSpacing;
    private TextView picText;

    private ShareActionProvider shareActionProvider;
    private MenuItem shareItem;

    private TouchImageView touchImageView;

    private Handler handler;

    private ImageLoader imageLoader;

    /**
     * Id of the message in the large view; the queries use it to restore the selection after
     * rebuilding the adapter.
     */
    private String currentMsgId;

    /**
     * Receive-time cursors for the two paging directions, both starting at the first message's
     * time. The NoMore flags stop a direction for good; the InArchive flags choose the archived or
     * live listing for the next page.
     */
    long leftTime;
    long rightTime;
    boolean leftNoMore;
    boolean leftInArchive;
    boolean rightNoMore;
    boolean rightInArchive;


    /**
     * Kept so a new page is requested only when the previous task in the same direction has
     * finished, so at most one task per direction runs.
     */
    private AsyncTask<Void, List<IMediaMessage>, List<IMediaMessage>> leftQueryTask;

    private AsyncTask<Void, List<IMediaMessage>, List<IMediaMessage>> rightQueryTask;

    /**
     * Removes a deleted message and selects a neighbour: the item that slides into its slot, or
     * the new last item when the last was deleted. With A, B, C, deleting C steps index to 1 and
     * selects B; deleting A selects B at index 0. Deleting the only item closes the viewer.
     */
    private void afterDeleteMessage(IDomainMessage message) {
        if (messages.size() != 1) {
            int index = messages.indexOf(message);
            if (index == messages.size() - 1) {
                index-- ;
            }
            messages.remove(message);
            // The adapter is rebuilt so the gallery drops the removed position.
            gallery.setAdapter(new ImageAdapter(this, messages));
            for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).getMessageId().equals(messages.get(index).getMessageId())) {
					gallery.setSelection(i);
					break;
				}
			}
        } else {
			finish();
		}
    }

    /**
     * The big view's tag is where menu actions find the current message; it is null until
     * onLoggedInCreate sets it.
     */
    private IMediaMessage getMessage() {
        if (touchImageView == null || touchImageView.getTag() == null) {
            return null;
        }
        return (IMediaMessage)touchImageView.getTag();
    }


    /**
     * Hides the action bar, strip, spacer and caption with one shared fade; the caption is touched
     * only when it has text, since otherwise updatePictureText has already made it GONE.
     */
    private void hideControlPanel() {
        getSupportActionBar().hide();
        Animation fadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        gallery.startAnimation(fadeOutAnim);
        gallery.setVisibility(View.INVISIBLE);
        bottomSpacing.startAnimation(fadeOutAnim);
        bottomSpacing.setVisibility(View.INVISIBLE);
        if (!StringUtils.isBlank(picText.getText())) {
            picText.startAnimation(fadeOutAnim);
            picText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches one page at the left end and prepends it. Listing starts on live messages; an empty
     * page switches to the archive, and an empty archive page ends the left side. Messages missing
     * any local file are dropped from the page, but the cursor still moves past them.
     */
    private void leftQuery() {
        if (leftNoMore) {
			return;
		}
        // Skips the request while a left task is pending or running.
        if (leftQueryTask == null || leftQueryTask.getStatus() == AsyncTask.Status.FINISHED) {
            leftQueryTask = new AsyncTask<Void, List<IMediaMessage>, List<IMediaMessage>>() {

                @Override
                protected List<IMediaMessage> doInBackground(Void... params) {
                    List<IMediaMessage> list = null;
                    if (leftInArchive) {
                        list = NemoManagers.chattingManager.listArchivedMessagesByTypeAndTime(getTopic(getIntent()),
                                getMessageType(getIntent()),
                                leftTime, -1, PAGE_SIZE);
                    } else {
                        list = NemoManagers.chattingManager.listMessagesByTypeAndTime(getTopic(getIntent()),
                                getMessageType(getIntent()),
                                leftTime, -1, PAGE_SIZE);
                    }
                    List<IMediaMessage> result = new ArrayList<IMediaMessage>();
                    for (IMediaMessage mediaMsg : list) {
                        if (NemoManagers.nemoFileService.isAllLocalKeyPathFileExist(mediaMsg.getAllLocalKeyPaths())) {
                            result.add(mediaMsg);
                        }
                    }
                    // Empty-page state change: live to archive first, then archive to done, so
                    // this side stops only after both stores return nothing.
                    if (list.isEmpty()) {
                        if (leftInArchive)
							leftNoMore = true;
						else
							leftInArchive = true;
                    } else {
						// The new cursor is the receive time of the first listed message, taken
						// from the unfiltered list.
						leftTime = ((DomainMessage) list.get(0)).getReceiveTime().getTime();
					}
                    return result;
                }

                @Override
                protected void onPostExecute(List<IMediaMessage> result) {
                    // A page whose items all lacked files changes nothing on screen.
                    if (result.isEmpty()) {
						return;
					}
                    // Prepending shifts every position, so the adapter is rebuilt and the
                    // selection moved back to currentMsgId; adding 64 items before a selected
                    // position 0 puts that message at 64.
                    messages.addAll(0, result);
                    gallery.setAdapter(new ImageAdapter(ImageViewerActivity.this, messages));
                    for (int i = 0 ; i < messages.size(); i++) {
                        if (messages.get(i).getMessageId().equals(currentMsgId)) {
                            gallery.setSelection(i);
                            return;
                        }
                    }
                }
            };
            leftQueryTask.execute();
        }
    }

    /**
     * Same spacer rule as in onLoggedInCreate: no spacer in landscape, otherwise one action-bar
     * height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams params = bottomSpacing.getLayoutParams();
        if (NemoUIs.isLandscapeMode(this)) {
        	params.height = 0;
        } else {
        	params.height = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        }
        bottomSpacing.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        // Releases the big view before teardown; it is null when the activity finished early for
        // lack of a message.
        if (touchImageView != null) {
            touchImageView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Setup after login; finishes at once when the intent has no message or when the message's
     * image file is missing.
     */
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        if (!existsMessage(getIntent())) {
        	this.finish();
        } else {
	        handler = new Handler();
	        setTitle();
	        setContentView(R.layout.activity_image_viewer);
	        currentMsgId = getMessageId(getIntent());
	        touchImageView = (TouchImageView) findViewById(R.id.touchImageView);
	        picText = (TextView) findViewById(R.id.pictureText);
	        // One image loader, created with a 1/16 fraction, serves the big view and every
	        // thumbnail.
	        imageLoader = ImageLoader.createImageLoader(this, Fraction.getFraction(1, 16));
	        gallery = (Gallery) findViewById(R.id.gallery);
	        bottomSpacing = findViewById(R.id.bottomSpacing);
	        ViewGroup.LayoutParams params = bottomSpacing.getLayoutParams();
	        if (NemoUIs.isLandscapeMode(this)) {
	        	params.height = 0;
	        } else {
	        	params.height = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
	        }
	        bottomSpacing.setLayoutParams(params);
	        // Looks the message up again by id; the returned flag seeds both archive flags, so
	        // both directions start in the same store, and both time cursors start at its receive
	        // time.
	        Pair<DomainMessage, Boolean> result = NemoManagers.chattingManager.findByIdReturnTable(currentMsgId);
	        final IMediaMessage message = (IMediaMessage) result.first;
	        messages.add(message);
	        leftInArchive = result.second;
	        rightInArchive = result.second;
	        leftTime = result.first.getReceiveTime().getTime();
	        rightTime = result.first.getReceiveTime().getTime();
	        // No viewable image: close rather than show an empty viewer.
	        if (!ImageUtils.isBitmapExist(message.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService))) {
                finish();
                return;
            } else {
	        updatePictureText(message);
	        imageLoader.loadImage(touchImageView, new TouchLoadableImage(message));
	        // The tag is set here, before the options menu is built, so getMessage can supply the
	        // message for the menu and share item.
	        touchImageView.setTag(message);
	        touchImageView.setTouchImageViewListener(new TouchImageView.TouchImageViewListener() {

	            @Override
	            public void onTap() {
	                // A tap toggles the panel; it counts as shown only if both the strip and the
	                // action bar are visible.
	                if (gallery.getVisibility() == View.VISIBLE &&
	                        getSupportActionBar().isShowing()) {
	                    hideControlPanel();
	                } else {
	                    showControlPanel();
	                }
	            }

	            @Override
	            public void swipeLeft() {
    				// Steps to the next item, clamped at the last: with 5 items, position 4 stays
    				// 4.
    				int target = gallery.getCount() - 1;
    				int now = gallery.getSelectedItemPosition() + 1;
    				gallery.setSelection(Math.min(target, now));
	            }

	            @Override
	            public void swipeRight() {
    				// Steps to the previous item, clamped at 0.
    				int target = 0;
    				int now = gallery.getSelectedItemPosition() - 1;
    				gallery.setSelection(Math.max(target, now));
	            }
	        });
	        // Both ends are fetched at once; the gallery gets an adapter only when a query returns
	        // items.
	        leftQuery();
	        rightQuery();
	        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(
                        AdapterView<?> parent, View view, int position, long id) {
                    // Selecting within 10 items of either end fetches the next page there: with 64
                    // items, position 55 is past 54 and triggers rightQuery, and position 9
                    // triggers leftQuery. The task check in each query stops repeat requests while
                    // one runs.
                    updateMessage(messages.get(position));
                    if (position < 10) {
                        leftQuery();
                    }
                    if (position > (gallery.getCount() - 10)) {
                        rightQuery();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });
        }
    }
    }

    @Override
    public boolean onLoggedInCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_image_viewer, menu);
        // Paint messages hide the edit item and pictures hide the paste-to-board item, so each
        // shows the action for its type.
        if (isPaintMessage(getIntent())) {
            menu.findItem(R.id.editPhotoItem).setVisible(false);
        } else {
            menu.findItem(R.id.pasteToBoardItem).setVisible(false);
        }
        shareItem = menu.findItem(R.id.shareItem);
        shareActionProvider = new ShareActionProvider(this);
        MenuItemCompat.setActionProvider(shareItem, shareActionProvider);
        // Share history is kept under a fixed file name.
        shareActionProvider.setShareHistoryFileName("cubie_share_history.xml");
        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
			    // Reports the share to analytics with the intent channel label when there is a
			    // current message.
			    final IMediaMessage msg = getMessage();
			    if (null != msg) {
			        AnalyticsServices.getInstance().shareMediaMessageViaImageViewer(msg.getShareEvent(), "intent");
			    }
				return false;
			}
		});
        
        // updateShareItem does nothing while shareItem is null, so the share intent for the
        // message already shown is set here once the item exists.
        IMediaMessage message = getMessage();
        if (message != null) {
            updateMessage(message);
            updateShareItem(message);
        }
        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a current message no item is handled and false is returned.
        final IMediaMessage message = getMessage();
        if (message == null) {
            return false;
        } else {
            switch (item.getItemId()) {
            case R.id.historyItem:
                // History opens the share board and closes the viewer, but only when the board
                // returns an intent.
                Intent intent = MediaShareBoardActivity.createIntent(this, message);
                if (intent != null) {
                    startActivity(intent);
                    this.finish();
                }
                break;
            case R.id.pasteToBoardItem:
            case R.id.editPhotoItem:
            	// Paste-to-board and edit both return to the chat with the message id under
            	// MESSAGE_ID_TO_PAINT, then close the viewer.
            	Intent intentActivity = new ChattingActivity.CreateIntent(this, message.getChatGroupTopic());
				intentActivity.putExtra("MESSAGE_ID_TO_PAINT", message.getMessageId());
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentActivity);
                this.finish();
                break;
            case R.id.forwardItem:
                // Forward opens group selection and keeps the viewer open beneath it.
                Intent forwardIntent = new Intent(this, SelectSharingChatGroupActivity.class);
                forwardIntent.putExtra("MSG_UID", message.getMessageId());
                forwardIntent.putExtra("MSG_FROM", "image_viewer");
                startActivity(forwardIntent);
                break;
            case R.id.deleteMessageAndFile:
                // Deletes from storage first, then updates the on-screen list.
                NemoManagers.chattingManager.deleteMessage(message);
                afterDeleteMessage(message);
                break;
            default:
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Mirror of leftQuery for the right end, appending pages. Here the archive state is used
     * first: an empty archive page switches to live messages, and an empty live page ends the
     * right side. The cursor becomes the receive time of the last listed message.
     */
    private void rightQuery() {
        if (rightNoMore) {
			return;
		}
        if (rightQueryTask == null || rightQueryTask.getStatus() == AsyncTask.Status.FINISHED) {
            rightQueryTask = new AsyncTask<Void, List<IMediaMessage>, List<IMediaMessage>>() {

                @Override
                protected List<IMediaMessage> doInBackground(Void... params) {
                    List<IMediaMessage> list = null;
                    if (rightInArchive) {
                        list = NemoManagers.chattingManager.listArchivedMessagesByTypeAndTime(getTopic(getIntent()),
                                getMessageType(getIntent()),
                                rightTime,  1, PAGE_SIZE);
                    } else {
                        list = NemoManagers.chattingManager.listMessagesByTypeAndTime(getTopic(getIntent()),
                                getMessageType(getIntent()),
                                rightTime, 1, PAGE_SIZE);
                    }
                    List<IMediaMessage> result = new ArrayList<IMediaMessage>();
                    for (IMediaMessage mediaMsg : list) {
                        if (NemoManagers.nemoFileService.isAllLocalKeyPathFileExist(mediaMsg.getAllLocalKeyPaths())) {
                            result.add(mediaMsg);
                        }
                    }
                    if (list.isEmpty()) {
                        if (rightInArchive){
                            rightInArchive = false;
                        }else {
                            rightNoMore = true;
                        }
                    } else {
                        rightTime = ((DomainMessage) list.get(list.size() - 1)).getReceiveTime().getTime();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(List<IMediaMessage> result) {
                    if (result.isEmpty()) {
						return;
					}
                    // Appending keeps earlier positions, but the adapter is still rebuilt and the
                    // selection restored to currentMsgId.
                    messages.addAll(result);
                    gallery.setAdapter(new ImageAdapter(ImageViewerActivity.this, messages));
                    for (int i = 0 ; i < messages.size(); i++) {
                        if (messages.get(i).getMessageId().equals(currentMsgId)) {
                            gallery.setSelection(i);
                            return;
                        }
                    }
                }
            };
            rightQueryTask.execute();
        }
    }

    /**
     * Looks up the chat group title off the main thread and sets it only when non-blank, leaving
     * the default title otherwise.
     */
    private void setTitle() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                ChatGroup chatGroup = NemoManagers.chatGroupManager.findChatGroupByTopic(getTopic(getIntent()));
                return chatGroup == null ? null : chatGroup.getTitle();
            }

            @Override
            protected void onPostExecute(String result) {
                if (!StringUtils.isBlank(result)) {
					getSupportActionBar().setTitle(result);
				}
            }
        }.execute();
    }

    /**
     * Reverse of hideControlPanel with a fade-in; the caption comes back only when it has text.
     */
    private void showControlPanel() {
        getSupportActionBar().show();
        Animation fadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        gallery.startAnimation(fadeInAnim);
        gallery.setVisibility(View.VISIBLE);
        bottomSpacing.startAnimation(fadeInAnim);
        bottomSpacing.setVisibility(View.VISIBLE);
        if (!StringUtils.isBlank(picText.getText())) {
            picText.startAnimation(fadeInAnim);
            picText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the handler created in onLoggedInCreate, so the toast runs on that handler's thread
     * whichever thread calls this.
     */
    private void showToast(final int msgResId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ImageViewerActivity.this, msgResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Switches the large view, caption and share intent to a message, returning early when its id
     * is the same reference as currentMsgId.
     */
    private void updateMessage(IMediaMessage message) {
        if (currentMsgId == message.getMessageId()) {
			return;
		}
        currentMsgId = message.getMessageId();
        // The tag is updated before loading, so menu actions target the new message while its
        // bitmap is still loading.
        touchImageView.setTag(message);
        imageLoader.loadImage(touchImageView, new TouchLoadableImage(message));
        updatePictureText(message);
        updateShareItem(message);
    }

    /**
     * The caption shows only for a picture with non-blank text while the action bar is visible;
     * otherwise it is cleared and GONE, which hide and show then respect.
     */
    private void updatePictureText(IMediaMessage message) {
        if (!(message instanceof PictureMessage) ||
                StringUtils.isBlank(((PictureMessage)message).getText()) ||
                !getSupportActionBar().isShowing()) {
            picText.setText("");
            picText.setVisibility(View.GONE);
        } else {
            picText.setVisibility(View.VISIBLE);
            picText.setText(((PictureMessage)message).getText());
        }
    }

    private void updateShareItem(IMediaMessage message) {
        if (shareItem == null) {
			return;
		}
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = message.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
        if (file == null){
            shareItem.setVisible(false);
            return ;
        }
        final Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        shareActionProvider.setShareIntent(intent);
        shareItem.setVisible(true);
    }

}
