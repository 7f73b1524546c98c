/*
 * Binds one reply row, delegating its display to the row view. Clicking a reply whose body type is
 * not recognised opens an upgrade link in an external viewer.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.client.home.CubieDownloadUrl;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.UnknownArticleReply;
import com.obtazo.nemo.forum.view.ArticleReplyView;

class ReplyViewHolder extends RecyclerView.ViewHolder {

    public ReplyViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final ArticleReply reply, View.OnLongClickListener onItemClick) {
        ((ArticleReplyView) this.itemView).update(reply, onItemClick);
        // Only UnknownArticleReply bodies react to a click; for every other reply the listener
        // does nothing.
        itemView.setOnClickListener(view -> {
            if (reply.getArticleReplyBody() instanceof UnknownArticleReply) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CubieDownloadUrl.UPGRADE.getBitlyUrl()));
                itemView.getContext().startActivity(intent);
            }
        });

        // The reply is stored as the view's tag so that code holding only the view can retrieve
        // it.
        this.itemView.setTag(reply);
    }
}
