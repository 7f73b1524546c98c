/*
 * Lets the user crop an image into a temporary sticker file, preview it under one of a fixed list
 * of two-frame animated effects, and return the file, its animated frames and the chosen effect to
 * the caller. On first creation a crop screen is started, and its result loads a 128x128 thumbnail
 * of the temp file. The horizontal effect list requests each effect's download as it binds a row
 * and shows its cover. A receiver, registered from start to stop, refreshes a cover once that
 * effect's file transfer completes. Selecting an effect builds a looping animation from local
 * frames, and the OK button renders the animated files.
 */
package com.obtazo.nemo.sticker.custom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ExtraFileType;
import com.obtazo.nemo.chat.model.ExtraFileTransferEvent;
import com.obtazo.nemo.sticker.custom.model.CustomStickerEffect;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.LocalKeyPathImage;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.PhotoThumbnail;
import com.obtazo.nemo.util.crop.CropImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The temp file, selected effect and crop flag are the state that must survive recreation, so
 * onSaveInstanceState writes them and onLoggedInCreate reads them back.
 */
public class ApplyCustomStickerEffectActivity extends BaseActivity {
    private static final int CROP_CODE = 1;
    private File tempCustomStickerFile;
    private ImageLoader imageLoader;
    private ImageView customStickerImageView;
    private ImageView effectImageView;
    private RecyclerView effectsListView;
    /**
     * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
     * between onLoggedInStart and onStop.
     */
    private boolean isReceiverRegistered;
    private CustomStickerEffect selectedEffect;
    private EffectsAdapter effectsAdapter;
    /**
     * Set once a crop result arrives; on recreation it decides whether the thumbnail is reloaded
     * from the temp file.
     */
    private boolean isCropped;
    private final static String KEY_STATE_TEMP_FILE = "tempCustomStickerFile";
    private final static String KEY_STATE_SELECTED_EFFECT = "selectedEffect";
    private final static String KEY_STATE_CROPPED = "isCropped";
    /**
     * Index 0 is the "none" effect and the initial selection. The saved state stores a position in
     * this list, so reordering entries changes which effect a restored screen selects.
     */
    private final static List<CustomStickerEffect> DEFAULT_EFFECTS = Arrays.asList(new CustomStickerEffect.NoneCustomStickerEffect(),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_100_01.png", "custom_sticker_effect_100_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_aim_01.png", "custom_sticker_effect_aim_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_beautiful_01.png", "custom_sticker_effect_beautiful_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_dizzy_01.png", "custom_sticker_effect_dizzy_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_garish_01.png", "custom_sticker_effect_garish_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_glasses_01.png", "custom_sticker_effect_glasses_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_lovelove_01.png", "custom_sticker_effect_lovelove_02.png"), "s3.amazonaws.com", 11, 44, 278, 300),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_nono_01.png", "custom_sticker_effect_nono_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_ramen_01.png", "custom_sticker_effect_ramen_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_yesyes_01.png", "custom_sticker_effect_yesyes_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_shock_01.png", "custom_sticker_effect_shock_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_love_01.png", "custom_sticker_effect_love_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_brilliant_01.png", "custom_sticker_effect_brilliant_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_booom_01.png", "custom_sticker_effect_booom_02.png"), "s3.amazonaws.com", 19, 38, 294, 294),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_bye_01.png", "custom_sticker_effect_bye_02.png"), "s3.amazonaws.com", 41, 44, 338, 300),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_ok_01.png", "custom_sticker_effect_ok_02.png"), "s3.amazonaws.com", 14, 38, 284, 294),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_what_01.png", "custom_sticker_effect_what_02.png"), "s3.amazonaws.com", 22, 44, 278, 300),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_zzzz_01.png", "custom_sticker_effect_zzzz_02.png"), "s3.amazonaws.com", 14, 38, 284, 294),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_morning_01.png", "custom_sticker_effect_morning_02.png"), "s3.amazonaws.com", 22, 44, 278, 300),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_no_01.png", "custom_sticker_effect_no_02.png"), "s3.amazonaws.com", 11, 44, 278, 300),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_omg_01.png", "custom_sticker_effect_omg_02.png"), "s3.amazonaws.com", 0, 44, 280, 300),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_romantic_01.png", "custom_sticker_effect_romantic_02.png"), "s3.amazonaws.com", 0, 0, 256, 256),
            CustomStickerEffect.create(Arrays.asList("custom_sticker_effect_yes_01.png", "custom_sticker_effect_yes_02.png"), "s3.amazonaws.com", 19, 44, 294, 300));

    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result closes this screen as cancelled, whatever the request code, so
        // backing out of the crop screen also leaves this one.
        if (resultCode==Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // cropped sticker image is ready
            if (requestCode==CROP_CODE) {
                isCropped = true;
                // Shows the file the crop screen was given as its target, as a 128x128 thumbnail.
                imageLoader.loadImage(customStickerImageView, new PhotoThumbnail(tempCustomStickerFile, 128, 128));
            }
        }
    }
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.manage_custom_sticker);

        setContentView(R.layout.activity_apply_custom_sticker_effect);

        imageLoader = ImageLoader.createImageLoader(this);

        customStickerImageView = (ImageView)findViewById(R.id.customStickerImageView);
        effectImageView = (ImageView)findViewById(R.id.effectImageView);
        // Assigned before the state check so a fresh screen gets a new temp file; a restored
        // screen overwrites it with the saved one.
        tempCustomStickerFile = NemoManagers.customStickerDaemon.getTempFile();

        View okBtn = findViewById(R.id.okBtn);
        View cancelBtn = findViewById(R.id.cancelBtn);
        effectsListView = (RecyclerView)findViewById(R.id.effectsListView);
        effectsListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        selectedEffect = DEFAULT_EFFECTS.get(0);
        if (savedInstanceState != null) {
            tempCustomStickerFile = (File)savedInstanceState.getSerializable(KEY_STATE_TEMP_FILE);
            // The saved value is a position in DEFAULT_EFFECTS written by onSaveInstanceState, not
            // the effect itself.
            selectedEffect = DEFAULT_EFFECTS.get(savedInstanceState.getInt(KEY_STATE_SELECTED_EFFECT));
            isCropped = savedInstanceState.getBoolean(KEY_STATE_CROPPED);
            if (isCropped) {
                imageLoader.loadImage(customStickerImageView, new PhotoThumbnail(tempCustomStickerFile, 128, 128));
            }
        }
        // The click handler first clears the selected state on every visible row and then marks
        // the clicked one. Off-screen rows pick up their state from selectedEffect when
        // onBindViewHolder binds them again.
        effectsAdapter = new EffectsAdapter(this, DEFAULT_EFFECTS, (view, effect) -> {
            for (int i=0; i<effectsListView.getChildCount(); i++) {
                effectsListView.getChildAt(i).setSelected(false);
            }
            view.setSelected(true);
            // This is updated even when frames turn out to be missing, so OK can still be pressed
            // with this effect; it then shows the same downloading toast if the files cannot all
            // be created.
            selectedEffect = effect;

            AnimationDrawable animationDrawable = new AnimationDrawable();

            boolean isAllDownloaded = true;
            // Each key path is one animation frame. Frames already on disk are decoded and added
            // at 500 ms each, and a missing file only sets the flag, so a partial animation is
            // built but never shown.
            for (String keyPath : selectedEffect.getKeyPaths()) {
                ExternalLocalKeyPath localKeyPath = new ExternalLocalKeyPath(keyPath);
                File localFile = localKeyPath.toFile(NemoManagers.nemoFileService);
                if (localFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                    bitmap.setDensity(320); // xhdpi
                    animationDrawable.addFrame(new BitmapDrawable(getResources(), bitmap), 500);
                } else {
                    isAllDownloaded = false;
                }
            }
            // With any frame missing, the preview keeps showing the previous effect. The receiver
            // below refreshes only the list cover, so the user must tap again after the download
            // finishes.
            if (!isAllDownloaded) {
                NemoUIs.showToast(this, R.string.custom_sticker_effect_downloading);
            } else {
                animationDrawable.setOneShot(false);

                // Width and height are halved before NemoUIs.toPixel, so an effect 256 units wide
                // gets a view sized from 128.
                RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(NemoUIs.toPixel(this, selectedEffect.getWidth()/2), NemoUIs.toPixel(this, selectedEffect.getHeight()/2));
                // -1 is RelativeLayout.TRUE, which centres the effect view horizontally in its
                // parent.
                imageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                effectImageView.setLayoutParams(imageViewLayoutParams);
                effectImageView.setImageDrawable(animationDrawable);
                animationDrawable.start();

                // The matrix is reset and then translated, so offsets from an earlier selection do
                // not accumulate. Offsets are halved like the size, for example 44 becomes 22
                // before conversion.
                Matrix imageMatrix = customStickerImageView.getImageMatrix();
                imageMatrix.reset();
                imageMatrix.postTranslate(NemoUIs.toPixel(this, selectedEffect.getOffsetX()/2), NemoUIs.toPixel(this, selectedEffect.getOffsetY()/2));
                // The same layout params object sizes both views, so the sticker view takes the
                // effect's size and centring and is shifted inside it by the matrix.
                customStickerImageView.setLayoutParams(imageViewLayoutParams);
                customStickerImageView.setImageMatrix(imageMatrix);
            }
        }, imageLoader);
        effectsListView.setAdapter(effectsAdapter);


        okBtn.setOnClickListener(v -> {
            // Renders 256x256 frames from the temp file with the selected effect. The effect
            // judges from the number of files returned whether every frame was produced.
            List<File> animatedFiles = selectedEffect.createAnimatedFiles(this, tempCustomStickerFile, 256, 256);
            if (!selectedEffect.isAllAnimationFileCreated(animatedFiles.size())) {
                NemoUIs.showToast(this, R.string.custom_sticker_effect_downloading);
            } else {
                setResult(Activity.RESULT_OK, new ResultIntent(tempCustomStickerFile, animatedFiles, selectedEffect));
                finish();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Posting delays the crop screen until onLoggedInCreate has returned. This runs only on
        // the first create; a recreated screen keeps its crop.
        if (savedInstanceState == null) {
            // The crop screen gets the temp file and PNG format, and the result handler later
            // loads that same file.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = CropImageActivity.createStartActivityIntent(ApplyCustomStickerEffectActivity.this,
                            1, 1,
                            256,
                            256,
                            Bitmap.CompressFormat.PNG.toString(), true,
                            tempCustomStickerFile);
                    // CROP_CODE is what onLoggedInActivityResult checks before marking the sticker
                    // as cropped.
                    startActivityForResult(intent, CROP_CODE);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATE_TEMP_FILE, tempCustomStickerFile);
        // This index must be one DEFAULT_EFFECTS.get can accept on restore, which holds while
        // selectedEffect is always taken from that list.
        outState.putInt(KEY_STATE_SELECTED_EFFECT, DEFAULT_EFFECTS.indexOf(selectedEffect));
        outState.putBoolean(KEY_STATE_CROPPED, isCropped);
    }

    @Override
    protected void onLoggedInStart() {
        // Registration happens on each logged-in start but only when the flag shows the receiver
        // is not already registered.
        super.onLoggedInStart();
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        // Unregisters only if registered, since unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        if (isReceiverRegistered) {
            unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
        super.onStop();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only completed transfers of custom sticker effect files are handled; other events
            // and file types fall through with no effect.
            if ("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT".equals(intent.getAction())) {
                ExtraFileTransferEvent event = (ExtraFileTransferEvent)intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
                String extraFileTypeString =  intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE");
                if (ExtraFileType.CUSTOM_STICKER_EFFECT.name().equalsIgnoreCase(extraFileTypeString) && event==ExtraFileTransferEvent.COMPLETE) {
                    String keyPath = intent.getStringExtra("com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE");
                    ExternalLocalKeyPath localKeyPath = new ExternalLocalKeyPath(keyPath);
                    // The cached 128x128 image for this key path is evicted first so the reload
                    // below reads the newly downloaded file instead of the stale cache entry.
                    imageLoader.remove(new LocalKeyPathImage(ApplyCustomStickerEffectActivity.this, localKeyPath, 128, 128));
                    // Only rows currently attached to the list are scanned. The adapter position
                    // of each child selects its effect, and a match is made on the effect's first
                    // key path, which is the one the cover is built from.
                    for (int i=0; i<effectsListView.getChildCount(); i++) {
                        View view = effectsListView.getChildAt(i);
                        int position = effectsListView.getChildPosition(view);
                        CustomStickerEffect item = effectsAdapter.getItem(position);
                        if (keyPath.equals(item.getFirstKeyPath())) {
                            // The holder is found through the view tag set in onCreateViewHolder.
                            ImageView imageView = ((ViewHolder)view.getTag()).effectImageView;
                            imageLoader.loadImage(imageView, item.createCoverImage(ApplyCustomStickerEffectActivity.this));
                            // At most one row is refreshed per event, and the method then returns.
                            break;
                        }
                    }
                    return;
                }
            }
        }
    };

    /**
     * Reports the clicked row's root view, so the activity can set its selected state, together
     * with that row's effect.
     */
    interface OnEffectSelectedListener {
        void onSelect(View view, CustomStickerEffect effect);
    }

    /**
     * Holds only the cover image view of one effect row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView effectImageView;
        public ViewHolder(View itemView) {
            super(itemView);
            effectImageView = (ImageView)itemView.findViewById(R.id.effectImageView);
        }
    }

    /**
     * Wraps the shared effect list and reports clicks back to the activity through the listener.
     * As an inner class it reads the activity's selectedEffect when binding a row.
     */
    final class EffectsAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final List<CustomStickerEffect> effects;
        private final OnEffectSelectedListener onItemClickListener;
        private ImageLoader imageLoader;
        private Context context;
        
        public EffectsAdapter(Context context, List<CustomStickerEffect> effects, OnEffectSelectedListener onItemClickListener, ImageLoader imageLoader) {
            this.context = context;
            this.effects = effects;
            this.onItemClickListener = onItemClickListener;
            this.imageLoader = imageLoader;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_sticker_effect, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            // The holder is stored as the view's tag so the broadcast receiver can reach the cover
            // image from a child view.
            view.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CustomStickerEffect effect = effects.get(position);
            // A download is requested every time a row is bound, and completion arrives later
            // through the activity's broadcast receiver.
            NemoManagers.customStickerDaemon.downloadCustomStickerEffect(effect);
            imageLoader.loadImage(holder.effectImageView, effect.createCoverImage(context));
            // The click target is the cover image, but the listener receives the whole row view so
            // selection highlights the row.
            holder.effectImageView.setOnClickListener(v -> onItemClickListener.onSelect(holder.itemView, effect));
            // Rebinding a recycled view resets its selected state from the current selection,
            // because the click handler only updates visible rows.
            holder.itemView.setSelected(selectedEffect.equals(effect));
        }

        public CustomStickerEffect getItem(int position) {
            return effects.get(position);
        }

        @Override
        public int getItemCount() {
            return effects.size();
        }

    }

    /**
     * Carries the result back to the caller. The static getters read the same keys from the
     * returned extras bundle, so the constructor and the getters must stay in step.
     */
    public static class ResultIntent extends Intent {
        private final static String KEY_CUSTOM_STICKER_FILE = "customStickerFile";
        private final static String KEY_ANIMATED_CUSTOM_STICKER_FILE = "animatedCustomStickerFile";
        private final static String KEY_SELECTED_CUSTOM_STICKER_EFFECT = "selectedCustomStickerEffect";
        public static File getCustomStickerFile(Bundle extras) {
            return (File)extras.getSerializable(KEY_CUSTOM_STICKER_FILE);
        }

        public static ArrayList<File> getAnimatedCustomStickerFile(Bundle extras) {
            // The cast works because the constructor always stores an ArrayList under this key.
            return (ArrayList<File>)extras.getSerializable(KEY_ANIMATED_CUSTOM_STICKER_FILE);
        }

        public static CustomStickerEffect getSelectedCustomStickerEffect(Bundle extras) {
            return (CustomStickerEffect)extras.getSerializable(KEY_SELECTED_CUSTOM_STICKER_EFFECT);
        }

        public ResultIntent(File customStickerFile, List<File> animatedCustomStickerFile, CustomStickerEffect selectedCustomStickerEffect) {
            putExtra(KEY_CUSTOM_STICKER_FILE, customStickerFile);
            // The list is copied into an ArrayList because putExtra needs a Serializable value and
            // the incoming List type is not known to be one.
            putExtra(KEY_ANIMATED_CUSTOM_STICKER_FILE, new ArrayList<>(animatedCustomStickerFile));
            putExtra(KEY_SELECTED_CUSTOM_STICKER_EFFECT, selectedCustomStickerEffect);
        }
    }
}
