/*
 * Shows the achievements passed in the host activity's intent as a vertical list and sets the
 * screen title to the medal title string.
 */
package com.obtazo.nemo.achievement;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;

public class AchievementsFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievements, container, false);
        RecyclerView achievementsRecyclerView = (RecyclerView)view.findViewById(R.id.achievementsListRecycleView);
        // A LinearLayoutManager with default settings lays rows out vertically.
        achievementsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is read back from the extras that AchievementsActivity.CreateIntent wrote under
        // the "achievements" key.
        Bundle extras = getActivity().getIntent().getExtras();
        achievementsRecyclerView.setAdapter(new AchievementsAdapter(AchievementsActivity.CreateIntent.getAchievements(extras)));
        setTitle(getActivity().getString(R.string.medal_title));
        return view;
    }

}
