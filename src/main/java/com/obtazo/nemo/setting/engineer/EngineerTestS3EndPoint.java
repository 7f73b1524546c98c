/*
 * Times the S3 endpoints in the background and shows each one's average in a dialog, along with
 * the endpoint then stored in preferences as the best. S3EndPointPicker performs the timed runs
 * and returns one map of endpoint to duration per run, which doInBackground sums and averages.
 * onPreExecute and postExecute open and close dialog id 0 on the fragment's activity around the
 * task. An unstable pick produces a toast and a null result.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.storage.aws.S3EndPointPickUnstableException;
import com.obtazo.nemo.storage.aws.S3EndPointPicker;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EngineerTestS3EndPoint extends EngineerAsyncTask<Void, String> {

    private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

    public EngineerTestS3EndPoint(HelpSettingActivity.HelpSettingFragment helpSettingFragment, Context context) {
        super(context, "Test S3 EndPoints", S3EndPointPicker.getLocation(NemoManagers.pref.getS3EndPoint()));
        this.helpSettingFragment = helpSettingFragment;
    }

    @Override
    protected String doInBackground(Void... params) throws AsyncException, DomainException {
        String s;
        try {
            Map<String, Long> displayResult = new HashMap<String, Long>();
            S3EndPointPicker s3EndPointPicker = new S3EndPointPicker(NemoManagers.pref);
            // Each map in the list is one run, keyed by endpoint, with the duration shown later as
            // milliseconds.
            List<Map<String, Long>> allResults = s3EndPointPicker.doStartPick();
            for (Map<String, Long> results : allResults) {
                for (Map.Entry<String, Long> result : results.entrySet()) {
                    Long duration = displayResult.get(result.getKey());
                    if (duration == null) {
                        duration = 0L;
                    }
                    // Durations are summed per endpoint across runs; an endpoint missing from a
                    // run adds nothing for that run.
                    duration += result.getValue();
                    displayResult.put(result.getKey(), duration);
                }
            }
            String resultString = "";
            for (Map.Entry<String, Long> entry : displayResult.entrySet()) {
                String location = S3EndPointPicker.getLocation(entry.getKey());
                // The sum is divided by the total run count using integer division, so sums of
                // 120, 150 and 90 over three runs show 120ms. If no runs come back, no lines are
                // written and only the best entry remains.
                resultString += (location + ":" + (entry.getValue() / allResults.size()) + "ms\n");
            }
            // This is read after doStartPick, which was given the same preferences object, so it
            // shows whatever endpoint is stored once the pick finishes.
            String bestS3EndPoint = NemoManagers.pref.getS3EndPoint();
            s = resultString + "\nThe best is:" + S3EndPointPicker.getLocation(bestS3EndPoint);
        } catch (S3EndPointPickUnstableException e) {
            NemoUIs.showToast(helpSettingFragment.getActivity(), "pick s3 endpoint test error");
            s = null;
        }
        return s;
    }

    @Override
    protected void onPreExecute() {
        helpSettingFragment.getActivity().showDialog(0);
    }

    @Override
    protected void postExecute() {
        helpSettingFragment.getActivity().removeDialog(0);
    }

    @Override
    protected void postExecuteFail(AsyncException exception) {
        NemoUIs.showToast(helpSettingFragment.getActivity(), "pick s3 endpoint test error");
    }

    @Override
    protected void postExecuteSuccess(String result) {
        CustomAlertDialogBuilder.create(helpSettingFragment.getActivity())
                .setMessage(result)
                .setPositiveButton("OK", null)
                .show();
    }

}
