/*
 * Shows a timeline row summarising the user's achievements. bind keeps the full list, for
 * launching the achievements screen, and separately keeps only owned achievements sorted by
 * achieve time, for the medal strip. The strip is a horizontal RecyclerView that cannot scroll,
 * and its adapter shows as many owned medals as fit across the screen. Tapping the row, the strip
 * or any medal opens AchievementsActivity with a copy of the full list.
 */
package com.obtazo.nemo.timeline;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.achievement.AchievementsActivity;
import com.obtazo.nemo.model.achievement.AchievementDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TimelineAchievementViewHolder extends RecyclerView.ViewHolder {
    /**
     * Every achievement from the last bind, owned or not; the click handlers read this field when
     * tapped, not when set up.
     */
    private ArrayList<AchievementDto> achievementDtos;
    private final TextView noAchievementTextView;
    private final TextView moreTextView;
    private final RecyclerView medalsLayout;
    /**
     * Owned achievements only, earliest first; MedalAdapter reads this field directly.
     */
    private ArrayList<AchievementDto> displayList;

    public static TimelineAchievementViewHolder create(ViewGroup parent) {
        return new TimelineAchievementViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_achievements, parent, false));
    }

    TimelineAchievementViewHolder(View itemView) {
        super(itemView);
        noAchievementTextView = (TextView) itemView.findViewById(R.id.noAchievementTextView);
        moreTextView = (TextView) itemView.findViewById(R.id.more);
        medalsLayout = (RecyclerView) itemView.findViewById(R.id.medalsLayout);

        NotScrollLayoutManager layoutManager = new NotScrollLayoutManager(itemView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        medalsLayout.setLayoutManager(layoutManager);
        medalsLayout.setOnClickListener(v -> {
            Context context = itemView.getContext();
            // A new copy is passed on each tap, so the launched screen never shares this holder's
            // list.
            context.startActivity(new AchievementsActivity.CreateIntent(context, new ArrayList<>(achievementDtos)));
        });

        itemView.setOnClickListener(v -> {
            Context context = itemView.getContext();
            context.startActivity(new AchievementsActivity.CreateIntent(context, new ArrayList<>(achievementDtos)));
        });
    }

    public void bind(List<AchievementDto> dtos) {
        // Replaced on every bind, so recycled holders never keep medals from a previous row.
        displayList = new ArrayList<>();
        if (dtos == null) {
            // Null input is treated as "no achievements": an empty list for clicks, the empty
            // message shown, and a count of "0".
            achievementDtos = new ArrayList<>();
            noAchievementTextView.setVisibility(View.VISIBLE);
            medalsLayout.setVisibility(View.GONE);
            moreTextView.setText(String.format("%d", displayList.size()));
        } else {
            for (AchievementDto achievementDto : dtos) {
                if (achievementDto.isOwned()) displayList.add(achievementDto);
            }
            // Copied so later changes to the caller's list do not change what the clicks pass on.
            achievementDtos = new ArrayList<>(dtos);
            Collections.sort(displayList,
                    (lhs, rhs) -> lhs.getAchieveTime().compareTo(rhs.getAchieveTime()));
            if (displayList.isEmpty()) {
                noAchievementTextView.setVisibility(View.VISIBLE);
                medalsLayout.setVisibility(View.GONE);
            } else {
                noAchievementTextView.setVisibility(View.GONE);
                medalsLayout.setVisibility(View.VISIBLE);
                // A fresh adapter per bind makes the strip redraw from the new displayList.
                medalsLayout.setAdapter(new MedalAdapter());
            }
            // Shows the total of owned medals, which can be larger than the number of icons that
            // fit.
            moreTextView.setText(String.format("%d", displayList.size()));
        }
    }

    private int numberOfMedalToDisplay() {
        Context context = noAchievementTextView.getContext();
        // Screen width minus 32 is passed through NemoUIs.getDp and divided by 36 with integer
        // division; for example, 328 gives 9 medals and any remainder is dropped.
        int screenWidth = NemoUIs.getDp(context, NemoUIs.getScreenWidth(context) - 32);
        return screenWidth / 36;
    }

    /**
     * Disabling scrolling in both directions keeps the strip fixed at its first items, so any
     * medals past the visible count stay hidden.
     */
    private class NotScrollLayoutManager extends LinearLayoutManager {
        public NotScrollLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    private class MedalAdapter extends RecyclerView.Adapter<MedalViewHolder> {

        @Override
        public MedalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medal_icon, parent, false);
            MedalViewHolder medalViewHolder = new MedalViewHolder(v);
            return medalViewHolder;
        }

        @Override
        public void onBindViewHolder(MedalViewHolder holder, int position) {
            AchievementDto achievementDto = displayList.get(position);
            // Loads the small medal icon through the shared image loader; the tag holds the
            // achievement bound to this icon.
            holder.medal.setImageUrl(achievementDto.getMedal().getIconUrl().resolveSmall(), NemoManagers.imageLoader);
            holder.medal.setTag(achievementDto);
            holder.medal.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // Capped at what fits on screen; for example, 15 owned medals with room for 9 gives 9
            // items.
            return Math.min(numberOfMedalToDisplay(), displayList.size());
        }
    }

    class MedalViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView medal;

        public MedalViewHolder(View itemView) {
            super(itemView);
            medal = (NetworkImageView) itemView.findViewById(R.id.medalIconView);
            // Each medal opens the same screen with the full list, not just that one medal.
            itemView.setOnClickListener(v -> {
                Context context = itemView.getContext();
                context.startActivity(new AchievementsActivity.CreateIntent(context, new ArrayList<>(achievementDtos)));
            });
        }
    }
}
