/*
 * Invites friends through an image share built from the user's profile cover. startActivity first
 * turns the cover into a promotional JPEG; if the cover is missing or empty, it asks the user to
 * set one and stops. Otherwise it shows a dialog with a preview of that image and a button that
 * copies a fixed hashtag to the clipboard. Only that dialog's OK button passes control on to
 * InviteAction's startActivity. decorate reads the file that startActivity stored, because
 * Uri.fromFile throws on null, so it needs a prior successful generation.
 */
package com.obtazo.nemo.targetedintent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.main.PromoteProfileBitmapGenerator;
import com.obtazo.nemo.profile.ProfileSettingActivity;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;

public class InstagramInviteAction extends InviteAction {

    private File instagramBitmapFile;

    public InstagramInviteAction(String trackingKey) {
        super(trackingKey);
    }

    @Override
    protected void decorate(Intent intent) {
        Uri phototUri = Uri.fromFile(instagramBitmapFile);
        intent.setData(phototUri);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, phototUri);
    }

    private File generateInstagramBitmapFile(final Context context) {
        File file = null;
        LocalKeyPath keyPath = Account.createCoverLocalKeyPath(NemoManagers.pref.getUid());
        File coverFile = NemoManagers.nemoFileService.getKeyPathFile(keyPath);
        // A zero-length cover counts as missing. In that case the dialog offers to open profile
        // settings to set a cover, and null is returned, so startActivity shows nothing else.
        if (!Files.exists(coverFile) || coverFile.length() == 0l) {
            CustomAlertDialogBuilder
                    .create(context)
                    .setMessage(R.string.popup_set_cover_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = ProfileSettingActivity.createIntentFromInviteFriendDoSetCover(context);
                            context.startActivity(intent);
                        }
                    }).show();
        } else {
            Bitmap cover = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
            // A cover that fails to decode, or a generator that returns null, also leaves file
            // null; unlike the missing-cover case, no message is shown.
            Bitmap bitmap = cover == null ? null : PromoteProfileBitmapGenerator.create(context, cover);
            if (bitmap != null) {
                file = NemoManagers.nemoFileService.getTempFile("profile.jpg");
                ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, bitmap, file);
            }
        }
        return file;
    }

    /**
     * Lets the anonymous listener reach InviteAction's startActivity. Calling startActivity from
     * the listener would hit this override instead, regenerating the image and reopening the
     * dialog.
     */
    private void onPositiveButtonClick(final Context context) {
        super.startActivity(context);
    }

    @Override
    public void startActivity(final Context context) {
        instagramBitmapFile = generateInstagramBitmapFile(context);
        if (instagramBitmapFile != null) {
            AlertDialog alertDialog = CustomAlertDialogBuilder.create(context).setMessage(R.string.popup_set_cover_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveButtonClick(context);
                }
            }).create();

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_invite_by_instagram, null);
            ImageButton copyInstagramContentBtn = (ImageButton) view.findViewById(R.id.copyInstagramContentBtn);
            copyInstagramContentBtn.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText("#cubie");
                    NemoUIs.showToast(context, R.string.copy_success);
                }
            });

            // The preview is scaled down to fit a square whose side is 200 converted by
            // NemoUIs.toPixel; if decoding fails, the preview ImageView keeps its layout default.
            int instagramImageSize = NemoUIs.toPixel(context, 200);
            Optional<Bitmap> decodedBitmap = ImageUtils.decodeAndScaleDownToBitmap(instagramBitmapFile.getAbsolutePath(), 0, instagramImageSize, instagramImageSize);
            if (decodedBitmap.isPresent()) {
                ((ImageView) view.findViewById(R.id.previewImage)).setImageBitmap(decodedBitmap.get());
            }
            // The custom view fills the dialog body with zero spacing on all four sides.
            alertDialog.setView(view, 0, 0, 0, 0);
            alertDialog.show();
        }

    }

}
