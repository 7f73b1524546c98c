/*
 * Banner item that shows a button with a title and an icon from the DTO it was built with. The
 * title is set once in the constructor; each updateView call loads the icon URL through the shared
 * image loader.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.banner.ButtonBannerItemDto;
import com.obtazo.volley.toolbox.NetworkImageView;

public class ButtonBannerItemView extends IForumBoardBannerItemView {

    private final NetworkImageView buttonBannerItemImageView;
    private final TextView buttonBannerItemTextView;

    /**
     * Kept so updateView can reload the icon later; the view never replaces it.
     */
    private final ButtonBannerItemDto buttonBannerItemDto;

    public ButtonBannerItemView(Context context, ButtonBannerItemDto buttonBannerItemDto) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_button_banner_item, this);
        this.buttonBannerItemDto = buttonBannerItemDto;
        buttonBannerItemImageView = (NetworkImageView) findViewById(R.id.buttonBannerItemImageView);
        buttonBannerItemTextView = (TextView) findViewById(R.id.buttonBannerItemTextView);
        buttonBannerItemTextView.setText(buttonBannerItemDto.getTitle());
    }

    /**
     * The icon is loaded here rather than in the constructor, so its network request starts only
     * when the caller asks for an update.
     */
    @Override
    public void updateView() {
        buttonBannerItemImageView.setImageUrl(buttonBannerItemDto.getIconUrl(), NemoManagers.imageLoader);
    }
}
