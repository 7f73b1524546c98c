/*
 * Engineer entry that flips the show-deleted-article preference on each run and shows the new
 * state as its summary; the constructor reads the stored value for the starting summary.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;

public class EngineerShowDeletedBoard extends EngineerRunnable {

    public EngineerShowDeletedBoard() {
        super("Show Deleted Article", NemoManagers.pref.isShowDeletecArticle() ? "現在狀態：開啟" : "現在狀態：關閉");
    }

    @Override
    public void run() {
        NemoManagers.pref.setShowDeletecArticle(!NemoManagers.pref.isShowDeletecArticle());
        updateSummary((NemoManagers.pref.isShowDeletecArticle() ? "現在狀態：開啟" : "現在狀態：關閉"));
    }
}
