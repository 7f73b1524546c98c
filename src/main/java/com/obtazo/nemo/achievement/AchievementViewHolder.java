/*
 * Row view for one achievement in a RecyclerView. create inflates the item layout, the constructor
 * looks up the child views once, and bind fills them from an AchievementDto. Owned medals are
 * shown in full color with the achieved mark. Other medals get a grayed icon, a tinted background
 * and a lighter description.
 */
package com.obtazo.nemo.achievement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.achievement.AchievementDto;
import com.obtazo.nemo.model.achievement.MedalDto;
import com.obtazo.volley.toolbox.NetworkImageView;

public class AchievementViewHolder extends RecyclerView.ViewHolder {

    public static AchievementViewHolder create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_achievement, parent, false);
        return new AchievementViewHolder(view);
    }

    /**
     * This private field hides ViewHolder's own itemView field and is used by bind to set the row
     * background.
     */
    private final View itemView;

    private final NetworkImageView medalIconView;

    private final TextView medalCodeView;
    private final TextView description;
    private final ImageView imageAchieved;

    public AchievementViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.medalIconView = (NetworkImageView) itemView.findViewById(R.id.medalIconView);
        this.medalCodeView = (TextView) itemView.findViewById(R.id.medalNameTextView);
        this.description = (TextView) itemView.findViewById(R.id.descriptionTextView);
        this.imageAchieved = (ImageView)itemView.findViewById(R.id.imageAchieved);
    }

    public void bind(AchievementDto achievementDto) {
        MedalDto medal = achievementDto.getMedal();

        this.medalCodeView.setText(medal.getName());
        this.description.setText(medal.getDescription());
        // Loads the original-size icon through the shared image loader.
        this.medalIconView.setImageUrl(medal.getIconUrl().getOriginal(), NemoManagers.imageLoader);

        boolean owned = achievementDto.isOwned();
        Context context = medalCodeView.getContext();
        Resources resources = context.getResources();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every icon pixel gray. The filter is built on each bind but applied
        // only to medals that are not owned.
        matrix.setSaturation(0.0f);
        ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(matrix);
        if (!owned) {
            itemView.setBackgroundColor(resources.getColor(R.color.pp_selected));
            medalIconView.setColorFilter(grayscaleFilter);
            description.setTextColor(resources.getColor(R.color.pp_light_gray));
            imageAchieved.setVisibility(View.GONE);
        } else {
            itemView.setBackgroundColor(resources.getColor(android.R.color.white));
            // Both branches set every styled property, so a recycled row that last showed the
            // other state is fully reset.
            medalIconView.setColorFilter(null);
            description.setTextColor(resources.getColor(R.color.primary));
            imageAchieved.setVisibility(View.VISIBLE);
        }
    }

}
