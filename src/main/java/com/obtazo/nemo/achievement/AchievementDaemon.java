/*
 * Wraps the medal service for achievements. It lists a user's achievements, picks newly owned but
 * unaccepted ones at most once a day, accepts a medal and logs an analytics event, and grants
 * retroactive medals once per app version. The daily limit rests on a timestamp kept in
 * preferences. notifyNewAchievement resets that timestamp to zero so the next listNewAchievements
 * queries right away.
 */
package com.obtazo.nemo.achievement;

import com.obtazo.future.Function;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.model.achievement.AchievementDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class AchievementDaemon {

    /**
     * Milliseconds in one day: 24*60*60*1000 = 86,400,000, which fits in an int.
     */
    private static final int EXPIRE_IN_ONE_DAY = 24 * 60 * 60 * 1000;

    public IFuture<List<AchievementDto>> listAchievements(String uid) {
        return NemoManagers.medalService.listAchievements(uid, Locale.getDefault());
    }

    public IFuture<List<AchievementDto>> listNewAchievements() {
        long lastTime = NemoManagers.pref.getLastQueryNewAchievementsTime();
        // Example: a last query at 1,000 ms and now at 86,401,001 ms gives 86,400,001 >
        // 86,400,000, so syncing is allowed; exactly one day later is not.
        boolean canSync = (System.currentTimeMillis() - lastTime) > (EXPIRE_IN_ONE_DAY);
        if (!canSync) {
            return Futures.value(Collections.<AchievementDto>emptyList());
        }
        // The timestamp is saved before the query result arrives, so a failed query also blocks
        // the next attempt until a day has passed.
        NemoManagers.pref.saveLastQueryNewAchievementsTime(System.currentTimeMillis());
        return listAchievements(NemoManagers.pref.getUid())
                .map(new Function<List<AchievementDto>, List<AchievementDto>>() {
                    @Override
                    public List<AchievementDto> run(List<AchievementDto> achievementDtos) {
                        List<AchievementDto> filtered = new ArrayList<AchievementDto>();
                        for (AchievementDto achievementDto: achievementDtos) {
                            // Keeps only achievements the user owns but has not yet accepted.
                            if (!achievementDto.isAccepted() && achievementDto.isOwned()) {
                                filtered.add(achievementDto);
                            }
                        }
                        return filtered;
                    }
                });
    }

    public IFuture<Void> accept(final String medalCode) {

        return NemoManagers.medalService.accept(medalCode)
                .map(new Function<Void, Void>() {
                    @Override
                    public Void run(Void input) {
                        // The analytics event is logged inside map after the service call returns,
                        // and the Void result is passed through unchanged.
                        AnalyticsServices.getInstance().acceptMedal(medalCode);
                        return input;
                    }
                });

    }

    public void notifyNewAchievement() {
        // A zero timestamp makes the elapsed time exceed one day, so the next listNewAchievements
        // call skips the daily limit.
        NemoManagers.pref.saveLastQueryNewAchievementsTime(0L);
        NemoManagers.notifyManager.notifyNewAchievement();
    }

    public IFuture<Void> tryAchieveRetroactiveAssociateDataAndMedal() {

        // Retroactive stickers are added first; the medal step starts only after that future
        // yields its value.
        return NemoManagers.stickerDaemon.tryAddRetroactiveStickersOnDevice()
                .flatMap(new FunctionWait<Void, Void>() {
                    @Override
                    public IFuture<Void> run(Void aVoid) {
                        return tryAchieveRetroactiveMedal();
                    }
                });
    }

    protected IFuture<Void> tryAchieveRetroactiveMedal() {
        String medalRetroactiveVersion = NemoManagers.pref.getMedalRetroactiveVersion();
        // A stored version equal to the current one means the retroactive call was already made
        // for this version, so it is skipped.
        if(StringUtils.equals(medalRetroactiveVersion, Constants.CURRENT_VERSION.toString())) {
            return Futures.value(null);
        }
        return NemoManagers.medalService.achieveRetroactiveMedal()
                .map(new Function<Integer, Void>() {
                    @Override
                    public Void run(Integer integer) {

                        // The version is stored inside map, after the service returns; the
                        // returned Integer is not used.
                        NemoManagers.pref.setMedalRetroactiveVersion(Constants.CURRENT_VERSION.toString());
                        return null;
                    }
                });
    }

    public IFuture<String> getMedalName(final String medalCode) {

        return listAchievements(NemoManagers.pref.getUid()).map(new Function<List<AchievementDto>, String>() {
            @Override
            public String run(List<AchievementDto> achievementDtos) {
                for (AchievementDto achievementDto : achievementDtos) {
                    // Matches by medal code and returns an empty string when no achievement has
                    // that code. Each call fetches the full list again.
                    if (achievementDto.getMedal().getCode().equals(medalCode)) {
                        return achievementDto.getMedal().getName();
                    }
                }
                return "";
            }
        });
    }
}
