/*
 * Entry activity for an external create-article link. It turns the intent's data URI into a board
 * id and loads that board asynchronously. It then opens the article editor with the optional
 * shared picture (EXTRA_STREAM) and subject (EXTRA_SUBJECT) taken from the intent extras. It
 * finishes itself in every case, so it never stays on the back stack.
 */
package com.obtazo.nemo.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.model.forum.ForumBoardDto;

public class SdkCreateArticleActivity extends BaseActivity {

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_sdk);
    final Uri sdkUri = getIntent().getData();
    final String boardId = NemoManagers.openApiDaemon.tryResolveCreateArticleBoardId(sdkUri);
    // An unrecognised URI closes the activity at once without loading anything.
    if (boardId == null) {
      finish();
    } else {
      this.addToSession(NemoManagers.forumDaemon.findForumBoardByIdAsync(boardId)).consume(new Consumer<ForumBoardDto>() {
        @Override
        public void run(ForumBoardDto forumBoardDto) {
          // If the board lookup yields null, no editor opens, but the activity still finishes.
          if (forumBoardDto != null) {
            Uri pictureUri = retrieveUriFromIntentExtra();
            // The shared content URI is wrapped as a pseudo PictureInfo; no picture means null is
            // passed.
            Intent intent = new CreateArticleActivity.CreateIntent(SdkCreateArticleActivity.this, forumBoardDto, pictureUri == null ? null : PictureInfo.createPseudo(pictureUri), retrieveSubjectFromIntentExtra(), IAnalyticsService.CreateArticleFrom.sdk);
            startActivity(intent);
          }
          finish();
        }
      });
    }

  }

  private Uri retrieveUriFromIntentExtra() {
    Bundle bundle = getIntent().getExtras();
    Uri uri = null;
    if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
      uri = bundle.getParcelable(Intent.EXTRA_STREAM);
    }
    return uri;
  }

  private String retrieveSubjectFromIntentExtra() {
    Intent intent = getIntent();
    return intent.getStringExtra(Intent.EXTRA_SUBJECT);
  }

}
