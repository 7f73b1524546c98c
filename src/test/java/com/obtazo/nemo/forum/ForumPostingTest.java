/*
 * Robolectric tests for creating forum content: articles from the floating button with an image
 * search picture, a second search that overtakes the first, paging of image search results, a
 * YouTube video article, and a link shared from another app. The helpers seed real data first:
 * picture writes a small PNG, postWithPicture posts it through the forum daemon and pulls out the
 * address the picture got, and the image search tests compare grid items against those addresses.
 * Tests that upload pictures first start ChattingAndroidService and FileTransferAndroidService
 * through AppServices. pickBoard and picture are also used by ForumBrowsingTest and
 * ForumReadingTest.
 */
package com.obtazo.nemo.forum;

import static com.obtazo.nemo.forum.ForumReadingTest.await;
import static com.obtazo.nemo.forum.ForumReadingTest.board;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.YoutubePickerActivity;
import com.obtazo.nemo.chat.YoutubeSendActivity;
import com.obtazo.nemo.youtube.YoutubeVideo;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumPostingTest {

  /**
   * Every call rewrites the same cache file and returns a file Uri to it; callers here wait for
   * each post to finish before the next call, so posted pictures are never overwritten mid-upload.
   */
  static Uri picture() throws Exception {
    File file = new File(RuntimeEnvironment.application.getCacheDir(), "picture.png");
    FileOutputStream out = new FileOutputStream(file);
    // A 60 by 40 ARGB bitmap is enough to give the upload a real PNG; the quality argument has no
    // effect on PNG output.
    Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    return Uri.fromFile(file);
  }

  /** Picks the board in the board picker that the article screen opens without a board. */
  static void pickBoard(CreateArticleActivity create, String title) throws Exception {
    // The picker is found as the dialog fragment tagged "dialog"; if the create screen has not
    // shown it, the lookup returns null and the cast or getView call fails.
    View picker = ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    RecyclerView boards = (RecyclerView) picker.findViewById(R.id.boardList);
    // The board list turns visible only once it is ready, so the search waits for that rather than
    // for a fixed time.
    Background.until(() -> boards.getVisibility() == View.VISIBLE);
    ((SearchView) picker.findViewById(R.id.searchView)).setQuery(title, true);
    // setQuery above submits the title, and row waits until a row showing it is attached before
    // clicking it.
    ForumReadingTest.row(boards, title).performClick();
  }

  /**
   * Reads the board's articles through forumService with a count of 10; the tests take get(0) as
   * the newest post, so they rely on the list coming newest first.
   */
  static List<ForumArticleDto> articles(ForumBoardDto board) throws Exception {
    return await(NemoManagers.forumService.listArticles(board.getId(), null, 10));
  }

  // Posts an article with one picture and returns the picture's address.
  static String postWithPicture(ForumBoardDto board, String text) throws Exception {
    // The text is passed as the article's third argument, next to a single-item picture list, so
    // the post has exactly one picture.
    await(NemoManagers.forumDaemon.createNormalArticle(board.getId(), board.getTitle(), text, null,
        Collections.singletonList(picture()), "test"));
    // The post is found by its text among the listed articles, and get throws if it is missing;
    // the regex keeps only the first run that starts with http and stops before a double quote, so
    // from JSON data such as a pictureUrls array holding one quoted address only that address is
    // left.
    return articles(board).stream().filter(a -> a.getData().contains(text)).findFirst().get()
        .getData().replaceAll("(?s).*?(http[^\"]+).*", "$1");
  }

  static GridView searchImages(CreateArticleActivity create, String... queries) throws Exception {
    // Idling after the click lets the image search dialog attach before its views are looked up.
    create.findViewById(R.id.gImageBtn).performClick();
    Background.idleMainLooper();
    View picker = ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    EditText search = (EditText) picker.findViewById(R.id.searchEditText);
    // Each query is set and submitted at once without waiting for an answer, so with several
    // queries their searches overlap, as imageSearchShowsTheLastQuerySent needs.
    for (String query : queries) {
      search.setText(query);
      search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
    GridView grid = (GridView) picker.findViewById(R.id.gridView);
    // The wait only needs a non-empty grid; callers check which results it holds.
    Background.until(() -> grid.getAdapter().getCount() > 0);
    return grid;
  }

  @Test
  public void fabPostsAnArticleWithAnImageSearchPicture() throws Exception {
    TestAccounts.signUp("Poster");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    ForumBoardDto board = board("Photoboard");
    // Posting a captioned picture gives the image search something to find for "kitten", and its
    // address is what the first result must match.
    String pictureUrl = postWithPicture(board, "kitten nap");
    ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class,
        new ArticleListActivity.CreateIntent(RuntimeEnvironment.application, board, IAnalyticsService.ForumBoardFrom.favorite)).setup().get();
    Background.idleMainLooper();
    // The floating button starts the create screen with the board already chosen, so no picker
    // dialog appears.
    list.findViewById(R.id.floatingActionButton).performClick();
    Intent next = shadowOf(list).getNextStartedActivity();
    CreateArticleActivity create = Robolectric.buildActivity(CreateArticleActivity.class, next).setup().get();
    GridView grid = searchImages(create, "kitten");
    assertEquals(pictureUrl, ((com.obtazo.nemo.gimagesearch.GimageSearch) grid.getAdapter().getItem(0)).getUrl());
    // Clicking the first result selects it, and the previewer loads it asynchronously, which is
    // why the next steps wait for its image list.
    shadowOf(grid).performItemClick(0);
    ((EditText) create.findViewById(R.id.articleTitleEditText)).setText("found a kitten");
    Background.until(() -> !((com.obtazo.nemo.forum.widget.CreateArticlePreviewer) create.findViewById(R.id.createArticlePreviewer)).getImageUris().isEmpty());
    create.findViewById(R.id.createArticleBtn).performClick();
    Background.until(() -> create.isFinishing());
    ForumArticleDto posted = articles(board).get(0);
    assertTrue(posted.getData().contains("found a kitten"));
    // The stored data must hold a pictureUrls array with exactly one http address, the picked
    // picture.
    assertTrue(posted.getData().matches("(?s).*\"pictureUrls\":\\[\"http[^\"]+\"\\].*"));
  }

  // A second image search sent before the first one has answered
  @Test
  public void imageSearchShowsTheLastQuerySent() throws Exception {
    TestAccounts.signUp("Changer");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    ForumBoardDto board = board("Petboard");
    postWithPicture(board, "kitten nap");
    // Two posts with different captions make the two queries return different first results.
    String puppyUrl = postWithPicture(board, "puppy run");
    CreateArticleActivity create = Robolectric.buildActivity(CreateArticleActivity.class,
        new CreateArticleActivity.CreateIntent(RuntimeEnvironment.application, board)).setup().get();
    // Kitten is searched and then puppy before either search answers; the first item must be the
    // puppy picture, so an answer to the earlier query must not replace the later query's results.
    GridView grid = searchImages(create, "kitten", "puppy");
    assertEquals(puppyUrl, ((com.obtazo.nemo.gimagesearch.GimageSearch) grid.getAdapter().getItem(0)).getUrl());
  }

  // Scrolling to the end of the image search results loads the next page
  @Test
  public void imageSearchNextPageBringsOnlyNewPictures() throws Exception {
    TestAccounts.signUp("Birder");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    ForumBoardDto board = board("Heronboard");
    // Seventeen pictures are posted so that the search results run past the first page.
    for (int i = 0; i < 17; i++) {
      postWithPicture(board, "heron " + i);
    }
    CreateArticleActivity create = Robolectric.buildActivity(CreateArticleActivity.class,
        new CreateArticleActivity.CreateIntent(RuntimeEnvironment.application, board)).setup().get();
    GridView grid = searchImages(create, "heron");
    int firstPage = grid.getAdapter().getCount();
    // Scrolling to the last item of the first page is what asks the grid for the next page.
    grid.smoothScrollToPosition(firstPage - 1);
    Background.until(() -> {
      // Each poll moves the main looper on by 100 milliseconds so the smooth scroll and its scroll
      // callbacks actually run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return grid.getAdapter().getCount() > firstPage;
    });
    Set<String> urls = new HashSet<>();
    for (int i = 0; i < grid.getAdapter().getCount(); i++) {
      urls.add(((com.obtazo.nemo.gimagesearch.GimageSearch) grid.getAdapter().getItem(i)).getUrl());
    }
    // Whatever size the first page has, both pages together must hold exactly the 17 posted
    // pictures, with 17 distinct addresses, so the second page repeats none of the first.
    assertEquals(17, grid.getAdapter().getCount());
    assertEquals(17, urls.size());
  }

  // A YouTube video from the picker
  @Test
  public void youtubeButtonPostsAVideoArticle() throws Exception {
    TestAccounts.signUp("Vlogger");
    ForumBoardDto board = board("Videoboard");
    CreateArticleActivity create = Robolectric.buildActivity(CreateArticleActivity.class,
        new CreateArticleActivity.CreateIntent(RuntimeEnvironment.application, board)).setup().get();
    create.findViewById(R.id.youtubeBtn).performClick();
    // The YouTube button starts the picker for a result, and that recorded intent is later used to
    // hand the result back.
    Intent pick = shadowOf(create).getNextStartedActivity();
    YoutubePickerActivity picker = Robolectric.buildActivity(YoutubePickerActivity.class, pick).setup().get();
    picker.findViewById(R.id.musicButton).performClick();
    ListView videos = (ListView) picker.findViewById(R.id.youtubeListView);
    // The wait also needs item 0 to be non-null, since the list can count rows before their videos
    // have loaded.
    Background.until(() -> videos.getAdapter().getCount() > 0 && videos.getAdapter().getItem(0) != null);
    shadowOf(videos).performItemClick(0);
    Intent send = shadowOf(picker).getNextStartedActivity();
    YoutubeSendActivity sender = Robolectric.buildActivity(YoutubeSendActivity.class, send).setup().get();
    sender.findViewById(R.id.sendBtn).performClick();
    // Robolectric does not deliver results between built activities, so the sender's result goes
    // to the picker and then the picker's result goes to the create screen, in that order.
    shadowOf(picker).receiveResult(send, Activity.RESULT_OK, shadowOf(sender).getResultIntent());
    shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    ((EditText) create.findViewById(R.id.articleTitleEditText)).setText("listen to this");
    create.findViewById(R.id.createArticleBtn).performClick();
    Background.until(create::isFinishing);
    String data = articles(board).get(0).getData();
    // The stored data must name the YouTube article type and hold the chosen video's id; the data
    // is the failure message so a mismatch shows what was stored.
    assertTrue(data, data.contains("YoutubeArticle") && data.contains(((YoutubeVideo) videos.getAdapter().getItem(0)).getId()));
  }

  @Test
  public void sharedLinkBecomesAnArticle() throws Exception {
    TestAccounts.signUp("Sharer");
    ForumBoardDto board = board("Shareboard");
    // The shared text holds a link and the subject holds a title, the way another app's share
    // action sends them.
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "see http://127.0.0.1:9/page").putExtra(Intent.EXTRA_SUBJECT, "A good page");
    // The share intent is pointed at the first activity the manifest registers for plain-text
    // sends, which must be the create screen built below.
    Intent resolved = new Intent(share).setComponent(new ComponentName(RuntimeEnvironment.application,
        RuntimeEnvironment.application.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name));
    CreateArticleActivity create = Robolectric.buildActivity(CreateArticleActivity.class, resolved).setup().get();
    EditText title = (EditText) create.findViewById(R.id.articleTitleEditText);
    // the link is shortened by the bit.ly stand-in
    Background.until(() -> title.getText().toString().matches("A good page\nhttp://[^/]+/s/\\w+"));
    // A shared link carries no board, so the picker dialog opens and the test picks the board by
    // title.
    pickBoard(create, "Shareboard");
    create.findViewById(R.id.createArticleBtn).performClick();
    Background.until(() -> create.isFinishing());
    assertTrue(articles(board).get(0).getData().contains("A good page"));
  }
}
