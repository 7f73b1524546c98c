/*
 * Shows the user's custom stickers in a grid where a long press offers deletion, plus a tip that
 * stays hidden once it is closed. Stickers are read from customStickerDaemon on a background
 * AsyncTask, with a dialog shown while it runs, and the result replaces the adapter's list. Each
 * delete is followed by a fresh load. Only one load task is kept at a time: starting a new one
 * cancels the previous one, and onDestroy cancels the last one.
 */
package com.obtazo.nemo.sticker.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.List;

public class ManageCustomStickerActivity extends BaseActivity {
    private AsyncTask<Void, Void, List<CustomSticker>> loadCustomStickerTask;
    private CustomStickerAdapter customStickerAdapter;
    private ImageLoader imageLoader;

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.manage_custom_sticker);
        setContentView(R.layout.activity_manage_custom_sticker);

        imageLoader = ImageLoader.createImageLoader(this);

        GridView gridView = (GridView) findViewById(R.id.gridView);
        final View tipsView = findViewById(R.id.tips);
        ((TextView) findViewById(R.id.tipsTitle)).setText(R.string.delete_custom_sticker_tooltip);
        ImageButton closeTipBtn = (ImageButton) findViewById(R.id.tipsCloseBtn);
        closeTipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsView.setVisibility(View.GONE);
                // The choice is saved, so the tip stays hidden on later visits.
                NemoManagers.pref.setShowCustomStickerTips(false);
            }
        });
        tipsView.setVisibility(NemoManagers.pref.isShowCustomStickerTips() ? View.VISIBLE : View.GONE);

        // Built without the add button, so grid positions map straight to stickers and the cast in
        // the long-click handler always gets a CustomSticker.
        customStickerAdapter = new CustomStickerAdapter(this, imageLoader, false);
        gridView.setAdapter(customStickerAdapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CustomStickerAdapter adapter = (CustomStickerAdapter) parent.getAdapter();
                final CustomSticker item = (CustomSticker) adapter.getItem(position);
                AlertDialog createDialog = CustomAlertDialogBuilder.create(ManageCustomStickerActivity.this).setItems(new String[] { getString(R.string.delete_custom_sticker) }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs on the main thread inside the dialog callback, and the
                        // grid then reloads from the daemon.
                        NemoManagers.customStickerDaemon.delete(item);
                        loadCustomStickers();
                    }
                }).create();
                createDialog.show();
                // Returning true consumes the long press, so no regular item click follows it.
                return true;
            }
        });
        loadCustomStickers();
    }

    private void loadCustomStickers() {
        if (loadCustomStickerTask != null) {
            // Interrupts a load that is still running so its older result cannot overwrite the
            // newer list; a cancelled AsyncTask skips onPostExecute.
            loadCustomStickerTask.cancel(true);
        }
        loadCustomStickerTask = new AsyncTask<Void, Void, List<CustomSticker>>() {
            @Override
            protected List<CustomSticker> doInBackground(Void... params) {
                return NemoManagers.customStickerDaemon.listAll();
            }

            @Override
            protected void onPostExecute(List<CustomSticker> result) {
                // Both callbacks run on the main thread, so the adapter is touched only there.
                removeDialog(4);
                customStickerAdapter.reset(result);
            }

            @Override
            protected void onPreExecute() {
                showDialog(4);
            }
        };
        loadCustomStickerTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (loadCustomStickerTask != null) {
            // Cancels without interrupting; cancellation still keeps onPostExecute from reaching
            // the adapter after the activity is gone.
            loadCustomStickerTask.cancel(false);
        }
        super.onDestroy();
    }
}
