/*
 * Shows a picture taken with the camera, picked from a gallery or passed in as a URI, and lets the
 * user paint on it, add text or emoji, or switch secret mode before sending it. Launch intents are
 * built and read by CreateIntent; onLoggedInResume either loads the intent's URI or starts the
 * camera or gallery, and results come back through onLoggedInActivityResult, whose request codes
 * are Request ordinals. loadPreview decodes off the main thread into the shared fields image and
 * imageUri, which updateImage, getImagePositionAndSize and send read. clearImage resets that state
 * before each camera or gallery launch and on destroy. A picture goes either back to the calling
 * chat as a result or on to a chat-group picker.
 */
package com.obtazo.nemo.chat;

import static com.obtazo.nemo.util.ExternalIntents.intentCamera;
import static com.obtazo.nemo.util.ExternalIntents.intentPickPhoto;
import static com.obtazo.nemo.util.Files.exists;
import static com.obtazo.nemo.util.ImageUtils.decodeToPictureMessageBitmap;
import static com.obtazo.nemo.util.ImageUtils.encodeSecret;
import static com.obtazo.nemo.util.NemoUIs.getScreenHeight;
import static com.obtazo.nemo.util.NemoUIs.getScreenWidth;
import static com.obtazo.nemo.util.NemoUIs.toPixel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.analytics.IAnalyticsService.EnterShopFrom;
import com.obtazo.nemo.analytics.IAnalyticsService.ShareMediaVia;
import com.obtazo.nemo.analytics.PictureParameters;
import com.obtazo.nemo.analytics.PictureParameters.Key;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.chat.EmojiUtil.EmojiCategory;
import com.obtazo.nemo.chat.paint.ImagePreviewPaintWidget;
import com.obtazo.nemo.chat.paint.PaintWidget;
import com.obtazo.nemo.chat.paint.PaintWidget.OnSendBtnClicked;
import com.obtazo.nemo.chat.widget.ChattingWidget.Widget;
import com.obtazo.nemo.chat.widget.EmojiWidget;
import com.obtazo.nemo.chat.widget.InputMessageWidget;
import com.obtazo.nemo.chat.widget.InputMessageWidget.OnSendButtonClickedListener;
import com.obtazo.nemo.gallery.AlbumInfo;
import com.obtazo.nemo.gallery.GalleryActivity;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.share.SelectSharingChatGroupActivity;
import com.obtazo.nemo.share.SharablePhoto;
import com.obtazo.nemo.sticker.StickerShopActivity;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ImagePreviewActivity extends BaseFragmentActivity {
    public static Logger debugLogger = Logger.getInstance(ImagePreviewActivity.class);

    private static final String CAMERA_FRAGMENT_TAG = "CAMERA_FRAGMENT_TAG";

    private AlbumInfo lastAlbumInfo;
    private WidgetManager widgetManager;
    private ImageView previewImageView;
    private BroadcastReceiver receiver;
    /**
     * image is the decoded picture; cachedSecretImage is its encodeSecret form, built lazily by
     * updateImage and reused until clearImage recycles both.
     */
    private Bitmap image, cachedSecretImage;
    private Uri imageUri;
    /**
     * Set in onLoggedInResume when this activity started the camera or gallery itself; back press
     * then reopens that picker, and a null gallery result finishes the activity only when
     * isOpenGallery is set.
     */
    private boolean isOpenCamera, isOpenGallery;
    /**
     * Non-null when the current picture counts as a camera capture; it holds the newest media id
     * recorded before the camera opened.
     */
    private CaptureByCamera captureByCamera;

    /**
     * Only its static members are used: they build launch intents for this activity and read their
     * extras back.
     */
    public static class CreateIntent extends Intent {
        private static final String FROM = "FROM";
        private static final String IS_SECRET = "IS_SECRET";
        private static final String CHAT_GROUP = "CHAT_GROUP";
        private static final String OPEN_CAMERA = "OPEN_CAMERA";
        private static final String OPEN_GALLERY = "OPEN_GALLERY";

        /**
         * Stored as a Serializable extra under FROM; getVia maps it to an analytics channel and
         * isFromChat decides where send delivers the photo.
         */
        enum From {
            CHAT, MAIN, EXTERNAL, CAMERA, DETECTED_EXTERNAL_IMAGE, CREATE_ARTICLE
        }

        public static Intent fromChat(Context context, boolean isSecret, boolean openCamera, boolean openGallery,
                ChatGroup chatGroup) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.CHAT);
            intent.putExtra(IS_SECRET, isSecret);
            intent.putExtra(OPEN_CAMERA, openCamera);
            intent.putExtra(OPEN_GALLERY, openGallery);
            intent.putExtra(CHAT_GROUP, chatGroup);
            return intent;
        }

        public static Intent fromMain(Context context, boolean openCamera, boolean openGallery) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.MAIN);
            intent.putExtra(OPEN_CAMERA, openCamera);
            intent.putExtra(OPEN_GALLERY, openGallery);
            return intent;
        }

        /**
         * Sets only the origin and the data URI, so onLoggedInResume loads that picture directly
         * and opens neither camera nor gallery.
         */
        public static Intent fromMainWithData(Context context, boolean isUsingFrontFacingCamera, Uri imageUri) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.MAIN);
            intent.setData(imageUri);
            return intent;
        }

        /**
         * Marks the launch as CAMERA and asks for the gallery on resume; the title argument is not
         * stored.
         */
        public static Intent fromChatCamera(Context context, boolean isSecret, String chatGroupTitle) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.CAMERA);
            intent.putExtra(IS_SECRET, isSecret);
            intent.putExtra(OPEN_GALLERY, true);
            return intent;
        }

        public static Intent fromChatWithData(Context context, boolean isSecret, boolean isUsingFrontFacingCamera, Uri imageUri,
                String chatGroupTitle) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.CAMERA);
            intent.putExtra(IS_SECRET, isSecret);
            intent.setData(imageUri);
            return intent;
        }

        public static Intent fromCreateArticle(Context context) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.CREATE_ARTICLE);
            intent.putExtra(OPEN_CAMERA, true);
            return intent;
        }

        /**
         * Carries a URI to load at once plus the chat group, whose title becomes the action bar
         * title.
         */
        public static Intent fromChatWithDataToEdit(Context context, boolean isSecret, Uri imageUri, ChatGroup chatGroup) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.CHAT);
            intent.putExtra(IS_SECRET, isSecret);
            intent.setData(imageUri);
            intent.putExtra(CHAT_GROUP, chatGroup);
            return intent;
        }

        public static Intent fromDetectedExternalImage(Context context, Uri uri) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.DETECTED_EXTERNAL_IMAGE);
            intent.setData(uri);
            return intent;
        }

        public static Intent fromExternalPicture(Context context, Uri uri) {
            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra(FROM, From.EXTERNAL);
            intent.setData(uri);
            return intent;
        }

        /**
         * Reads the extra keyed by the AlbumInfo class name, as found on gallery result intents.
         */
        public static AlbumInfo getAlbumInfo(Intent intent) {
            return intent.getParcelableExtra(AlbumInfo.class.getName());
        }

        public static ChatGroup getChatGroup(Intent intent) {
            return (ChatGroup) intent.getSerializableExtra(CHAT_GROUP);
        }

        /**
         * Any From value without a case here, such as CREATE_ARTICLE, leaves via as null.
         */
        public static IAnalyticsService.ShareMediaVia getVia(Intent intent) {
            IAnalyticsService.ShareMediaVia via = null;
            From from = (From) intent.getSerializableExtra(FROM);
            switch (from) {
                case MAIN:
                    via = IAnalyticsService.ShareMediaVia.main;
                    break;
                case CHAT:
                    via = IAnalyticsService.ShareMediaVia.chat;
                    break;
                case EXTERNAL:
                    via = IAnalyticsService.ShareMediaVia.external_intent;
                    break;
                case CAMERA:
                    via = IAnalyticsService.ShareMediaVia.camera;
                    break;
                case DETECTED_EXTERNAL_IMAGE:
                    via = IAnalyticsService.ShareMediaVia.detected_external_image;
                    break;
            }
            return via;
        }

        /**
         * Removes the extra after reading it, so it reports true only once per intent and a later
         * resume does not open the camera again.
         */
        public static boolean isOpenCamera(Intent intent) {
            boolean isOpenCamera = intent.getBooleanExtra(OPEN_CAMERA, false);
            intent.removeExtra(OPEN_CAMERA);
            return isOpenCamera;
        }

        /**
         * Consumed the same way as OPEN_CAMERA, so the gallery opens automatically once.
         */
        public static boolean isOpenGallery(Intent intent) {
            boolean isOpenGallery = intent.getBooleanExtra(OPEN_GALLERY, false);
            intent.removeExtra(OPEN_GALLERY);
            return isOpenGallery;
        }

        /**
         * Not removed, unlike the open flags, so every call gives the same answer.
         */
        public static boolean isSecret(Intent intent) {
            return intent.getBooleanExtra(IS_SECRET, false);
        }

        public static boolean isFromChat(Intent intent) {
            // The chat's in-app camera (CameraActivity) previews as CAMERA and returns to the chat too.
            return intent.getSerializableExtra(FROM) == From.CHAT || intent.getSerializableExtra(FROM) == From.CAMERA;
        }

        public static boolean isFromCreateArticle(Intent intent) {
            return intent.getSerializableExtra(FROM) == From.CREATE_ARTICLE;
        }
    }

    /**
     * Ordinals serve as request codes and come back through Request.values()[requestCode], so the
     * order of the constants sets which handler runs.
     */
    private enum Request {
        GALLERY, CAMERA, SELECT_RECEIVERS, CAMERA_FROM_CREATE_ARTICLE,
    }

    @Override
    protected void beforeOnCreate() {
        // Window features must be requested before setContentView, so this runs in beforeOnCreate;
        // the action bar then overlays the content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    /**
     * Detaches the drawable before recycling so the view never draws a recycled bitmap, and turns
     * off painting until loadPreview finishes a new picture. Runs before each camera or gallery
     * launch and in onDestroy.
     */
    private void clearImage() {
        ((InputMessageWidget) widgetManager.get(Widget.INPUT)).setPaintEnabled(false);
        ((PaintWidget) widgetManager.get(Widget.PAINT)).clear();
        previewImageView.setImageDrawable(null);
        ImageUtils.recycleQuietly(image);
        ImageUtils.recycleQuietly(cachedSecretImage);
        image = null;
        cachedSecretImage = null;
        imageUri = null;
    }

    /**
     * A non-file URI is copied to a temp file so decoding gets a file URI. Returns null when the
     * stream cannot be opened or copying throws; a file URI is returned as it is.
     */
    @Nullable
    private Uri copyContentToFile(Uri uri) {
        // do copy when content:// instead of file://
        if (!StringUtils.equals(uri.getScheme(), "file")) {
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                if (is == null)
                    return null;
                File tempFile = NemoManagers.nemoFileService.getTempFile("output.jpg");
                FileUtils.copyInputStreamToFile(is, tempFile);
                return Uri.fromFile(tempFile);
            } catch (IOException e) {
                return null;
            }
        }
        return uri;
    }

    /**
     * Only in secret mode and only for camera pictures: passes the media id recorded before the
     * camera opened to Medias on a background thread and logs the count it returns.
     */
    private void deleteGallerySavedByCameraInSecretMode() {
        if (widgetManager.isSecret() && captureByCamera != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    int totalDeleteCount = Medias.deleteOneImageAfter(ImagePreviewActivity.this, captureByCamera.lastImageId);
                    debugLogger.debug("delete camera images for secret mode, total count: " + totalDeleteCount);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Returns {left, top, width, height} of the image scaled to fit the area under the status bar,
     * action bar and input widget, centred. The bar and input heights default to 48, 25 and 50 dp;
     * the action bar height is replaced by the theme value when one resolves.
     */
    public int[] getImagePositionAndSize() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = toPixel(this, 48);
        int statusBarHeight = toPixel(this, 25);
        int inputWidgetHeight = toPixel(this, 50);
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Height left for the image; it is used in place of the full screen height below.
        int compareHeight = (getScreenHeight(this) - statusBarHeight - actionBarHeight - inputWidgetHeight);

        int userWidth = image.getWidth();
        int userHeight = image.getHeight();
        int screenWidth = getScreenWidth(this);
        int screenHeight = compareHeight;

        // Scaling image to fit canvas
        float widthRatio;
        float heightRatio;
        float ratio = 0;

        widthRatio = (float) userWidth / screenWidth;
        heightRatio = (float) userHeight / screenHeight;

        // With both sides larger or both smaller, the side with the larger ratio limits the fit:
        // 4000x3000 into 1080x1600 gives ratios 3.70 and 1.875, so ratio is 1080/4000 = 0.27, size
        // 1080x810, top (1600-810)/2 = 395.
        if (((userWidth >= screenWidth) && (userHeight >= screenHeight)) || ((userWidth <= screenWidth) && (userHeight <= screenHeight))) {
            if (widthRatio > heightRatio) {
                ratio = Math.max(ratio, (float) screenWidth / userWidth);
            }
            else {
                ratio = Math.max(ratio, (float) screenHeight / userHeight);
            }
        } else if ((userWidth < screenWidth) && (userHeight >= screenHeight)) {
            ratio = Math.max(ratio, (float) screenHeight / userHeight);
        } else if ((userWidth >= screenWidth) && (userHeight < screenHeight)) {
            ratio = Math.max(ratio, (float) screenWidth / userWidth);
        }
        int imageWidth = (int) (image.getWidth() * ratio);
        int imageHeight = (int) (image.getHeight() * ratio);

        int startX = (screenWidth - imageWidth) / 2;
        int startY = (screenHeight - imageHeight) / 2;

        // A zero width or height after int truncation falls back to the whole available area.
        if ((imageWidth * imageHeight) == 0) {
            return new int[] { 0, 0, screenWidth, screenHeight };
        } else {
            return new int[] { startX, startY, imageWidth, imageHeight };
        }
    }

    /**
     * Reports camera when the activity runs in camera mode with no capture recorded, which
     * includes a picture taken from the gallery after handleResultGallery cleared the capture;
     * otherwise it uses the launch origin.
     */
    private ShareMediaVia getVia(Intent intent) {
        if (isOpenCamera && captureByCamera == null) {
            return ShareMediaVia.camera;
        } else {
            return CreateIntent.getVia(intent);
        }
    }

    /**
     * Uses the URI the camera returned when there is one, otherwise the temp camera file; with
     * neither it shows an error and finishes.
     */
    private void handleResultCamera(int resultCode, Intent intent) {
        Uri finalData;
        if (intent != null && intent.getData() != null) {
            finalData = intent.getData();
        } else {
            File tempCameraPhoto = NemoManagers.nemoFileService.getTempCameraPhoto();

            if (!exists(tempCameraPhoto)) {
                // in some situation getData() gives null
                Toast.makeText(this, R.string.error_take_photo, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            finalData = Uri.fromFile(tempCameraPhoto);
        }

        // Created before the camera opens, and here only if missing. A non-null value marks the
        // picture as taken by the camera for the secret-mode deletion, for the SharablePhoto flag,
        // and for getVia().
        if (captureByCamera == null)
            captureByCamera = new CaptureByCamera();
        // Forced, so any picture already shown is replaced.
        loadPreview(finalData, true);
    }

    /**
     * Only checks that the temp camera photo exists, then finishes with RESULT_OK and no data; a
     * missing file shows an error and finishes.
     */
    private void handleResultCreateArticleCamera(int resultCode, Intent intent) {
        File file = NemoManagers.nemoFileService.getTempCameraPhoto();
        if (!exists(file)) {
            Toast.makeText(this, R.string.error_take_photo, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * A null result finishes only when the gallery opened automatically; otherwise the current
     * preview stays. A result with picture infos goes straight back to the caller as this
     * activity's result.
     */
    private void handleResultGallery(int resultCode, Intent intent) {
        if(intent == null) {
            if (isOpenGallery) finish();
            return;
        }

        List<PictureInfo> pictureInfos = GalleryActivity.getPictureInfos(intent);
        if (pictureInfos != null) {
            setResult(RESULT_OK, intent);
            finish();

            return;
        }

        // Remembered so the next in-app gallery launch reopens the same album.
        lastAlbumInfo = CreateIntent.getAlbumInfo(intent);

        // A gallery picture in camera mode is not a camera capture, so secret-mode deletion is
        // skipped and the photo's camera flag is false.
        if (isOpenCamera)
            captureByCamera = null;

        loadPreview(intent.getData(), true);
    }

    /**
     * The shop button logs an analytics event before starting the sticker shop; the categories are
     * passed in this order.
     */
    private void initEmojiWidget() {
        widgetManager.initEmojiWidget(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsServices.getInstance().goToStickerShop(EnterShopFrom.emoji_widget);
                Intent intent = new Intent(ImagePreviewActivity.this, StickerShopActivity.class);
                startActivity(intent);
            }
        }, null, Arrays.asList(
                EmojiCategory.FAVORITE,
                EmojiCategory.EMOJI,
                EmojiCategory.STICKER));
    }

    /**
     * isValid blocks sending until a decoded picture is in the view. The two send callbacks differ
     * only in the secret flag, and a secret-mode change redraws so the encoded or plain image
     * shows.
     */
    private void initInputMessageWidget() {
        widgetManager.initInputMessageWidget(true,
                new OnSendButtonClickedListener() {
                    @Override
                    public boolean isValid(String content, EditText contentEditText) {
                        boolean isValid = true;
                        if (previewImageView.getDrawable() == null) {
                            NemoUIs.showToast(getBaseContext(), R.string.waiting);
                            isValid = false;
                        }
                        return isValid;
                    }

                    @Override
                    public void sendWithText(String content) {
                        send(content, false, new PictureParameters());
                    }

                    @Override
                    public void sendWithSecretText(String content) {
                        send(content, true, new PictureParameters());
                    }
                },
                new InputMessageWidget.OnSecretModeListener() {
                    @Override
                    public void onSecretModeChanged(boolean isSecret) {
                        updateImage(false);
                    }
                }, null);

        ((InputMessageWidget) widgetManager.get(Widget.INPUT)).setSendEnabled(true);
    }

    /**
     * Puts the paint text and sticker counts into the analytics parameters and sends with the
     * current secret state and no text.
     */
    private void initPaintWidget() {
        widgetManager.initPaintWidget(null, new OnSendBtnClicked() {
            @Override
            public void onSendBtnClicked(Bitmap bitmap, CompressFormat format, int paintTextCount, int paintStickerCount) {
                PictureParameters pictureParameters = new PictureParameters();
                pictureParameters.put(Key.num_paint_sticker, paintStickerCount);
                pictureParameters.put(Key.num_paint_text, paintTextCount);
                send("", widgetManager.isSecret(), pictureParameters);
            }
        }, null);
    }

    /**
     * Unless forced, it does nothing when a picture is already loaded, so a resume does not decode
     * again. In the background a media-store record gives the URI and rotation; without one the
     * content is copied to a file and decoded unrotated. A missing URI or bitmap shows an error
     * and finishes.
     */
    private void loadPreview(final Uri finalData, boolean forcePreview) {
        if (image == null || forcePreview) {
            ((InputMessageWidget) widgetManager.get(Widget.INPUT)).setPaintEnabled(false);
            new AsyncTask<Uri, Void, Pair<Optional<Uri>, Optional<Bitmap>>>() {
                @Override
                protected Pair<Optional<Uri>, Optional<Bitmap>> doInBackground(Uri... params) {
                    Uri uri = params[0];
                    MediaInfo foundUri = Medias.findMediaFilePath(ImagePreviewActivity.this, uri);
                    if (foundUri == null) {
                        uri = copyContentToFile(uri);
                        if(uri == null){
                            return new Pair<>(Optional.<Uri>absent(), Optional.<Bitmap>absent());
                        } else {
                            return new Pair<>(Optional.of(uri),
                                    decodeToPictureMessageBitmap(getApplicationContext(), uri, false, 0));
                        }
                    }

                    // A found record is cast to PictureInfo to read its rotation.
                    return new Pair<>(Optional.of(foundUri.getUri()),
                            decodeToPictureMessageBitmap(getApplicationContext(), foundUri.getUri(), false, ((PictureInfo) foundUri).getRotateDegree()));
                }

                @Override
                protected void onPostExecute(Pair<Optional<Uri>, Optional<Bitmap>> pair) {
                    // Both parts must be present; only then are the fields set, painting turned on
                    // and the paint canvas sized by updateImage(true).
                    if(pair.first.isPresent() && pair.second.isPresent()){
                        imageUri = pair.first.get();
                        image = pair.second.get();
                        ((InputMessageWidget) widgetManager.get(Widget.INPUT)).setPaintEnabled(true);
                        updateImage(true);
                    } else {
                        NemoUIs.showToast(ImagePreviewActivity.this, R.string.error_cannot_decode_picture);
                        finish();
                    }
                }
            }.execute(finalData);
        }
    }

    /**
     * With the camera fragment shown, back finishes. Otherwise it first closes an open widget;
     * with none open it reopens the automatically started camera or gallery instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(CAMERA_FRAGMENT_TAG) != null) {
            finish();
        } else if (!widgetManager.toggleAnyVisibleWidget()) {
            if (isOpenCamera) {
                openCamera();
            } else if (isOpenGallery) {
                openGallery();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        clearImage();
        super.onDestroy();
    }

    /**
     * A cancelled result from any request, the receiver picker included, finishes the activity.
     */
    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            // Request codes are Request ordinals, so the index maps the code back to its request.
            Request request = Request.values()[requestCode];
            switch (request) {
                case CAMERA:
                    handleResultCamera(resultCode, intent);
                    break;
                case GALLERY:
                    handleResultGallery(resultCode, intent);
                    break;
                // Any result other than cancelled means the photo was handed to the picker, so
                // this screen closes.
                case SELECT_RECEIVERS:
                    finish();
                    break;
                case CAMERA_FROM_CREATE_ARTICLE:
                    handleResultCreateArticleCamera(resultCode, intent);
                    break;
            }
        }
    }

    /**
     * While the emoji widget is open the action bar hides and the input widget closes; both come
     * back when it closes, the input reopening with the current secret state. Each open or close
     * calls updateImage, as the paint widget's visibility decides whether the secret image shows.
     */
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_preview);

        widgetManager = new WidgetManager(getWindow().getDecorView(), ImageLoader.createImageLoader(this));
        widgetManager.setOnWidgetOpenCloseListener(new WidgetManager.OnWidgetOpenCloseListener() {
            @Override
            public void onWidgetOpen(final Widget widgetType) {
                switch (widgetType) {
                    case EMOJI:
                        getSupportActionBar().hide();
                        widgetManager.get(Widget.INPUT).close();
                        break;
                }
                updateImage(false);
            }

            @Override
            public void onWidgetClose(Widget widgetType) {
                switch (widgetType) {
                    case EMOJI:
                        getSupportActionBar().show();
                        widgetManager.get(Widget.INPUT).open(widgetManager.isSecret());
                        break;
                }
                updateImage(false);
            }
        });
        initInputMessageWidget();
        initPaintWidget();
        initEmojiWidget();

        // Set after the widgets are created so they start in the secret state from the intent.
        widgetManager.setIsSecret(CreateIntent.isSecret(getIntent()));

        previewImageView = (ImageView) findViewById(R.id.pictureImageView);

        ChatGroup chatGroup = CreateIntent.getChatGroup(getIntent());
        if (chatGroup != null) {
            getSupportActionBar().setTitle(chatGroup.getTitle());
        }
    }

    /**
     * Runs on every resume. A data URI loads only when no picture is loaded yet; otherwise the
     * create-article check comes first, then the once-only camera and gallery flags start their
     * pickers.
     */
    @Override
    protected void onLoggedInResume() {
        super.onLoggedInResume();

        widgetManager.onResume();

        if ((getIntent().getData()) != null) {
            loadPreview(getIntent().getData(), false);
        } else if (CreateIntent.isFromCreateArticle(getIntent())) {
            isOpenCamera = true;
            openCameraFromCreateArticle();
        } else if (CreateIntent.isOpenCamera(getIntent())) {
            isOpenCamera = true;
            openCamera();
        } else if (CreateIntent.isOpenGallery(getIntent())) {
            isOpenGallery = true;
            openGallery();
        }
    }

    /**
     * Registered once per start and removed in onStop; only the file-transfer broadcast action is
     * handled, and it is passed to the emoji widget.
     */
    @Override
    protected void onLoggedInStart() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT".equals(action)) {
                        ((EmojiWidget) widgetManager.get(Widget.EMOJI)).handleExtraFileTransferEvent(intent);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        // Setting the field to null lets onLoggedInStart register a fresh receiver next time.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStop();
    }

    /**
     * CaptureByCamera is built before the camera starts so its id is the newest media item before
     * the photo; the old picture is cleared after the launch.
     */
    private void openCamera() {
        captureByCamera = new CaptureByCamera();
        intentCamera(this, Request.CAMERA.ordinal());
        clearImage();
    }

    private void openCameraFromCreateArticle() {
        intentCamera(this, Request.CAMERA_FROM_CREATE_ARTICLE.ordinal());
        clearImage();
    }

    /**
     * Uses the system picker when the preference asks for it, otherwise the in-app gallery with
     * the chat group, last album and secret state; both return under the GALLERY code.
     */
    private void openGallery() {
        if (NemoManagers.pref.isUseNativeGallery()) {
            intentPickPhoto(this, Request.GALLERY.ordinal());
        } else {
            startActivityForResult(
                    GalleryActivity.createIntent(this, CreateIntent.getChatGroup(getIntent()), lastAlbumInfo, widgetManager.isSecret()),
                    Request.GALLERY.ordinal());
        }
        clearImage();
    }

    /**
     * Scales the picture to its on-screen size from getImagePositionAndSize and draws the paint
     * bitmap over it at 0,0, as the paint canvas has that same rect. The file therefore holds the
     * displayed resolution. Immutable scaled bitmaps are copied so a Canvas can draw on them.
     */
    private void saveViewToImageForPaint(Bitmap b, File path) {
        int[] ret = getImagePositionAndSize();
        Bitmap nb = Bitmap.createScaledBitmap(image, ret[2], ret[3], true);

        Bitmap composedBitmap = nb;
        if (!nb.isMutable()) {
            composedBitmap = nb.copy(Bitmap.Config.ARGB_8888, true);
            ImageUtils.recycleOldIfNotSame(nb, composedBitmap);
        }

        Canvas canvas = new Canvas(composedBitmap);
        canvas.drawBitmap(b, 0, 0, new Paint());
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            // Quality 100 keeps the painted image at the highest JPEG quality. Write errors are
            // printed and the partial file is deleted.
            if (!composedBitmap.compress(CompressFormat.JPEG, 100, os))
                throw new IOException("compress failed");
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(os);
            path.delete();
        }
    }

    /**
     * With paint, the composed image goes to a temp file and sending stops quietly when that file
     * does not exist; without paint the loaded URI is sent. From a chat the photo returns as the
     * result; otherwise a chat-group picker opens and its result closes this screen.
     */
    private void send(String message, boolean isSecret, PictureParameters pictureParameters) {
        debugLogger.debug("send: " + message + " " + isSecret);
        Bitmap paint = ((PaintWidget) widgetManager.get(Widget.PAINT)).getPaintBitmap();
        Uri myUri;
        if (paint != null) {
            pictureParameters.put(Key.with_paint, true);
            File tmpFile = NemoManagers.nemoFileService.getTempFile("output.jpg");
            saveViewToImageForPaint(paint, tmpFile);
            if (!exists(tmpFile))
                return;
            myUri = Uri.fromFile(tmpFile);
        } else {
            myUri = imageUri;
        }

        // The camera flag and analytics channel come from captureByCamera and getVia.
        SharablePhoto photo = new SharablePhoto(myUri, message, isSecret, captureByCamera != null, getVia(getIntent()),
                pictureParameters);

        // Runs before the activity leaves, while captureByCamera still holds the recorded id.
        deleteGallerySavedByCameraInSecretMode();

        if (CreateIntent.isFromChat(getIntent())) {
            setResult(RESULT_OK, photo.createIntent());
            finish();
        } else {
            Intent createSharePhotoFromMainIntent = SelectSharingChatGroupActivity.createSharePhotoFromMainIntent(this,
                    photo);
            createSharePhotoFromMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(createSharePhotoFromMainIntent, Request.SELECT_RECEIVERS.ordinal());
        }
    }

    /**
     * In secret mode the encoded image is shown, except while the paint widget is visible, where
     * the plain image is needed to paint on. On the first call the paint canvas is set to the
     * image's on-screen rect so strokes line up with it.
     */
    private void updateImage(boolean isFirstTime) {
        if (image == null) return;

        if (widgetManager.isSecret() && !widgetManager.isVisible(Widget.PAINT)) {
            if (cachedSecretImage == null) {
                cachedSecretImage = encodeSecret(this, image);
            }
            previewImageView.setImageBitmap(cachedSecretImage);
        } else {
            previewImageView.setImageBitmap(image);
        }
        if (isFirstTime) {
            int[] ret = getImagePositionAndSize();
            int marginLeft = ret[0];
            int marginTop = ret[1];
            int imageWidth = ret[2];
            int imageHeight = ret[3];
            ((ImagePreviewPaintWidget) widgetManager.get(Widget.PAINT)).changeCanvasRect(new Rect(marginLeft, marginTop, marginLeft+imageWidth, marginTop+imageHeight));
        }
    }

    /**
     * Records the newest media id when constructed; deleteGallerySavedByCameraInSecretMode passes
     * it to Medias.
     */
    private class CaptureByCamera {
        private final int lastImageId;

        public CaptureByCamera() {
            lastImageId = Medias.getLastImageId(ImagePreviewActivity.this);
        }
    }
}
