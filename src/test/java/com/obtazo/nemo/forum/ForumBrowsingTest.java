/*
 * Robolectric tests for how a user reaches boards and articles: the forum tab's category list, the
 * board picker's search, hashtag search and its suggestions, and links that come from outside the
 * app. Each test signs up an account with TestAccounts and seeds boards or articles through the
 * static helpers of ForumReadingTest, which wait on the forum daemon's futures. Robolectric only
 * records the activities a screen starts, so each test builds the next activity itself from the
 * recorded intent. Background.until and idleMainLooper let asynchronous loads and posted work
 * finish before the test checks the screen.
 */
package com.obtazo.nemo.forum;

import static com.obtazo.nemo.forum.ForumReadingTest.board;
import static com.obtazo.nemo.forum.ForumReadingTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.ListView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.view.BoardCategoryActivity;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowsingTest {

  @Test
  public void forumTabCategoriesLeadToTheCategorysBoards() throws Exception {
    TestAccounts.signUp("Browser");
    // The board goes into the first browsable category because the test later clicks row 0 of the
    // category list, so it relies on that row being this same category.
    BoardCategory category = ForumDaemon.getBrowsableCategories().get(0);
    ForumReadingTest.await(NemoManagers.forumDaemon.createForumBoard("Firstboard", "first", category, null));
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        new HomeActivity.CreateIntent(RuntimeEnvironment.application, "test", HomeActivity.HomeTab.FORUM)).setup().get();
    // Idling the main looper after the click runs the work the click posted, so the category list
    // is filled before row 0 is clicked.
    home.findViewById(R.id.categoryBtn).performClick();
    Background.idleMainLooper();
    ListView categories = (ListView) home.findViewById(R.id.categoryListView);
    shadowOf(categories).performItemClick(0);
    // The category screen is built from the intent HomeActivity recorded when row 0 was clicked.
    BoardCategoryActivity boards = Robolectric.buildActivity(BoardCategoryActivity.class,
        shadowOf(home).getNextStartedActivity()).setup().get();
    // shows matches any text view in the tree whose text contains the title, so the wait ends once
    // the board's row is drawn.
    Background.until(() -> shows(boards.getWindow().getDecorView(), "Firstboard"));
  }

  @Test
  public void boardPickerSearchFindsBoardsByName() throws Exception {
    TestAccounts.signUp("Seeker");
    // The board is made by one account and the picker is then opened by a second one, so the
    // search must find a board the current account did not create.
    board("Zebrafans");
    TestAccounts.signUp("Seeker2");
    // No board is passed in, so the create screen opens its board picker, which pickBoard drives.
    CreateArticleActivity create = Robolectric.buildActivity(CreateArticleActivity.class,
        new CreateArticleActivity.CreateIntent(RuntimeEnvironment.application, IAnalyticsService.CreateArticleFrom.home_normal_btn)).setup().get();
    ForumPostingTest.pickBoard(create, "Zebrafans");
    assertEquals("Zebrafans", ((TextView) create.findViewById(R.id.selectedBoard)).getText().toString());
  }

  // Searches "#catlife" and waits for the article tagged with it.
  static SearchForumActivity searchTaggedArticle() throws Exception {
    TestAccounts.signUp("Tagger");
    ForumReadingTest.article(board("Tagboard"), "Morning walk #catlife");
    // The query goes in through the intent, so the search runs as the activity starts, without
    // typing.
    SearchForumActivity activity = Robolectric.buildActivity(SearchForumActivity.class,
        SearchForumActivity.CreateIntent.of(RuntimeEnvironment.application, "#catlife")).setup().get();
    Background.until(() -> shows(activity.getWindow().getDecorView(), "Morning walk"));
    return activity;
  }

  @Test
  public void hashtagSearchFindsTaggedArticles() throws Exception {
    // The only check is the wait inside searchTaggedArticle, which has to see the tagged article
    // on screen.
    searchTaggedArticle();
  }

  // Picking the suggestion of the tag just searched
  @Test
  public void suggestionsGoOnAfterPickingTheSearchedTag() throws Exception {
    SearchForumActivity activity = searchTaggedArticle();
    SearchView searchView = FriendChat.find(activity, SearchView.class);
    // Passing false types the partial tag without submitting it, which only brings up suggestions.
    searchView.setQuery("#catl", false);
    Background.until(() -> searchView.getSuggestionsAdapter().getCount() > 1);
    AutoCompleteTextView field = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
    // The field's item click listener is called directly at position 1, as if the second
    // suggestion were tapped; the null parent and view are not used by this test.
    field.getOnItemClickListener().onItemClick(null, null, 1, 0);
    // The adapter in place after the pick is kept so the next wait can tell whether a new one
    // replaced it.
    CursorAdapter picked = searchView.getSuggestionsAdapter();
    searchView.setQuery("#cat", false);
    // The wait needs a different adapter object with more than one row, which shows the
    // suggestions were queried again after the pick.
    Background.until(() -> searchView.getSuggestionsAdapter() != picked && searchView.getSuggestionsAdapter().getCount() > 1);
  }

  /**
   * Copies the intent and names the first activity the package manager matches for it, so
   * Robolectric can build the activity the manifest routes to; if nothing matches, get(0) throws
   * and the test fails.
   */
  static Intent resolved(Intent intent) {
    return new Intent(intent).setClassName(RuntimeEnvironment.application,
        RuntimeEnvironment.application.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
  }

  // Links from outside the app
  @Test
  public void boardLinksAndSdkLinksOpenTheBoard() throws Exception {
    TestAccounts.signUp("Outsider");
    ForumBoardDto board = board("Linkedboard");
    Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://board-share.example/space/board/" + board.getId()));
    ForumUrlRoutingActivity routing = Robolectric.buildActivity(ForumUrlRoutingActivity.class, resolved(url)).setup().get();
    // The routing activity only passes the board on, so the intent it started must point at
    // ArticleListActivity and carry the id from the link's last path segment.
    Intent next = shadowOf(routing).getNextStartedActivity();
    assertEquals(ArticleListActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(board.getId(), next.getStringExtra("BOARD_ID"));

    Intent sdk = new Intent(Intent.ACTION_VIEW, Uri.parse("cubie://sdk/openBoard/" + board.getId()));
    SdkOpenBoardActivity open = Robolectric.buildActivity(SdkOpenBoardActivity.class, resolved(sdk)).setup().get();
    // The SDK link is handled asynchronously, so the test waits for the activity to finish before
    // reading what it started; that intent carries the whole board object, and only its id is
    // compared.
    Background.until(open::isFinishing);
    assertEquals(board.getId(), ((ForumBoardDto) shadowOf(open).getNextStartedActivity().getSerializableExtra("BOARD_DTO")).getId());

    // A board-share link whose path has no board segment must be refused.
    Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse("https://board-share.example/space/nothing"));
    ForumUrlRoutingActivity refused = Robolectric.buildActivity(ForumUrlRoutingActivity.class, resolved(bad)).setup().get();
    // The refused routing activity is already finishing when setup returns and has started
    // nothing.
    assertTrue(refused.isFinishing());
    assertEquals(null, shadowOf(refused).getNextStartedActivity());
  }
}
