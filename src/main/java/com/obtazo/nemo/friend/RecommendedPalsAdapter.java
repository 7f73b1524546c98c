/*
 * A RecyclerView adapter for recommended pals. Each row shows a nickname, a round avatar, the
 * title of the pal's forum article if there is one, and the titles of the boards listed for them.
 * refresh replaces the whole backing list. bind stores each row's ExplorePalDto as the item view's
 * tag, so one shared click listener can read it and open that account's timeline with
 * recommend_pal as the source.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.ForumMapper;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.forum.BoardTitleDto;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.friend.ExplorePalDto;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class RecommendedPalsAdapter extends RecyclerView.Adapter<RecommendedPalsAdapter.RecommendedPalViewHolder> {

  /**
   * This one listener serves every row, and it finds the pal only through the tag that bind sets.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      AccountDto accountDto = ((ExplorePalDto) view.getTag()).getAccount();
      Context context = view.getContext();
      context.startActivity(TimelineActivity.createIntent(context, accountDto.getUid(), IAnalyticsService.InviteFriendFrom.recommend_pal));
    }
  };


  /**
   * The adapter owns this list; refresh copies the elements in rather than keeping the caller's
   * list.
   */
  private final List<ExplorePalDto> explorePalDtos = new ArrayList<>();

  @Override
  public RecommendedPalViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recommended_pal, viewGroup, false);
    RecommendedPalViewHolder viewHolder = new RecommendedPalViewHolder(view);
    // The listener is attached once per holder; recycled holders still open the right pal because
    // the data comes from the tag that bind replaces.
    viewHolder.itemView.setOnClickListener(onClickListener);
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecommendedPalViewHolder recommendedPalViewHolder, int position) {
    recommendedPalViewHolder.bind(explorePalDtos.get(position));
  }

  @Override
  public int getItemCount() {
    return explorePalDtos.size();
  }

  public void refresh(List<ExplorePalDto> explorePalDtos) {
    this.explorePalDtos.clear();
    this.explorePalDtos.addAll(explorePalDtos);
    notifyDataSetChanged();
  }

  public String getExplorePalIconUrl(ExplorePalDto explorePalDto){
    // The URL is resolved from the account's thumbnail together with the shared preferences in
    // NemoManagers.pref.
    return Account.resolveIconUrl(explorePalDto.getAccount().toAccountThumbnail(), NemoManagers.pref);
  }

  public class RecommendedPalViewHolder extends RecyclerView.ViewHolder{

    private final TextView nickname;
    private final CircleNetworkImageView image;
    private final TextView articleTitleTextView;
    private final TextView boardTitleTextView;

    public RecommendedPalViewHolder(View itemView) {
      super(itemView);
      nickname = (TextView) itemView.findViewById(R.id.itemFriendNameTextView);
      image = (CircleNetworkImageView) itemView.findViewById(R.id.itemFriendIconImageView);
      articleTitleTextView = (TextView) itemView.findViewById(R.id.articleTitleTextView);
      boardTitleTextView = (TextView) itemView.findViewById(R.id.boardTitleTextView);
    }

    public void bind(ExplorePalDto explorePalDto){
      itemView.setTag(explorePalDto);

      nickname.setText(explorePalDto.getAccount().getNickname());
      image.setImageUrl(getExplorePalIconUrl(explorePalDto), NemoManagers.imageLoader);
      ForumArticleDto lastArticleDto = explorePalDto.getForumArticle();
      // The view is hidden when there is no article, so a recycled row does not keep showing an
      // earlier pal's title.
      if (lastArticleDto != null) {
        Article article = ForumMapper.getInstance().decodeArticle(lastArticleDto);
        // The title is wrapped in a SpannableString so that EmojiUtil can attach its spans before
        // the text is shown.
        Spannable spannable = new SpannableString(article.getTitle());
        EmojiUtil.setEmojiSpan(articleTitleTextView.getContext(), spannable);
        articleTitleTextView.setText(spannable);
        articleTitleTextView.setVisibility(View.VISIBLE);
      } else{
        articleTitleTextView.setVisibility(View.GONE);
      }

      List<BoardTitleDto> recentBoards = explorePalDto.getImpressedForumBoards();
      // The text is a header line followed by one board title per line, with no trailing newline.
      // For boards A and B, the index of A is 0, not 1, so A gets a newline; the index of B is 1,
      // the last index, so B gets nothing. The result is header, newline, A, newline, B.
      if (recentBoards.size() > 0) {
        String boardTitles = itemView.getContext().getString(R.string.impressed_forum_board_title) + "\n";
        for (BoardTitleDto s : recentBoards) {
          boardTitles = boardTitles + s.getTitle() + (recentBoards.indexOf(s) == recentBoards.size() - 1 ? "" : "\n");
        }
        boardTitleTextView.setText(boardTitles);
        boardTitleTextView.setVisibility(View.VISIBLE);
      } else{
        // The view is hidden when the list is empty, so recycled rows don't keep showing old
        // titles.
        boardTitleTextView.setVisibility(View.GONE);
      }

    }
  }
}
