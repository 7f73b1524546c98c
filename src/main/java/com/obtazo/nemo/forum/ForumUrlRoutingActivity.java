/*
 * Routes an incoming forum link to the screen it names. Article links open the reply list, board
 * links open the article list, and anything else shows a parse-error toast. Every branch calls
 * finish, so this activity does not stay on the back stack.
 */
package com.obtazo.nemo.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;

public class ForumUrlRoutingActivity extends BaseActivity {

    @Override
    protected void beforeOnCreate() {
        // The intent must carry a data URI; without one, uri.toString() throws.
        Uri uri = getIntent().getData();

        Pair<String, String> boardIdAndArticleId = NemoManagers.forumDaemon.extractBoardIdAndArticleId(uri.toString());
        // Article links are checked first, so a URL that yields both ids goes to the reply list,
        // which gets the original URI as its data.
        if (boardIdAndArticleId != null) {
            Intent intent = new Intent(this, ArticleReplyListActivity.class);
            intent.setData(uri);
            startActivity(intent);
            finish();
        } else {
            String boardId = NemoManagers.forumDaemon.extractBoardUrl(uri.toString());
            if (boardId != null) {
                Intent intent = new ArticleListActivity.CreateIntent(this, boardId, IAnalyticsService.ForumBoardFrom.url);
                intent.setData(uri);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.error_cannot_parse_url), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Left empty because all routing happens in beforeOnCreate.
     */
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {

    }

    @Override
    protected ActionBarStyle getActionBarStyle() {
        return ActionBarStyle.NO;
    }
}
