package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.model.forum.vote.BoardVotingDto;

/**
 * The article editor for promoting a board voting: the voting given in the "BOARD_VOTING_DTO"
 * extra is attached to the new article.
 */
public class CreateBoardVotingArticleFragment extends CreateArticleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        BoardVotingDto boardVotingDto = (BoardVotingDto) getArguments().getSerializable("BOARD_VOTING_DTO");
        changeMode(CreateArticleMode.VOTING);
        previewer.setVotingPreview(boardVotingDto);
        return view;
    }
}
