/*
 * Lists recommended people together with their forum activity, and is set up once the user is
 * logged in. It configures the action bar and connects a RecommendedPalsAdapter to a RecyclerView.
 * It then passes the pals from friendDaemon, requested with the argument 10, to the adapter's
 * refresh.
 */
package com.obtazo.nemo.friend;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

@Deprecated
public class RecommendedPalsActivity extends BaseActivity {

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_recommended_pals);

    getSupportActionBar().setTitle(R.string.recommend_friend_title);
    // The up arrow and the home icon are hidden, but the home button stays enabled.
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setHomeButtonEnabled(true);

    final RecommendedPalsAdapter recommendedPalsAdapter = new RecommendedPalsAdapter();

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setItemViewCacheSize(0);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(recommendedPalsAdapter);

    // refresh replaces all the rows with the result that is delivered.
    addToSession(NemoManagers.friendDaemon.listRecommendedPalsWithForumInfo(10)).consume(
            recommendedPalsAdapter::refresh);
  }
}
