/*
 * Screen that lists achievements: CreateIntent packs the list into the "achievements" extra, and
 * the single-fragment base shows AchievementsFragment, which reads the list back.
 */
package com.obtazo.nemo.achievement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.model.achievement.AchievementDto;

import java.util.ArrayList;
import java.util.List;

public class AchievementsActivity extends SingleFragmentActivity {

    public static class CreateIntent extends Intent {

        public CreateIntent(Context context, List<AchievementDto> achievementDtos) {
            setClass(context, AchievementsActivity.class);
            // Copying into an ArrayList gives a Serializable container for any List; the elements
            // must be serializable too.
            putExtra("achievements", new ArrayList(achievementDtos));
        }
        

        public static List<AchievementDto> getAchievements(Bundle extras) {
            return (List)extras.getSerializable("achievements");
        }
    }

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return AchievementsFragment.class;
    }
}
