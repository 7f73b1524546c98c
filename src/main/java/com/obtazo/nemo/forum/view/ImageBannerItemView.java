/*
 * Shows one image banner scaled to screen width. The constructor sizes the view and shows a
 * progress drawable, and updateView later starts loading the image from the DTO's URL through the
 * shared image loader.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.banner.ImageBannerItemDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.volley.toolbox.NetworkImageView;

public class ImageBannerItemView extends IForumBoardBannerItemView {

  private final ImageBannerItemDto imageBannerItemDto;
  private final NetworkImageView imageBannerItemImageView;

  public ImageBannerItemView(Context context, ImageBannerItemDto imageBannerItemDto) {
    super(context);

    LayoutInflater.from(context).inflate(R.layout.view_image_banner_item, this);

    this.imageBannerItemDto = imageBannerItemDto;
    this.imageBannerItemImageView = (NetworkImageView) this.findViewById(R.id.imageBannerItemImageView);
    imageBannerItemImageView.setDefaultImageResId(R.drawable.progress_bar_indeterminate_m, ImageView.ScaleType.CENTER_INSIDE);

    int width = NemoUIs.getScreenWidthInDp(context);
    // The height keeps a 320:50 ratio to the width; a width of 360 gives 56.25, truncated to 56.
    int height = (int) ((width * 50.0) / 320.0);
    NemoUIs.resizeView(this.imageBannerItemImageView, width, height);
  }

  @Override
  public void updateView() {
    this.imageBannerItemImageView.setImageUrl(imageBannerItemDto.getImageUrl(), NemoManagers.imageLoader);
  }
}
