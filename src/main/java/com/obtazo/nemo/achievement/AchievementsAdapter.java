/*
 * Adapter for a fixed achievement list with one view type; each position gets an
 * AchievementViewHolder bound to the list entry at that index.
 */
package com.obtazo.nemo.achievement;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obtazo.nemo.model.achievement.AchievementDto;

import java.util.List;

public class AchievementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AchievementDto> achievementDtos;

    public AchievementsAdapter(List<AchievementDto> achievementDtos) {
        // The list is kept by reference, not copied, so later changes to it show only after a
        // notify call.
        this.achievementDtos = achievementDtos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return AchievementViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only AchievementViewHolder instances.
        AchievementViewHolder achievementViewHolder = (AchievementViewHolder)holder;
        achievementViewHolder.bind(achievementDtos.get(position));
    }

    @Override
    public int getItemCount() {
        return achievementDtos.size();
    }
}
