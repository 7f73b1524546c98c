/*
 * Lets the user browse device albums and pick pictures, returning one URI or a list of PictureInfo
 * as the activity result. The grid starts on the album list, or goes straight into an album passed
 * in the intent. Choosing an album swaps in the picture adapter, loads its first page in the
 * background and fetches more pages as scrolling nears the end. In single-select mode a tap
 * returns that picture at once. After the menu turns on multi-select, a tap opens a full-size
 * preview where the check item toggles the selection and flings move between pictures.
 * currentPicture, currentAlbum and multipleSelect together decide, in update(), which buttons,
 * menu items and title appear, and back steps out of preview, then the album, then the activity.
 */
package com.obtazo.nemo.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {
    /**
     * Result extra carrying an ArrayList of PictureInfo when more than one picture was sent.
     */
    public static final String PICTURE_INFOS = "PICTURE_INFOS";

    private static final String CHATGROUP = "com.obtazo.nemo.gallery.CHATGROUP";

    private static final String IS_SECRET = "com.obtazo.nemo.gallery.IS_SECRET";

    private static final String SINGLE_SELECT_ONLY = "com.obtazo.nemo.gallery.SINGLE_SELECT_ONLY";

    /**
     * The album, if given, is opened directly in onLoggedInCreate; the chat group only supplies
     * the title while no album is open.
     */
    public static Intent createIntent(Context context, ChatGroup chatGroup, AlbumInfo albumInfo, boolean isSecret) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(CHATGROUP, chatGroup);
        // The Parcelable cast selects the putExtra(String, Parcelable) overload, so getAlbumInfo
        // can read it back with getParcelableExtra.
        intent.putExtra(AlbumInfo.class.getName(), (Parcelable) albumInfo);
        intent.putExtra(IS_SECRET, isSecret);
        return intent;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, GalleryActivity.class);
        return intent;
    }

    /**
     * Hides the multi-select menu item, so each tap ends the activity with one picture.
     */
    public static Intent createSingleSelectIntent(Context context) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra(SINGLE_SELECT_ONLY, true);
        return intent;
    }

    /**
     * Single-picture result: the URI is the intent data. The album extra may be null, as it is
     * when the send button returns a single selection.
     */
    public static Intent createUriResultIntent(Uri uri, AlbumInfo resultAlbumInfo) {
        Intent intent = new Intent();
        intent.setData(uri);
        intent.putExtra(AlbumInfo.class.getName(), (Parcelable) resultAlbumInfo);
        return intent;
    }

    /**
     * Returns null for results built by createUriResultIntent, which carry no list.
     */
    public static List<PictureInfo> getPictureInfos(Intent intent) {
        return intent.getParcelableArrayListExtra(PICTURE_INFOS);
    }

    /**
     * The list is copied into an ArrayList because putParcelableArrayListExtra accepts only that
     * type.
     */
    public static Intent createUrisResultIntent(List<PictureInfo> pictureInfos) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(PICTURE_INFOS, new ArrayList<PictureInfo>(pictureInfos));
        return intent;
    }

    public static AlbumInfo getAlbumInfo(Intent intent) {
        return (AlbumInfo) intent.getParcelableExtra(AlbumInfo.class.getName());
    }

    public static ChatGroup getChatGroup(Intent intent) {
        return (ChatGroup) intent.getSerializableExtra(CHATGROUP);
    }
    
    /**
     * Checks the value as well as the key, since the key can be present with a null chat group.
     */
    public static boolean hasChatGroup(Intent intent) {
        return intent.hasExtra(CHATGROUP) && intent.getSerializableExtra(CHATGROUP) != null;
    }

    public static boolean isSecret(Intent intent) {
        return intent.getBooleanExtra(IS_SECRET, false);
    }

    public static boolean isSingleSelectOnly(Intent intent) {
        return intent.getBooleanExtra(SINGLE_SELECT_ONLY, false);
    }
    
    /**
     * Overlay mode lets the action bar float over the content; window features have to be
     * requested before the content view is set.
     */
    @Override
    protected void beforeOnCreate() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    private PictureListAdapter pictureListAdapter;

    private AlbumListAdapter albumListAdapter;

    private AlbumInfo currentAlbum;
    
    private PictureInfo currentPicture;

    private ImageLoader imageLoader;

    private FrameLayout detailImageViewer;

    /**
     * Starts false and is only ever switched on, from the multi-select menu item; it also changes
     * what a thumbnail tap does.
     */
    protected boolean multipleSelect;

    /**
     * Set when a page comes back empty and cleared when a new album's first page arrives; blocks
     * further paging in between.
     */
    protected boolean noMorePicturesToLoad;

    /**
     * False while a preview's full-size image loads; onImageLoadedListener sets it true, and only
     * then do flings change the picture.
     */
    protected boolean canSwipe;

    /**
     * Shared with pictureListAdapter so the thumbnails and the preview's check item show the same
     * selection.
     */
    private final SelectedPictures selectedPictures = new SelectedPictures();

    private Button sendButton;

    private GridView gridView;

    private PictureInfoImage detailImage;

    private GalleryBigImageView detailImageView;

    private final GalleryBigImageView.OnImageLoadedListener onImageLoadedListener = new GalleryBigImageView.OnImageLoadedListener() {

        public void onImageLoaded() {
            canSwipe = true;
        }
    };

    private AsyncTask<Void, Void, List<AlbumInfo>> loadAlbumsTask;

    private AsyncTask<Void, Void, List<PictureInfo>> loadPicturesTask;

    /**
     * Set by update() and read when invalidateOptionsMenu rebuilds the menu in
     * onLoggedInCreateOptionsMenu.
     */
    private boolean checkItemIsVisible = false;

    private boolean multipleSelectItemIsVisible = true;

    /**
     * Sets the adapter's total from the album's count before attaching it, then starts the first
     * page and refreshes the controls and title.
     */
    private void enterAlbum(AlbumInfo albumInfo) {
        pictureListAdapter.setTotal(albumInfo.getImageCount());
        gridView.setAdapter(pictureListAdapter);
        loadPicturesByAlbum(albumInfo);
        update();
    }

    private void finishWithOkay(Intent intent) {
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * onPostExecute runs on the UI thread, so the adapter is updated there and not in
     * doInBackground.
     */
    private void loadAlbums() {
        loadAlbumsTask = new AsyncTask<Void, Void, List<AlbumInfo>>() {
            @Override
            protected List<AlbumInfo> doInBackground(Void... params) {
                return Medias.listAlbums(GalleryActivity.this);
            }

            @Override
            protected void onPostExecute(List<AlbumInfo> albumInfos) {
                albumListAdapter.reset(albumInfos);
            }
        }.execute();

    }

    /**
     * currentAlbum is set at once so the title and paging guards see the new album; any unfinished
     * load is cancelled first so it cannot reset the adapter with another album's pictures.
     */
    private void loadPicturesByAlbum(final AlbumInfo albumInfo) {
        currentAlbum = albumInfo;
        stopAsyncTask(loadPicturesTask);

        loadPicturesTask = new AsyncTask<Void, Void, List<PictureInfo>>() {
            @Override
            protected List<PictureInfo> doInBackground(Void... params) {
                // Offset 0 fetches the first page.
                return Medias.listPicturesByAlbum(GalleryActivity.this, albumInfo.getAlbumId(), 0);
            }

            @Override
            protected void onPostExecute(List<PictureInfo> pictureInfos) {
                pictureListAdapter.reset(pictureInfos);
                noMorePicturesToLoad = false;
            }
        }.execute();
    }

    /**
     * Loads the next page only if an album is open, the last page was not empty, fewer pictures
     * are loaded than the album holds, and no load is still running. Example: an album of 120 with
     * 60 loaded fetches from offset 60, while 120 of 120 stops.
     */
    private void loadPicturesMore() {
        if (currentAlbum != null && !noMorePicturesToLoad
                && pictureListAdapter.getLoadedCount() < currentAlbum.getImageCount()
                && (loadPicturesTask == null || loadPicturesTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Captured so a later change to currentAlbum does not redirect this request.
            final AlbumInfo album = currentAlbum;
            loadPicturesTask = new AsyncTask<Void, Void, List<PictureInfo>>() {
                @Override
                protected List<PictureInfo> doInBackground(Void... params) {
                    // The offset is read when the task runs, so it counts everything loaded up to
                    // that moment.
                    return Medias.listPicturesByAlbum(GalleryActivity.this, album.getAlbumId(),
                            pictureListAdapter.getLoadedCount());
                }

                @Override
                protected void onPostExecute(List<PictureInfo> pictureInfos) {
                    // An empty page ends paging even if imageCount promised more pictures.
                    if (pictureInfos.isEmpty()) {
                        noMorePicturesToLoad = true;
                    }
                    pictureListAdapter.addAll(pictureInfos);
                }
            }.execute();
        }
    }

    /**
     * Back first closes the preview, then leaves the album for the album list, and only then
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (detailImageViewer.getVisibility() == View.VISIBLE) {
            currentPicture = null;
            detailImageViewer.setVisibility(View.GONE);
            detailImageView.setImageDrawable(null);
            // Drops the preview image from the loader once it is hidden.
            imageLoader.remove(detailImage);
            update();
        } else if (gridView.getAdapter() == pictureListAdapter) {
            gridView.setAdapter(albumListAdapter);
            currentAlbum = null;
            update();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancelling stops onPostExecute from touching the adapters after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        stopAsyncTask(loadPicturesTask);
        stopAsyncTask(loadAlbumsTask);
        super.onDestroy();
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gallery);

        imageLoader = ImageLoader.createImageLoader(this);
        imageLoader.setLoadProgressly(true);

        sendButton = (Button) findViewById(R.id.sendButton);
        // Stays disabled until SelectedPictures.toggle adds a picture.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<PictureInfo> selectedPictureInfos = selectedPictures.selectedPictures;
                // The button is only enabled with at least one selection; exactly one is returned
                // as a bare URI with no album, two or more as a list.
                if (selectedPictureInfos.size() == 1) {
                    finishWithOkay(createUriResultIntent(selectedPictureInfos.get(0).getUri(), null));
                } else {
                    finishWithOkay(createUrisResultIntent(selectedPictureInfos));
                }
            }
        });

        albumListAdapter = new AlbumListAdapter(this, imageLoader, new AlbumListAdapter.OnAlbumClickListener() {
            @Override
            public void onAlbumClick(AlbumInfo albumInfo) {
                enterAlbum(albumInfo);
            }
        });

        pictureListAdapter = new PictureListAdapter(this, imageLoader, selectedPictures, new PictureListAdapter.PictureListAdapterListener() {
            @Override
            public void onThumbnailClick(PictureInfo pictureInfo) {
                // In single-select mode the tapped picture is returned at once, together with the
                // album it came from.
                if (!multipleSelect) {
                    finishWithOkay(createUriResultIntent(pictureInfo.getUri(), currentAlbum));
                } else {
                    updateDetailImageView(pictureInfo);
                }
            }
        });
        
        final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureListener());

        detailImageViewer = (FrameLayout) findViewById(R.id.detailImageViewer);
        detailImageView = (GalleryBigImageView) findViewById(R.id.detailImageView);
        // Returning true claims the whole touch sequence, so the gesture detector sees every event
        // a fling needs.
        detailImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(albumListAdapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages ahead once the last visible cell is within 6 of the loaded count, e.g.
                // loaded 60 and last visible 54. onScroll fires often, so loadPicturesMore's own
                // guards stop duplicate loads.
                if (view.getAdapter() == pictureListAdapter
                        && view.getLastVisiblePosition() >= pictureListAdapter.getLoadedCount() - 6) {
                    loadPicturesMore();
                }
            }
        });

        // With no album in the intent the album list stays, and update() still runs to set the
        // controls and title.
        AlbumInfo albumInfo = getAlbumInfo(getIntent());
        if (albumInfo != null) {
            enterAlbum(albumInfo);
        }else{
            update();
        }

        // Albums load in every case, so backing out of an album opened from the intent still shows
        // the full list.
        loadAlbums();
    }

    /**
     * Visibility comes from the flags update() set. The check icon shows whether the previewed
     * picture is selected; with no preview, currentPicture is null and the off icon is used.
     */
    @Override
    public boolean onLoggedInCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_gallery, menu);

        MenuItem checkItem = menu.findItem(R.id.checkItem);
        checkItem.setVisible(checkItemIsVisible);

        MenuItem multipleSelectItem = menu.findItem(R.id.multipleSelectItem);
        // A single-select intent hides this item no matter what update() decided.
        multipleSelectItem.setVisible(!isSingleSelectOnly(getIntent()) && multipleSelectItemIsVisible);
        
        if (selectedPictures.contains(currentPicture)) {
            checkItem.setIcon(R.drawable.gallery_checkbox_big_on);
        } else {
            checkItem.setIcon(R.drawable.gallery_checkbox_big_off);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Home acts like back and returns without calling the superclass; the other cases fall
        // through to super and return its answer.
        case android.R.id.home:
            onBackPressed();
            return handled;
        case R.id.multipleSelectItem:
            multipleSelect = true;
            pictureListAdapter.setMultipleSelect(true);
            update();
            break;
        case R.id.checkItem:
            // Toggles the previewed picture, refreshes the thumbnails' marks, and re-runs update()
            // so the check icon is redrawn.
            selectedPictures.toggle(currentPicture);
            pictureListAdapter.notifyDataSetChanged();
            update();
            break;
        default:
            break;
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Does nothing for a null or finished task. cancel(true) may interrupt the background thread,
     * and a cancelled task does not call onPostExecute.
     */
    private void stopAsyncTask(final AsyncTask<?, ?, ?> task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * A left fling shows the next picture and a right fling the previous one. A null neighbour is
     * ignored by updateDetailImageView, so the preview stays put.
     */
    public void swipeLeft() {
        updateDetailImageView(pictureListAdapter.getNext(currentPicture));
    }

    public void swipeRight() {
        updateDetailImageView(pictureListAdapter.getPrev(currentPicture));
    }

    /**
     * Three states: previewing (send shown in multi-select, check item shown in multi-select,
     * multi-select item hidden), inside an album (send shown in multi-select, multi-select item
     * shown), and the album list (send and both items hidden).
     */
    private void update() {
        if (currentPicture != null) {
            // 預覽中
            sendButton.setVisibility(multipleSelect? View.VISIBLE : View.GONE);
            multipleSelectItemIsVisible = false;
            checkItemIsVisible = multipleSelect;
        } else if (currentAlbum != null) {
            sendButton.setVisibility(multipleSelect? View.VISIBLE : View.GONE);
            multipleSelectItemIsVisible = true;
            checkItemIsVisible = false;
        } else {
            sendButton.setVisibility(View.GONE);
            multipleSelectItemIsVisible = false;
            checkItemIsVisible = false;
        }
        invalidateOptionsMenu();
        updateTitle();
    }

    /**
     * Ignores null. The previous preview image is released first. The cached thumbnail is shown
     * right away, and the loaded listener is attached only after that request and before the
     * full-size request, which is sized to the grid's measured size.
     */
    private void updateDetailImageView(PictureInfo pictureInfo) {
        if (pictureInfo != null) {
            canSwipe = false;
            if (detailImage != null) {
                detailImageView.setImageDrawable(null);
                imageLoader.remove(detailImage);
            }
            currentPicture = pictureInfo;
            detailImageView.setOnImageLoadedListener(null);
            imageLoader.loadImageFromCacheOnly(detailImageView, new PictureInfoThumbnail(pictureInfo));
            detailImageViewer.setVisibility(View.VISIBLE);
            
            detailImage = new PictureInfoImage(this, pictureInfo, gridView.getMeasuredWidth(), gridView.getMeasuredHeight());
            detailImageView.setOnImageLoadedListener(onImageLoadedListener);
            imageLoader.loadImage(detailImageView, detailImage);
            update();
        }
    }

    /**
     * Title order: the open album's name, else the chat group's title, else the app name.
     */
    private void updateTitle() {
        if (currentAlbum != null) {
            getSupportActionBar().setTitle(currentAlbum.getAlbumName());
        } else {
            if (hasChatGroup(getIntent())) {
                getSupportActionBar().setTitle(getChatGroup(getIntent()).getTitle());
            } else {
                getSupportActionBar().setTitle(R.string.app_name);
            }
        }
    }
    
    /**
     * Keeps selected pictures in the order they were picked, and keeps the send button in step:
     * enabled only when non-empty, labelled with the count, e.g. the send text followed by " (3)".
     */
    class SelectedPictures {
        private final List<PictureInfo> selectedPictures = new ArrayList<PictureInfo>();

        public boolean contains(PictureInfo info) {
            return selectedPictures.contains(info);
        }

        public void toggle(PictureInfo info) {
            if (!contains(info)) {
                selectedPictures.add(info);
            } else {
                selectedPictures.remove(info);
            }
            sendButton.setEnabled(!selectedPictures.isEmpty());
            sendButton.setText(getText(R.string.send) + " (" + selectedPictures.size() + ")");
        }
    }
    
    /**
     * Uses a horizontal speed of 500 pixels per second as the threshold in each direction; slower
     * flings and any fling before canSwipe is set are ignored.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (canSwipe) {
                if (velocityX > 500) {
                    swipeRight();
                } else if (velocityX < -500) {
                    swipeLeft();
                }
            }
            return false;
        }
    }

}
