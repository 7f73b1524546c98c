/*
 * Shows one forum article in a list row: the header, text and like button come from the article
 * template view, and up to three thumbnail pictures come from the network image views. The
 * constructor sizes and hides the picture slots once, from the fixed picture count and width it is
 * given. After that, bind can be called many times on a recycled holder to load the thumbnails,
 * bind the template and attach click handlers. A tap passes the bound article model to the item
 * click listener; the like listener goes straight to the template view.
 */
package com.obtazo.nemo.forum;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.ArticleViewModel;
import com.obtazo.nemo.forum.view.AbstractArticleTemplateView;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class NormalArticleVMViewHolder extends RecyclerView.ViewHolder {

  /**
   * Gap between adjacent pictures, in dp; the code converts it to pixels before subtracting it
   * from the row width.
   */
  private static final int ARTICLE_PICTURE_SPACING_DP = 1;

  private final AbstractArticleTemplateView articleTemplateView;

  private final View separatorAboveImage;
  /**
   * Called with the article from the most recent bind, because each bind sets a new lambda that
   * captures its own article.
   */
  private final OnClickListener<ArticleViewModel> onItemClickListener;
  /**
   * Passed unchanged to the template view on every bind. It may be null because the type is boxed.
   */
  private final Long localLastUpdateTimeForBoard;
  private final DebugNetworkImageView imageView1;
  private final DebugNetworkImageView imageView2;
  private final DebugNetworkImageView imageView3;

  /**
   * useMaxWidth is the pixel width of the picture area and useMaxPictures picks its layout. The
   * template view must exist in the row layout or the cast dereference fails, while the separator
   * is optional.
   */
  public NormalArticleVMViewHolder(View itemView, int useMaxWidth, int useMaxPictures, OnClickListener<ArticleViewModel> onItemClickListener,
                                   OnClickListener<ArticleViewModel> onLikeListener,
                                   Long localLastUpdateTimeForBoard) {
    super(itemView);
    this.onItemClickListener = onItemClickListener;
    this.localLastUpdateTimeForBoard = localLastUpdateTimeForBoard;

    articleTemplateView = (AbstractArticleTemplateView) itemView.findViewById(R.id.articleTemplateView);
    articleTemplateView.setOnLikeListener(onLikeListener);
    separatorAboveImage = itemView.findViewById(R.id.separatorAboveImage);
    imageView1 = (DebugNetworkImageView) itemView.findViewById(R.id.articlePictureImageView1);
    // Each slot shows the default cover, center-cropped, until its URL loads or if it fails.
    imageView1.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
    imageView2 = (DebugNetworkImageView) itemView.findViewById(R.id.articlePictureImageView2);
    imageView2.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
    imageView3 = (DebugNetworkImageView) itemView.findViewById(R.id.articlePictureImageView3);
    imageView3.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);

    initPictureLayout(useMaxPictures, useMaxWidth);
  }

  /**
   * Half of the width left after one spacing gap. If 1 dp is 1 px and useMaxWidth is 1081, that
   * gives (1081 - 1) / 2 = 540. The int cast truncates.
   */
  private int getArticlePictureSquareSide(Context context, int useMaxWidth) {
    return (int) ((useMaxWidth - NemoUIs.toPixel(context, ARTICLE_PICTURE_SPACING_DP)) / 2.0f);
  }

  /**
   * Half of the square side left after a second gap, for two short pictures beside the square one.
   * Using the 540 from above, (540 - 1) / 2 = 269.5, truncated to 269.
   */
  private int getArticlePictureHalfSquareSide(Context context, int useMaxWidth) {
    return (int) ((getArticlePictureSquareSide(context, useMaxWidth) * 1.0f - NemoUIs.toPixel(context, ARTICLE_PICTURE_SPACING_DP)) / 2.0f);
  }

  /**
   * Writes straight into the existing layout params, which works because this runs in the
   * constructor, before the first layout pass.
   */
  private void initPictureLayout(int useMaxPictures, int useMaxWidth) {
    int squareSide = getArticlePictureSquareSide(itemView.getContext(), useMaxWidth);
    int halfSquareSide = getArticlePictureHalfSquareSide(itemView.getContext(), useMaxWidth);
    // Counts other than 0 to 3 match no case, so visibility and sizes stay as the XML layout set
    // them.
    switch (useMaxPictures) {
      case 0:
        imageView1.setVisibility(View.GONE);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);
        break;
      case 1:
        // With one picture it spans the full width and is as tall as a half-width square, a 2:1
        // banner.
        imageView1.getLayoutParams().width = useMaxWidth;
        imageView1.getLayoutParams().height = squareSide;
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);
        break;
      case 2:
        imageView1.getLayoutParams().width = squareSide;
        imageView1.getLayoutParams().height = squareSide;
        imageView2.getLayoutParams().width = squareSide;
        imageView2.getLayoutParams().height = squareSide;
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.VISIBLE);
        imageView3.setVisibility(View.GONE);
        break;
      case 3:
        imageView1.getLayoutParams().width = squareSide;
        imageView1.getLayoutParams().height = squareSide;
        imageView2.getLayoutParams().width = squareSide;
        // The two extra pictures take half height each. With the numbers above they are 269 + 269
        // tall plus a gap, close to the 540 of the square one.
        imageView2.getLayoutParams().height = halfSquareSide;
        imageView3.getLayoutParams().width = squareSide;
        imageView3.getLayoutParams().height = halfSquareSide;
        imageView1.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.VISIBLE);
        imageView3.setVisibility(View.VISIBLE);
        break;
    }
    if (separatorAboveImage != null) {
      // The separator follows the configured slot count, not the number of thumbnails an article
      // actually has.
      separatorAboveImage.setVisibility(useMaxPictures <= 0 ? View.GONE : View.VISIBLE);
    }
  }

  public void bind(final ArticleViewModel articleViewModel) {
    {
      List<ThumbnailUrl> thumbnailUrls = articleViewModel.resolveThumbnailUrls();
      // Picks the thumbnail size by count: one picture gets the medium size, two get small, and
      // three or more use small for the first and small2 for the next two. Any thumbnails after
      // the third are ignored.
      switch (thumbnailUrls.size()) {
        case 0:
          // With no thumbnails no URL is set, so the slots keep whatever they already show.
          break;
        case 1:
          imageView1.setImageUrl(thumbnailUrls.get(0).resolveMedium(),
                                 NemoManagers.imageLoader);
          break;
        case 2:
          imageView1.setImageUrl(thumbnailUrls.get(0).resolveSmall(),
                                 NemoManagers.imageLoader);
          imageView2.setImageUrl(thumbnailUrls.get(1).resolveSmall(),
                                 NemoManagers.imageLoader);
          break;
        default:
          imageView1.setImageUrl(thumbnailUrls.get(0).resolveSmall(),
                                 NemoManagers.imageLoader);
          imageView2.setImageUrl(thumbnailUrls.get(1).resolveSmall2(),
                                 NemoManagers.imageLoader);
          imageView3.setImageUrl(thumbnailUrls.get(2).resolveSmall2(),
                                 NemoManagers.imageLoader);
          break;
      }
    }

    articleTemplateView.bind(articleViewModel, localLastUpdateTimeForBoard);
    // The listener is replaced on every bind so a recycled row reports its current article.
    itemView.setOnClickListener(view -> onItemClickListener.onClick(articleViewModel));
    // Only adds a long-click handler, and only on test-on-production server types. Other builds
    // keep any handler set elsewhere.
    backdoorToCopyPalPlusId(articleViewModel);
  }

  // On test-on-production builds, a long press copies the creator's username to the clipboard
  private void backdoorToCopyPalPlusId(final ArticleViewModel articleViewModel) {
    if (Constants.SERVER_TYPE.isTestOnProduction()) {
      itemView.setOnLongClickListener(view -> {
        // The lookup is asynchronous: the long press returns true at once, and the toast and
        // clipboard copy run when the account arrives.
        NemoManagers.accountService.findAccountByUid(articleViewModel.getCreatorUid(), true).consume(
            new Consumer<AccountDto>() {
              @Override
              public void run(AccountDto account) {
                NemoUIs.showToast(itemView.getContext(), "Cubie ID '" + account.getUsername() + "' copied.");
                ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("debug cubieId", account.getUsername());
                clipboard.setPrimaryClip(clip);
              }
            });
        return true;
      });
    }
  }


}
