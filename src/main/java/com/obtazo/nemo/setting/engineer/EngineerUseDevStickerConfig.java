/*
 * Lets an engineer choose which sticker config revision StickerManager uses. On each run an input
 * dialog opens, prefilled with 10. When OK is pressed, a background task stores the parsed number
 * in the static devRevision, has the sticker manager refresh the sticker root for the current
 * user, and then rewrites this entry's summary. The summary is also set from devRevision when the
 * entry is built.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.sticker.model.StickerManager;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public final class EngineerUseDevStickerConfig extends EngineerRunnable {

    private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

    public EngineerUseDevStickerConfig(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
        super("指定測試版的 sticker config", "");
        this.helpSettingFragment = helpSettingFragment;
        updateSummary(revision());
    }

    private String revision() {
        // Zero means the published config; any other value, including a negative one, is shown as
        // a dev revision number.
        return StickerManager.devRevision == 0 ? "Published version" : "Use dev revision:" + StickerManager.devRevision;
    }

    @Override
    public void run() {
        LayoutInflater factory = LayoutInflater.from(helpSettingFragment.getActivity());
        // The nickname-editing layout is reused only for its EditText.
        final View view = factory.inflate(R.layout.dialog_edit_nickname, null);
        final EditText editText = (EditText) view.findViewById(R.id.editNicknameEditText);
        editText.setText("10");

        CustomAlertDialogBuilder.create(helpSettingFragment.getActivity())
                .setTitle("Dev Revision:")
                .setMessage("輸入 0 的話就是使用目前發佈的版本，輸入 10 的話通常是我們用來測試即將上線 stickers 的版本")
                .setView(view)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new RpcAsyncTask<Void, Void, Void>(helpSettingFragment.getActivity()) {

                    @Override
                    protected Void doInBackground(Void... params) throws AsyncException, DomainException {
                        // invalid input falls back to the dev revision 10
                        int devRevision = 10;
                        try {
                            devRevision = Integer.parseInt(editText.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        // The revision is stored before updateStickerRoot is called, so the new
                        // value is already in place during that refresh. Input with spaces, such
                        // as " 5", fails to parse and stores 10.
                        StickerManager.devRevision = devRevision;
                        System.out.println(">>> devRevision:" + devRevision);
                        NemoManagers.stickerManager.updateStickerRoot(helpSettingFragment.getActivity(), NemoManagers.pref.getUid());
                        return null;
                    }

                    @Override
                    protected void postExecuteSuccess(Void result) {
                        // The summary changes only after the refresh task succeeds, so a failed
                        // update leaves the old label showing.
                        EngineerUseDevStickerConfig.this.updateSummary(EngineerUseDevStickerConfig.this.revision());
                    }

                    @Override
                    protected void postExecute() {
                    }

                }.execute();
            }
        })
                .show();
    }
}
