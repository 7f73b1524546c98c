/*
 * Lists board categories, with a lookup from a stored name and helpers that build i18n and icon
 * resource keys from the lowercased constant name.
 */
package com.obtazo.nemo.model.forum;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum BoardCategory {
    GAME, 
    ANIME_MANGA,
    PICTURES_IMAGES,
    NEWS,
    MOVIE_DRAMA,
    SPORTS, 
    ENTERTAINMENT,
    LIFE,
    OTHERS,
    UNKNOWN,
    LATEST,
    PC_CONSOLE_GAME;
    
    /**
     * Returns a new fixed-size list of nine categories that leaves out OTHERS, UNKNOWN and LATEST
     * and puts PC_CONSOLE_GAME right after GAME.
     */
    @Deprecated
    public static List<BoardCategory> browseableForServer() {
        return Arrays.asList(
                GAME,
                PC_CONSOLE_GAME,
                ANIME_MANGA,
                PICTURES_IMAGES,
                NEWS,
                MOVIE_DRAMA,
                SPORTS,
                ENTERTAINMENT,
                LIFE);
    }
    
    /**
     * valueOf needs an exact, case-sensitive name, so "game" becomes UNKNOWN. A null argument
     * makes valueOf throw NullPointerException, which this catch does not cover.
     */
    public static BoardCategory parse(String category) {
        BoardCategory result;
        try {
            result = BoardCategory.valueOf(category);
        } catch (IllegalArgumentException illegalArgumentException) {
            // return unknown
            result = UNKNOWN;
        }
        return result;
    }
    
    public String i18NKey() {
        // Locale.US keeps the lowercasing independent of the default locale; ANIME_MANGA gives
        // "board_category_anime_manga".
        return "board_category_" + name().toLowerCase(Locale.US);
    }
    
    public String timelineSmallIcon() {
        // GAME gives "forum_category_icon_game_small".
        return "forum_category_icon_" + name().toLowerCase(Locale.ENGLISH) + "_small";
    }
    
    public String boardVotingSmallIcon() {
        return "forum_category_icon_" + name().toLowerCase(Locale.ENGLISH) + "_voting";
    }
    
    public String boardVotingSmallLightIcon() {
        return "forum_category_icon_" + name().toLowerCase(Locale.ENGLISH) + "_voting_light";
    }
}
