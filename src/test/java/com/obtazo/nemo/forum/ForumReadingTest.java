/*
 * Robolectric tests for reading and managing forum content: the hot list and its campaign card,
 * favorite boards, replies, likes, text and picture replies, deleting, reporting, retitling, the
 * options each user sees, share links and the picture viewer. The class also holds the helpers the
 * other forum tests import: await blocks on an IFuture, board and article create seed data, shows
 * and row search view trees for text, and openArticle builds the article screen. A typical test
 * signs up an account, seeds data through the forum daemon, builds the screen, drives its views,
 * then checks the result on screen or by reading it back through forumService. A later signUp
 * switches to another account, which is how the tests check what a second user sees.
 */
package com.obtazo.nemo.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumReadingTest {

  /**
   * Success and error both land in one AtomicReference and the caller polls it; a future that
   * succeeds with null leaves it null, so the wait keeps polling as if nothing arrived, and a
   * successful result that is itself an Exception is thrown instead of returned.
   */
  static <T> T await(IFuture<T> future) throws Exception {
    AtomicReference<Object> result = new AtomicReference<>();
    // Only Exception errors are captured; the unchecked cast at the end trusts the caller's type
    // parameter.
    future.consume(result::set).consumeError(Exception.class, result::set);
    Background.until(() -> result.get() != null);
    if (result.get() instanceof Exception) {
      throw (Exception) result.get();
    }
    return (T) result.get();
  }

  static ForumBoardDto board(String title) throws Exception {
    // Boards made here always go in the OTHERS category with an "about" description and null as
    // the last argument.
    return await(NemoManagers.forumDaemon.createForumBoard(title, "about " + title, BoardCategory.OTHERS, null));
  }

  static ForumArticleDto article(ForumBoardDto board, String title) throws Exception {
    // The title goes in the third argument with fixed text and no pictures, and the created
    // article is taken from the second part of the daemon's result.
    return await(NemoManagers.forumDaemon.createNormalArticle(board.getId(), board.getTitle(), title, "text",
        java.util.Collections.emptyList(), "test")).second;
  }

  /**
   * Searches the tree depth first for a text view whose text contains the string, so a partial
   * string also matches; a null view returns false, which row depends on.
   */
  static boolean shows(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  /** The row of a list that shows the text. */
  static View row(ViewGroup list, String text) throws Exception {
    Background.until(() -> shows(list, text));
    // The loop has no bound of its own; it ends because the wait above found the text under one of
    // the attached children.
    for (int i = 0; ; i++) {
      if (shows(list.getChildAt(i), text)) {
        return list.getChildAt(i);
      }
    }
  }

  static ArticleReplyListActivity openArticle(ForumBoardDto board, ForumArticleDto article) throws Exception {
    ArticleReplyListActivity activity = Robolectric.buildActivity(ArticleReplyListActivity.class,
        new ArticleReplyListActivity.CreateIntent(RuntimeEnvironment.application, board.getId(), article.getId(),
            IAnalyticsService.ForumArticleFrom.hot)).setup().get();
    // The article screen may attach its reply list after setup, so callers can use the list only
    // after this wait.
    Background.until(() -> activity.findViewById(R.id.articleReplyListView) != null);
    return activity;
  }

  @Test
  public void forumTabShowsHotArticles() throws Exception {
    TestAccounts.signUp("Hot");
    ForumBoardDto board = board("Hotboard");
    article(board, "Very hot");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        new HomeActivity.CreateIntent(org.robolectric.RuntimeEnvironment.application, "test", HomeActivity.HomeTab.FORUM)).setup().get();
    RecyclerView list = (RecyclerView) home.findViewById(R.id.hotArticleListView);
    Background.until(() -> list.getChildCount() > 0);
    // Clicking the first hot row must start the article screen rather than show the article in
    // place.
    list.getChildAt(0).performClick();
    assertEquals(ArticleReplyListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  // The stand-in's published campaign shows as a card after the first two hot articles and opens its page.
  @Test
  public void hotListShowsTheCampaignCard() throws Exception {
    TestAccounts.signUp("Promo");
    ForumBoardDto board = board("Promoboard");
    // Two articles are posted so the card has two hot articles before it, at adapter position 2.
    article(board, "Warm");
    article(board, "Warmer");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        new HomeActivity.CreateIntent(RuntimeEnvironment.application, "test", HomeActivity.HomeTab.FORUM)).setup().get();
    RecyclerView list = (RecyclerView) home.findViewById(R.id.hotArticleListView);
    Background.until(() -> list.getAdapter().getItemCount() > 2);
    // Scrolling to position 2 attaches the card's row, since row looks only at attached children.
    list.scrollToPosition(2);
    row(list, "Spring photo week").performClick();
    Intent page = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    // The card opens its page as a plain view intent with the campaign's address as its data.
    assertEquals("https://example.com/campaign/spring-photos", page.getDataString());
  }

  @Test
  public void boardListsArticlesAndFollows() throws Exception {
    TestAccounts.signUp("Reader");
    ForumBoardDto board = board("Readboard");
    article(board, "First post");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        new HomeActivity.CreateIntent(RuntimeEnvironment.application, "test", HomeActivity.HomeTab.FORUM)).setup().get();
    // The favorites screen lists the new board without any follow step, and the later assertion
    // confirms creating a board made it a favorite.
    home.findViewById(R.id.favoriteBoardBtn).performClick();
    FavoriteBoardActivity favorites = Robolectric.buildActivity(FavoriteBoardActivity.class,
        shadowOf(home).getNextStartedActivity()).setup().get();
    row((ViewGroup) favorites.findViewById(R.id.boardListView), "Readboard").performClick();
    ArticleListActivity activity = Robolectric.buildActivity(ArticleListActivity.class,
        shadowOf(favorites).getNextStartedActivity()).setup().get();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.articleListView);
    Background.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    assertTrue(NemoManagers.forumManager.isFavoriteBoard(board));
    // The menu item toggles the favorite off, and the wait reads the manager's state until it
    // changes.
    shadowOf(activity).clickMenuItem(R.id.favoriteBoardItem);
    Background.until(() -> !NemoManagers.forumManager.isFavoriteBoard(board));
  }

  @Test
  public void articleShowsItsReplies() throws Exception {
    TestAccounts.signUp("Writer");
    ForumBoardDto board = board("Replyboard");
    ForumArticleDto article = article(board, "Talk here");
    // The reply is created through the daemon before the screen opens, so it must come from the
    // first load.
    await(NemoManagers.forumDaemon.createTextArticleReply(board, article.getId(), "first reply", java.util.Collections.emptyList()));
    ArticleReplyListActivity activity = openArticle(board, article);
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.articleReplyListView);
    // At least four adapter items are needed so the reply's row exists before scrolling to the
    // last position.
    Background.until(() -> shows(list, "Talk here") && list.getAdapter().getItemCount() >= 4);
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    Background.until(() -> shows(list, "first reply"));
  }

  @Test
  public void likeButtonLikesTheArticle() throws Exception {
    TestAccounts.signUp("Liker");
    ForumBoardDto board = board("Likeboard");
    ForumArticleDto article = article(board, "Like me");
    ArticleReplyListActivity activity = openArticle(board, article);
    Background.until(() -> activity.findViewById(R.id.likeArticleBtn) != null);
    activity.findViewById(R.id.likeArticleBtn).performClick();
    // Each poll reads the article from the server again until its like count reaches 1.
    Background.until(() -> await(NemoManagers.forumService.findArticleAsync(board.getId(), article.getId())).getLikeCount() == 1);
  }

  @Test
  public void replyBarSendsATextReply() throws Exception {
    TestAccounts.signUp("Replier");
    ForumBoardDto board = board("Talkboard");
    ForumArticleDto article = article(board, "Say something");
    ArticleReplyListActivity activity = openArticle(board, article);
    Background.until(() -> activity.findViewById(R.id.messageInputEditText) != null);
    ((EditText) activity.findViewById(R.id.messageInputEditText)).setText("hello there");
    activity.findViewById(R.id.sendMessageBtn).performClick();
    Background.until(() -> shows(activity.findViewById(R.id.articleReplyListView), "hello there"));
    // The reply must show on screen and also be the first reply the server returns.
    assertTrue(await(NemoManagers.forumService.listArticleReplies(board.getId(), article.getId(), null, 10)).get(0).getData().contains("hello there"));
  }

  // A picture from the gallery
  @Test
  public void galleryPictureBecomesAReply() throws Exception {
    TestAccounts.signUp("Snapper");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    ForumBoardDto board = board("Picboard");
    ForumArticleDto article = article(board, "Show me");
    ArticleReplyListActivity activity = openArticle(board, article);
    Background.until(() -> activity.findViewById(R.id.galleryButton) != null);
    activity.findViewById(R.id.galleryButton).performClick();
    // The gallery button starts a picker for a result; the test answers it with the file Uri of a
    // written picture.
    Intent gallery = shadowOf(activity).getNextStartedActivity();
    shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(ForumPostingTest.picture()));
    // Receiving the picture makes the screen start a preview activity, which the test builds and
    // then answers.
    Intent preview = shadowOf(activity).getNextStartedActivity();
    ForumImagePreviewActivity previewer = Robolectric.buildActivity(ForumImagePreviewActivity.class, preview).setup().get();
    View send = previewer.findViewById(R.id.sendMessageBtn);
    // The send button turns enabled only once the preview is ready, so clicking earlier could do
    // nothing.
    Background.until(send::isEnabled);
    send.performClick();
    Background.until(previewer::isFinishing);
    // The preview's result has to be delivered back by hand before the reply is read from the
    // server.
    shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, shadowOf(previewer).getResultIntent());
    assertTrue(await(NemoManagers.forumService.listArticleReplies(board.getId(), article.getId(), null, 10)).get(0)
        .getData().contains("PictureReply"));
  }

  @Test
  public void authorDeletesAndOthersReport() throws Exception {
    TestAccounts.signUp("Author");
    ForumBoardDto board = board("Manageboard");
    ForumArticleDto mine = article(board, "Oops");
    ArticleReplyListActivity screen = openArticle(board, mine);
    Background.until(() -> shows(screen.findViewById(R.id.articleReplyListView), "Oops"));
    shadowOf(screen).clickMenuItem(R.id.deleteArticleItem);
    // Deleting asks for confirmation, and only the positive button sends the delete.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Background.until(screen::isFinishing);
    assertTrue(await(NemoManagers.forumService.findArticleAsync(board.getId(), mine.getId())).isDeleted());

    ForumArticleDto rude = article(board, "Rude words");
    // The rude article is posted by the author, and the sign-up then makes a different account the
    // one that reports it.
    TestAccounts.signUp("Reporter");
    ArticleReplyListActivity other = openArticle(board, rude);
    Background.until(() -> shows(other.findViewById(R.id.articleReplyListView), "Rude words"));
    shadowOf(other).clickMenuItem(R.id.reportAbuseItem);
    // Picking item 0 chooses the first reason in the report dialog's list.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Background.until(other::isFinishing);
    assertEquals(RuntimeEnvironment.application.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
  }

  /** The options menu as the action bar holds it: the menu of the screen's toolbar that has the item. */
  static android.view.Menu actionBarMenu(View view, int itemId) {
    // Finds the toolbar whose menu holds the item and returns that menu, searching the tree depth
    // first; it returns null when no toolbar has it.
    if (view instanceof android.support.v7.widget.Toolbar
        && ((android.support.v7.widget.Toolbar) view).getMenu().findItem(itemId) != null) {
      return ((android.support.v7.widget.Toolbar) view).getMenu();
    }
    // The loop's instanceof check makes views that are not groups end the search of that branch
    // without a cast.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      android.view.Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i), itemId);
      if (menu != null) {
        return menu;
      }
    }
    return null;
  }

  /** Which of the article's own items its options menu shows: delete, pin, edit, report. */
  static String articleItemsShown(ArticleReplyListActivity screen) {
    // All four items must be in the menu that holds the delete item, since findItem returns null
    // for an absent one and the call would then throw; the names of the visible ones are joined by
    // spaces, so a screen showing only report gives "reportAbuseItem".
    android.view.Menu menu = actionBarMenu(screen.getWindow().getDecorView(), R.id.deleteArticleItem);
    String shown = "";
    for (int itemId : new int[] {R.id.deleteArticleItem, R.id.updateTopArticleItem, R.id.updateArticleItem, R.id.reportAbuseItem}) {
      shown += menu.findItem(itemId).isVisible() ? screen.getResources().getResourceEntryName(itemId) + " " : "";
    }
    return shown.trim();
  }

  // The board's creator, here the author, may delete, pin and retitle; a new title reaches the server.
  // Anyone else may only report.
  @Test
  public void authorRetitlesAndOthersSeeOnlyReport() throws Exception {
    TestAccounts.signUp("Editor");
    ForumBoardDto board = board("Editboard");
    ForumArticleDto article = article(board, "Typo titel");
    ArticleReplyListActivity screen = openArticle(board, article);
    Background.until(() -> shows(screen.findViewById(R.id.articleReplyListView), "Typo titel"));
    // The author, who also created the board, sees delete, pin and edit but not report.
    assertEquals("deleteArticleItem updateTopArticleItem updateArticleItem", articleItemsShown(screen));
    shadowOf(screen).clickMenuItem(R.id.updateArticleItem);
    android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.articleTitleEditText)).setText("Typo fixed");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Saving the new title finishes the screen, and the title is then read back from the server.
    Background.until(screen::isFinishing);
    assertTrue(await(NemoManagers.forumService.findArticleAsync(board.getId(), article.getId())).getData().contains("Typo fixed"));

    TestAccounts.signUp("Visitor");
    ArticleReplyListActivity other = openArticle(board, article);
    // The second account waits for the new title, so the screen loaded the updated article.
    Background.until(() -> shows(other.findViewById(R.id.articleReplyListView), "Typo fixed"));
    assertEquals("reportAbuseItem", articleItemsShown(other));
  }

  @Test
  public void sharedArticleLinkLeadsBackToTheArticle() throws Exception {
    TestAccounts.signUp("Linker");
    ForumBoardDto board = board("Linkboard");
    ForumArticleDto article = article(board, "Worth sharing");
    ArticleReplyListActivity screen = openArticle(board, article);
    Background.until(() -> shows(screen.findViewById(R.id.articleReplyListView), "Worth sharing"));
    // the share menu's provider keeps its intent in the chooser model of its history file
    java.lang.reflect.Method get = Class.forName("android.support.v7.widget.ActivityChooserModel")
        .getDeclaredMethod("get", android.content.Context.class, String.class);
    get.setAccessible(true);
    // The model is looked up by the share provider's history file name, which must match the name
    // the screen uses.
    Object model = get.invoke(null, screen, "cubie_share_history.xml");
    java.lang.reflect.Method getIntent = model.getClass().getDeclaredMethod("getIntent");
    getIntent.setAccessible(true);
    String text = ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT);
    // With no newline in the text, the whole text is replaced by its https link, the last one if
    // there are several.
    String link = text.replaceAll(".*(https://\\S+).*", "$1");
    Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
    // The manifest must route the shared link to ForumUrlRoutingActivity, which the next line
    // asserts before building it.
    String router = RuntimeEnvironment.application.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name;
    assertEquals(ForumUrlRoutingActivity.class.getName(), router);
    ForumUrlRoutingActivity routing = Robolectric.buildActivity(ForumUrlRoutingActivity.class,
        view.setClassName(RuntimeEnvironment.application, router)).setup().get();
    // The article screen is built from the intent the routing activity started, and it must load
    // the same article.
    ArticleReplyListActivity opened = Robolectric.buildActivity(ArticleReplyListActivity.class,
        shadowOf(routing).getNextStartedActivity()).setup().get();
    Background.until(() -> shows(opened.findViewById(R.id.articleReplyListView), "Worth sharing"));
  }

  // Tapping the article's picture opens the picture viewer on it.
  @Test
  public void articlePictureOpensTheViewer() throws Exception {
    TestAccounts.signUp("Painter");
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    ForumBoardDto board = board("Paintboard");
    // The article is posted with one picture so the screen shows a picture view and the viewer
    // gets one page.
    ForumArticleDto article = await(NemoManagers.forumDaemon.createNormalArticle(board.getId(), board.getTitle(),
        "Still life", null, java.util.Collections.singletonList(ForumPostingTest.picture()), "test")).second;
    ArticleReplyListActivity screen = openArticle(board, article);
    Background.until(() -> screen.findViewById(R.id.articlePictureImageView) != null);
    screen.findViewById(R.id.articlePictureImageView).performClick();
    Intent viewer = shadowOf(screen).getNextStartedActivity();
    assertEquals(ForumImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
    ForumImageViewerActivity pictures = Robolectric.buildActivity(ForumImageViewerActivity.class, viewer).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) pictures.findViewById(R.id.photoViewPager);
    // The pager must hold exactly one page, matching the article's single picture, and that page
    // must be a touch network image view.
    Background.until(() -> pager.getChildCount() == 1);
    assertTrue(pager.getChildAt(0) instanceof com.obtazo.volley.toolbox.TouchNetworkImageView);
  }
}
