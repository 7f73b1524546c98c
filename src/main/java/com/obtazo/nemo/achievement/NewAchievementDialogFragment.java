/*
 * Shows a medal dialog for the first achievement in the list passed in the arguments, with the
 * medal name, its icon, and a frame animation chosen by medal type that starts after a delay.
 * Confirming reports the medal code to the achievement daemon unless the engineer flag is set. It
 * then shows a new dialog built from the rest of the list and dismisses this one, so the
 * achievements are shown one dialog at a time. Build instances with create or createForEngineer,
 * because onCreateView reads the "achievements" argument without a null check.
 */
package com.obtazo.nemo.achievement;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.achievement.AchievementDto;
import com.obtazo.nemo.model.achievement.MedalDto;
import com.obtazo.nemo.model.achievement.MedalType;
import com.obtazo.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class NewAchievementDialogFragment extends DialogFragment {

    /**
     * When true, confirming reports nothing and the next dialog is built with createForEngineer,
     * so the flag carries down the whole chain.
     */
    boolean forEngineer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.NemoDialogTheme_Medal);
        // Reads the flag back from the arguments because a fragment the system recreates through
        // the no-arg constructor loses the field value set by createForEngineer.
        if (getArguments() != null && getArguments().getBoolean("forEngineer")) {
            forEngineer = true;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_new_achievements, container, false);

        // A null or empty list throws here, so callers must pass at least one achievement; only
        // index 0 is displayed.
        ArrayList<AchievementDto> achievements = (ArrayList<AchievementDto>) getArguments().getSerializable("achievements");
        AchievementDto achievement = achievements.get(0);
        MedalDto medal = achievement.getMedal();

        final TextView medalName = (TextView) view.findViewById(R.id.medalNameTextView);
        final NetworkImageView medalIcon = (NetworkImageView) view.findViewById(R.id.medalIcon);
        medalIcon.setImageUrl(medal.getIconUrl().getOriginal(), NemoManagers.imageLoader);
        medalName.setText(medal.getName());

        // Any type other than PRIME, NORMAL included, gets the normal animation.
        MedalType medalType = achievement.getMedal().resolveType();
        int animationId;
        switch (medalType) {
            case PRIME:
                animationId = R.drawable.anim_medal_prime;
                break;
            case NORMAL:
            default:
                animationId = R.drawable.anim_medal_normal;
                break;
        }

        final ImageView animationView = (ImageView) view.findViewById(R.id.medalIconView);
        animationView.setBackgroundResource(animationId);
        // The cast holds only while both animation resources are frame-animation drawables.
        final AnimationDrawable frameAnimation = (AnimationDrawable) animationView.getBackground();
        // The view stays hidden until the post 500 ms later makes it visible and starts the frames
        // together.
        animationView.setVisibility(View.INVISIBLE);
        animationView.postDelayed(() -> {
            animationView.setVisibility(View.VISIBLE);
            frameAnimation.start();
        }, 500);

        Button confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(v -> {
            if (!forEngineer){
                NemoManagers.achievementDaemon.accept(medal.getCode());
            }
            // Example: with three achievements, the first confirm removes index 0 and opens a
            // dialog for the remaining two. The third dialog's confirm finds size 1 and only
            // dismisses.
            if (achievements.size() > 1) {
                achievements.remove(0);
                if (forEngineer) {
                    createForEngineer(achievements).show(getFragmentManager(), NewAchievementDialogFragment.class.getSimpleName());
                } else {
                    create(achievements).show(getFragmentManager(), NewAchievementDialogFragment.class.getSimpleName());
                }
            }
            // Runs after the next dialog is shown, so the replacement is already queued when this
            // one goes.
            dismiss();
        });

        return view;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp= dialog.getWindow().getAttributes();
        // Dims the activity behind to 60%; the FLAG_DIM_BEHIND added below is what makes the
        // window apply this amount.
        lp.dimAmount = 0.6f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return dialog;
    }


    public static NewAchievementDialogFragment create(ArrayList<AchievementDto> achievements){
        NewAchievementDialogFragment fragment = new NewAchievementDialogFragment();
        Bundle bundles = new Bundle();
        bundles.putSerializable("achievements", achievements);
        fragment.setArguments(bundles);
        return fragment;
    }

    public static NewAchievementDialogFragment createForEngineer(ArrayList<AchievementDto> achievements){
        NewAchievementDialogFragment fragment = create(achievements);
        fragment.forEngineer = true;
        // The flag is also stored in the arguments so onCreate can restore it after recreation;
        // getArguments is non-null here because create has just set it.
        fragment.getArguments().putBoolean("forEngineer", true);
        return fragment ;
    }

}
