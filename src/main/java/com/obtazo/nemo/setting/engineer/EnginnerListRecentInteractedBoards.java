/*
 * Loads recently interacted boards with their scores and lists them as title-and-score lines in a
 * dialog. The dialog's CLEAN button deletes the activity log table. The dialog is built inside the
 * consume callback, so it appears only once that callback delivers the list.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.forum.model.board.BoardIdAndName;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Map;

public final class EnginnerListRecentInteractedBoards extends EngineerRunnable {

    private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

    public EnginnerListRecentInteractedBoards(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
        super("List Recent Interacted Boards", null);
        this.helpSettingFragment = helpSettingFragment;
    }

    @Override
    public void run() {
        NemoManagers.forumManager.listRecentInteractedBoardsWithScore().consume(boardsWithScores -> {
            StringBuilder builder = new StringBuilder();
            // Entries are written in list order, one per line, for example "Board: 3".
            for (Map.Entry<BoardIdAndName, Integer> boardAndScore : boardsWithScores) {
                builder.append(boardAndScore.getKey().getTitle());
                builder.append(": ");
                builder.append(boardAndScore.getValue());
                builder.append("\n");
            }
            CustomAlertDialogBuilder.create(helpSettingFragment.getActivity())
                    .setMessage(builder.toString())
                    .setPositiveButton("OK", null)
                    .setNegativeButton("CLEAN", (dialog, which) -> NemoManagers.forumManager.deleteActivityLogTable())
                    .show();
        });
    }

}
