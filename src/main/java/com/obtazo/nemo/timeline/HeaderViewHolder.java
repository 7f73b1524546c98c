/*
 * Builds and fills the header row of a timeline list. create inflates the header layout, and the
 * constructor looks up the icon, name, follower and following buttons, their container and the
 * cover image once. bind then pushes account data into those views. Each of the three objects
 * given to bind is applied on its own and may be null, so a caller can bind with only some of them
 * present.
 */
package com.obtazo.nemo.timeline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountCreditDto;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.volley.toolbox.CircleNetworkImageView;
import com.obtazo.volley.toolbox.NetworkImageView;

class HeaderViewHolder extends RecyclerView.ViewHolder {

  private final CircleNetworkImageView iconImageView;
  private final TextView nameTextView;
  protected final Button followerCountView;
  protected final Button followingCountView;
  private final View followButtonsLayout;
  private final NetworkImageView coverImageView;

  public static HeaderViewHolder create(ViewGroup parent) {
    // Inflates with attachToRoot false so the RecyclerView, not the inflater, adds the view to its
    // parent, while the parent still supplies the layout params.
    return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_header, parent, false));
  }

  HeaderViewHolder(View itemView) {
    super(itemView);
    iconImageView = (CircleNetworkImageView) itemView.findViewById(R.id.iconImageView);
    nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
    followerCountView = (Button) itemView.findViewById(R.id.followerCountCountTextView);
    followingCountView = (Button) itemView.findViewById(R.id.followingCountTextView);
    followButtonsLayout = itemView.findViewById(R.id.followButtonsLayout);
    coverImageView = (NetworkImageView) itemView.findViewById(R.id.coverImageView);
    // The color filter is set once here, so every cover later drawn in this view passes through
    // it, including the default fallback.
    coverImageView.setColorFilter(0x800F5548);
  }

  public void bind(AccountDto accountDto, AccountCreditDto accountCreditDto, AccountInfoDto accountInfoDto) {
    // With a null account, the icon and name are not touched, so a reused holder keeps whatever
    // those views showed before.
    if (accountDto != null) {
      iconImageView.setImageUrl(Account.resolveIconUrl(accountDto.toAccountThumbnail(), NemoManagers.pref), NemoManagers.imageLoader);
      nameTextView.setText(accountDto.getNickname());
    }
    if (accountInfoDto != null) {
      // Picks one of three default cover names from the uid hash. A hash of 7 gives 7 % 3 = 1 and
      // the name cover_01, and %02d pads the index to two digits.
      String defaultCover = String.format("cover_%02d", Math.abs(accountInfoDto.getUid().hashCode()) % 3);
      int defaultCoverResId = coverImageView.getContext().getResources()
          .getIdentifier(defaultCover, "drawable", coverImageView.getContext().getPackageName());
      // The fallback is set before the URL, so a failed load of the remote cover shows the chosen
      // default, cropped to fill.
      coverImageView.setErrorImageResId(defaultCoverResId, ImageView.ScaleType.CENTER_CROP);
      coverImageView.setImageUrl(Account.resolveCoverUrl(accountInfoDto, NemoManagers.pref), NemoManagers.imageLoader);
    }
    // Without credit data the whole follow-count row is hidden. With it, both counts are formatted
    // into their string resources.
    if (accountCreditDto != null) {
      followButtonsLayout.setVisibility(View.VISIBLE);
      followerCountView.setText(itemView.getContext().getString(R.string.follower_count, accountCreditDto.getFollowerCount()));
      followingCountView.setText(itemView.getContext().getString(R.string.following_count, accountCreditDto.getFollowingCount()));
    } else {
      followButtonsLayout.setVisibility(View.GONE);
    }
  }

}
