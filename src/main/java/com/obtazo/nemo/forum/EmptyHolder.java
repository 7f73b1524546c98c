/*
 * ViewHolder that only wraps the given item view, with no fields or binding.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyHolder extends RecyclerView.ViewHolder {
    public EmptyHolder(View itemView) {
        super(itemView);
    }
}
