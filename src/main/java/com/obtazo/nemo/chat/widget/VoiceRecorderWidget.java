/*
 * Provides a hold-to-record voice button. Pressing it shows a popup with a level meter and the
 * elapsed time, and starts VoiceMessageRecorder writing to a temp file taken from the
 * NemoFileService. Releasing inside the button stops the recording, and releasing outside cancels
 * it. The recorder callbacks update the popup, show the too-short warning, or pass the finished
 * file and its duration to OnSendBtnClicked. msgTooShort and voiceRecorderError are shared between
 * the touch handler and those callbacks, and reset() puts the button back in its idle state.
 */
package com.obtazo.nemo.chat.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.chat.voice.VoiceMessageRecorder;
import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class VoiceRecorderWidget extends ChattingWidget {

    private View voiceRecordBtn;
    private File tempFile;
    private long startRecordTime;
    /**
     * Set on release when the recorder is not yet recording. The progress and completion callbacks
     * read it, to warn instead of sending.
     */
    private boolean msgTooShort = false;
    private final Handler handler = new Handler();

    public interface OnSendBtnClicked {
        void onSendBtnClicked(File tempVoiceFile, long duration);
    }

    /**
     * Set by onFail. While it is true, touches only dismiss the popup, and the next ACTION_UP
     * clears it.
     */
    private boolean voiceRecorderError = false;
    private VoiceMessageRecorder voiceRecorder;
    OnSendBtnClicked onSendBtnClicked;
    private PopupWindow popupWindow;
    private TextView voiceRecordBtnText;
    private AlertDialog warningDialog;
    private NemoFileService nemoFileService;

    public VoiceRecorderWidget(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_voice_record, this);
        voiceRecorder = new VoiceMessageRecorder();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_voice_record_widget, null);
        popupWindow = new PopupWindow(dialogView);
        // The popup has no anchor size of its own, so its content is measured unconstrained and
        // the popup takes that size.
        dialogView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        popupWindow.setHeight(dialogView.getMeasuredHeight());
        popupWindow.setWidth(dialogView.getMeasuredWidth());
        final VoiceMeterView voiceMeter = (VoiceMeterView) dialogView.findViewById(R.id.voiceRecorderMeterView);
        final TextView voiceRecorderTimeText = (TextView) dialogView.findViewById(R.id.voicerRecorderTimeText);
        final TextView voicerRecorderTips = (TextView) dialogView.findViewById(R.id.voicerRecorderTips);

        // Confirming the warning calls reset(), which re-enables the button that was disabled on a
        // too-short release.
        warningDialog = CustomAlertDialogBuilder.create(context).setMessage(R.string.voice_msg_too_short).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                VoiceRecorderWidget.this.reset();

            }
        }).setCancelable(false).create();

        voiceRecordBtn = findViewById(R.id.voiceRecordBtn);
        voiceRecordBtnText = (TextView) findViewById(R.id.voiceRecordBtnText);
        voiceRecordBtn.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // if there is an error we shouldn't do anything
                if (voiceRecorderError) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    // The error is cleared only on release, so the rest of the failed gesture is
                    // consumed.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        voiceRecorderError = false;
                    }
                    result = true;
                }
                // handle down event
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

                    voiceRecordBtnText.setText(R.string.voice_msg_release_to_send);
                    voiceRecordBtn.setPressed(true);
                    // A second down event while recording stops the recording instead of starting
                    // a new one.
                    if (voiceRecorder.isRecording()) {
                        voiceRecorder.stopRecord();
                    } else {
                        startRecordTime = System.currentTimeMillis();
                        // nemoFileService must have been set by open() before this first press.
                        voiceRecorder.startRecord(context, nemoFileService.getTempFile(), new VoiceMessageRecorder.OnAudioRecordProgressListener() {

                            @Override
                            public void onComplete(File voiceFile, long voiceDuration) {
                                // When the message was too short, the file is not passed on, but
                                // reset() still runs.
                                if (!msgTooShort) {
                                    finishRecord(voiceFile, voiceDuration);
                                    // tempFile was set by finishRecord just above, so it is the
                                    // same File as voiceFile.
                                    onSendBtnClicked.onSendBtnClicked(tempFile, voiceDuration);
                                }
                                reset();

                            }

                            @Override
                            public void onProgress(long time) {
                                // Once the message is flagged too short, each progress tick shows
                                // the warning and stops the recorder if it is still running.
                                if (msgTooShort) {
                                    warningDialog.show();
                                    if (voiceRecorder.isRecording())
                                        voiceRecorder.stopRecord();
                                } else
                                voiceRecorderTimeText.setText(timeFormat.format(time));

                            }

                            @Override
                            public void preEncode() {
                            }

                            @Override
                            public void onFail(Exception e) {
                                CrittercismService.getInstance().logException(e);

                                voiceRecorderError = true;
                                // new Handler() binds to the thread that built the widget, so the
                                // toast and the button updates run on that thread's looper.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.error_voice_record_fail, Toast.LENGTH_SHORT).show();
                                        voiceRecordBtn.setPressed(false);
                                        voiceRecordBtn.setEnabled(true);
                                        voiceRecordBtnText.setText(R.string.voice_msg_hold_to_record);

                                    }
                                });
                            }

                            @Override
                            public void onSignalLeveldB(float db) {
                                // Maps the dB value linearly onto 0 to 128dp. For example, -73 dB
                                // gives 0, -36.5 dB gives 64dp, and 0 dB gives the full 128dp.
                                float height = ((db + 73) / 73) * NemoUIs.toPixel(context, 128);
                                voiceMeter.setHeight((int) height);
                            }
                        }, 10, new Handler());
                        result = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (voiceRecordBtn.isPressed()) {
                        voiceRecordBtn.setPressed(false);
                        voiceRecordBtnText.setText(R.string.voice_msg_hold_to_record);
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
                        // A release outside the button's own bounds cancels every recorder job, so
                        // nothing is sent.
                        if (!rect.contains((int) event.getX(), (int) event.getY())) {
                            voiceRecorder.cancelAllJobs();
                            result = true;
                        } else {
                            // After more than 90 seconds since the press, the release does nothing
                            // else here.
                            if (System.currentTimeMillis() - startRecordTime > 90 * 1000) {
                                result = true;
                            } else {
                                // A release before recording has begun marks the message too short
                                // and disables the button until the warning is confirmed.
                                if (!voiceRecorder.isRecording()) {
                                    msgTooShort = true;
                                    voiceRecordBtn.setEnabled(false);
                                } else {
                                    voiceRecorder.stopRecord();
                                }
                                result = true;
                            }

                        }

                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Switches the button and tip texts between "release to send" and "release to
                    // cancel", to match the outcome the up handler would pick at this point.
                    Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        voiceRecordBtnText.setText(R.string.voice_msg_release_to_send);
                        voicerRecorderTips.setText(R.string.voice_msg_cancel_hint);
                    } else {
                        voiceRecordBtnText.setText(R.string.voice_msg_btn_release_to_cancel);
                        voicerRecorderTips.setText(R.string.voice_msg_continue_hint);
                    }
                }
                return result;
            }
        });

    }

    private void finishRecord(File tempVoiceFile, long duration) {
        tempFile = tempVoiceFile;
    }

    /**
     * The UTC zone makes a millisecond duration format as elapsed time. For example, 75000 gives
     * "01:15".
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.US);

    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Closing resets the UI, cancels recorder jobs and hides the widget. onPause does the same,
     * but the widget stays visible.
     */
    @Override
    protected void onClose() {
        this.reset();
        voiceRecorder.cancelAllJobs();
        setVisibility(View.GONE);
    }

    @Override
    protected void onOpen(boolean currentRoomIsSecretMode) {
        super.onOpen(currentRoomIsSecretMode);
        this.setVisibility(View.VISIBLE);
        voiceRecordBtnText.setText(R.string.voice_msg_hold_to_record);
        open(NemoManagers.nemoFileService);
    }

    @Override
    protected void onDetachedFromWindow() {
        voiceRecorder.terminate();
        // The recorder is dropped here, so touches or lifecycle calls after detaching would have
        // no recorder.
        voiceRecorder = null;
        super.onDetachedFromWindow();
    }

    public void onPause() {
        this.reset();
        voiceRecorder.cancelAllJobs();
    }

    /**
     * Supplies the file service that provides the temp file for each recording.
     */
    public void open(NemoFileService fileService) {
        this.nemoFileService = fileService;        
    }

    private void reset() {
        msgTooShort = false;
        voiceRecordBtn.setEnabled(true);
        voiceRecordBtn.setPressed(false);
        voiceRecordBtnText.setText(R.string.voice_msg_hold_to_record);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setOnSendBtnClicked(OnSendBtnClicked onSendBtnClicked) {
        this.onSendBtnClicked = onSendBtnClicked;
    }

}
