/*
 * Horizontally scrolling row of chat action buttons that reports taps through
 * OnActionClickListener. The constructor builds one button per Action, leaving out camera or
 * location when FeatureSupport says they are unavailable and VOIP in the fly flavor, and tags each
 * button with its Action. updateSecretMode uses those tags to find the buttons again, marking
 * secret-capable ones selected and disabling the rest. Left and right arrows are recomputed on
 * every measure and scroll to show whether more buttons lie off either edge.
 */
package com.obtazo.nemo.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.FeatureSupport;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.HorizontalScrollViewWithScrollChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaWidget extends ChattingWidget {

    public static interface OnActionClickListener {
        void onActionClick(Action action);
    }

    /**
     * Declaration order sets the order of the buttons; the boolean says whether the action stays
     * usable in secret mode, which holds only for paint, gallery and camera.
     */
    public static enum Action {
        PAINT(R.drawable.btn_chat_action_icon_paint, true),
        GALLERY(R.drawable.btn_chat_action_icon_gallery, true),
        CAMERA(R.drawable.btn_chat_action_icon_camera, true),
        RECORDING_VIDEO(R.drawable.btn_chat_action_icon_recording_video, false),
        YOUTUBE(R.drawable.btn_chat_action_icon_youtube, false),
        VOICE(R.drawable.btn_chat_action_icon_voice, false),
        VOIP(R.drawable.btn_chat_action_icon_voip, false),
        LOCATION(R.drawable.btn_chat_action_icon_location, false),
        VIDEO(R.drawable.btn_chat_action_icon_video, false);

        private final int iconRes;
        private final boolean supportSecret;

        Action(int iconRes, boolean supportSecret) {
            this.iconRes = iconRes;
            this.supportSecret = supportSecret;
        }
    }

    /**
     * Widget kinds treated as conflicting with this row (emoji and the paint tools), filled once
     * by the static block below.
     */
    public static List<ChattingWidget.Widget> conflictingWidgets = new ArrayList<ChattingWidget.Widget>();

    static {
        conflictingWidgets.add(ChattingWidget.Widget.EMOJI);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT_TEXT);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT_STICKER);
        conflictingWidgets.add(ChattingWidget.Widget.PAINT_EMOJI);
    }

    private final View arrowLeft;

    private final View arrowRight;
    private final LinearLayout buttonLayout;
    private final HorizontalScrollViewWithScrollChangeListener scrollView;

    private OnActionClickListener onActionClickListener;
    private boolean isRobot;

    public MediaWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        visible = true;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rootView = layoutInflater.inflate(R.layout.view_media_widget, this);
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list that cannot
        // remove entries.
        List<Action> availableActions = new ArrayList<Action>(Arrays.asList(Action.values()));
        if (!FeatureSupport.isCameraAvailable(getContext())) {
            availableActions.remove(Action.CAMERA);
        }
        if (!FeatureSupport.isLocationAvailable(getContext()))
            availableActions.remove(Action.LOCATION);
        if (Constants.isFlyFlavor()) {
            availableActions.remove(Action.VOIP);
        }

        buttonLayout = (LinearLayout) rootView.findViewById(R.id.mediaWidgetBtnLayout);
        arrowLeft = rootView.findViewById(R.id.mediaWidgetTabArrowLeft);
        arrowRight = rootView.findViewById(R.id.mediaWidgetTabArrowRight);
        scrollView = (HorizontalScrollViewWithScrollChangeListener) rootView
                .findViewById(R.id.mediaWidgetScrollView);
        scrollView.setOnScrollListener(new HorizontalScrollViewWithScrollChangeListener.OnScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                showHideTabArrow();
            }
        });

        for (int i = 0; i < availableActions.size(); i++) {
            final Action action = availableActions.get(i);
            // Inflated without a parent, so the XML's root layout params are not applied; they are
            // set in code below.
            final ImageButton actionBtn = (ImageButton) layoutInflater.inflate(
                    R.layout.view_media_widget_btn, null);
            if (action == Action.GALLERY) {
                // Only the gallery button gets a fixed resource id; the other buttons keep the id
                // from the inflated layout.
                actionBtn.setId(R.id.chatting_gallery_icon);
            }
            actionBtn.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            actionBtn.setPadding(NemoUIs.toPixel(context, 20), 0, NemoUIs.toPixel(context, 20), 0);
            actionBtn.setImageResource(action.iconRes);
            actionBtn.setTag(action);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (action == Action.GALLERY) {
                        actionBtn.setId(R.id.chatting_gallery_icon);
                    }
                    // The Action is read back from the view's tag; the listener is called without
                    // a null check, so it has to be set before any tap.
                    onActionClickListener.onActionClick((Action) view.getTag());
                }
            });

            buttonLayout.addView(actionBtn);
        }
    }

    @Override
    public boolean isTogglable() {
        return false;
    }

    @Override
    protected void onClose() {
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Arrows are recomputed after each measure because the measured widths decide whether the
        // row can scroll.
        showHideTabArrow();
    }

    @Override
    protected void onOpen(boolean isSecret) {
        super.onOpen(isSecret);
        setVisibility(View.VISIBLE);
    }

    public void onSecretModeChanged(boolean isSecret) {
        updateSecretMode(isSecret);
    }

    public final void setOnActionClickListener(OnActionClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
    }

    public void setRobot(boolean isRobot) {
        this.isRobot = isRobot;
    }

    private void showHideTabArrow() {
        // extra is the maximum scroll offset. With buttons 900 wide in a 600-wide view it is 300:
        // the left arrow hides at scrollX 0 and the right one at scrollX 300. When extra is zero
        // or negative both arrows are hidden.
        int extra = buttonLayout.getMeasuredWidth() - scrollView.getMeasuredWidth();
        if (extra > 0) {
            arrowLeft.setVisibility(scrollView.getScrollX() == 0 ? View.GONE : View.VISIBLE);
            arrowRight.setVisibility(scrollView.getScrollX() == extra ? View.GONE : View.VISIBLE);
        } else {
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateSecretMode(boolean isSecret) {
        setSelected(isSecret);
        // Loops over every Action value; actions left out in the constructor have no tagged button
        // and are skipped.
        for (Action action : Action.values()) {
            ImageButton actionBtn = (ImageButton) buttonLayout.findViewWithTag(action);
            if (actionBtn == null)
                continue;

            // In secret mode unsupported actions are disabled but stay visible; leaving secret
            // mode clears the selection and enables every button again.
            if (isSecret) {
                if (action.supportSecret) {
                    actionBtn.setSelected(true);
                } else {
                    actionBtn.setEnabled(false);
                }
            } else {
                actionBtn.setSelected(false);
                actionBtn.setEnabled(true);
            }
        }
    }

}
