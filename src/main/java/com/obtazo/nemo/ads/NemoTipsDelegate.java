/*
 * Shows a randomly chosen tip text for any item that is a NemoTips marker; the item itself carries
 * no data.
 */
package com.obtazo.nemo.ads;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.AdapterDelegate;
import com.obtazo.nemo.util.Contexts;

import java.util.List;

public class NemoTipsDelegate implements AdapterDelegate<List<Object>>{
    @Override
    public boolean isForViewType(@NonNull List<Object> items, int position) {
        return items.get(position) instanceof NemoTips;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new NemoTipsHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nemo_tips, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull List<Object> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // Casts without checking, so it relies on this delegate having created the holder.
        NemoTipsHolder h = (NemoTipsHolder) holder;
        h.bind();
    }

    class NemoTipsHolder extends RecyclerView.ViewHolder{
        final private TextView tips;
        public NemoTipsHolder(View itemView) {
            super(itemView);
            tips = (TextView) itemView.findViewById(R.id.tips);
        }

        public void bind(){
            // Math.random() * 4 lies in [0, 4), plus 1 in [1, 5), so the cast picks 1 to 4; a draw
            // of 0.6 gives 3.4, hence favorite_tips_3. Each bind draws anew, so a rebound row can
            // change tip.
            tips.setText(Contexts.getStringResourceId(itemView.getContext(),"favorite_tips_" + (int)((Math.random() * 4) + 1)));
        }
    }
}
