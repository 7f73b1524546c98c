/*
 * Inflates a one-line board banner and fills it with the given board's title, using a format
 * string resource.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.ForumBoardDto;

public class BoardBannerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Field initializers run after the super constructor call, so itemView is already set here.
     */
    private final Context context = this.itemView.getContext();

    private final TextView titleView;

    public BoardBannerViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_board_banner, parent, false));

        titleView = (TextView) this.itemView.findViewById(R.id.boardBannerTitleView);
    }

    public void bind(ForumBoardDto forumBoardDto) {
        // The board title fills the resource's format placeholder. The view is then made visible
        // even if the layout starts it hidden.
        titleView.setText(String.format(context.getString(R.string.board_banner_title), forumBoardDto.getTitle()));
        titleView.setVisibility(View.VISIBLE);
    }
}
