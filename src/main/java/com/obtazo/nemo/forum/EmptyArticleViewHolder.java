/*
 * Holds a row inflated from the empty-article layout for a RecyclerView; the private constructor
 * leaves create as the only way to build one.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;

public class EmptyArticleViewHolder extends RecyclerView.ViewHolder {

        public static EmptyArticleViewHolder create(ViewGroup parent) {
            return new EmptyArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_article, parent, false));
        }

        private EmptyArticleViewHolder(View itemView) {
            super(itemView);
        }
    }
