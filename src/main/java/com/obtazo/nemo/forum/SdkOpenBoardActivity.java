/*
 * Entry activity for an external open-board link. It resolves the intent's data URI to a board id,
 * loads the board asynchronously, opens its article list tagged with the sdk source, and finishes.
 * It finishes without navigating if the URI resolves to no id or the board comes back null.
 */
package com.obtazo.nemo.forum;

import android.net.Uri;
import android.os.Bundle;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.forum.ForumBoardDto;

public class SdkOpenBoardActivity extends BaseActivity {

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_sdk);
    final Uri sdkUri = getIntent().getData();
    final String boardId = NemoManagers.openApiDaemon.tryResolveOpenBoardId(sdkUri);
    if (boardId == null) {
      finish();
    } else {
      this.addToSession(NemoManagers.forumDaemon.findForumBoardByIdAsync(boardId)).consume(new Consumer<ForumBoardDto>() {
        @Override
        public void run(ForumBoardDto forumBoardDto) {
          if (forumBoardDto != null) {
            startActivity(new ArticleListActivity.CreateIntent(SdkOpenBoardActivity.this, forumBoardDto, IAnalyticsService.ForumBoardFrom.sdk));
          }
          finish();
        }
      });
    }
    
  }
  
}
