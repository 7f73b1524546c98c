/*
 * Exercises the forum's board screens: creating a board, editing one from its own menu, applying
 * for a new board through a voting, promoting that voting and voting on it, and following
 * suggested or recommended boards. Helpers are shared with the other forum tests. board, await,
 * row and openArticle come from ForumReadingTest, and pickBoard comes from ForumPostingTest.
 * applyForBoard is the common route to a voting. Several tests sign up a second account midway, so
 * later steps act as a different user from the one who made the board.
 */
package com.obtazo.nemo.forum;

import static com.obtazo.nemo.forum.ForumReadingTest.await;
import static com.obtazo.nemo.forum.ForumReadingTest.board;
import static com.obtazo.nemo.forum.ForumReadingTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.forum.voting.AboutBoardVotingActivity;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumBoardsTest {

  @Test
  public void createBoardScreenCreatesAndFollowsTheBoard() throws Exception {
    TestAccounts.signUp("Founder");
    CreateBoardActivity activity = Robolectric.buildActivity(CreateBoardActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.boardTitleEditText)).setText("Gardening");
    ((EditText) activity.findViewById(R.id.boardDescriptionEditText)).setText("plants and soil");
    ((Spinner) activity.findViewById(R.id.boardCategorySpinner)).setSelection(1);
    // Index 1 selects the second spinner entry rather than the first.
    activity.findViewById(R.id.confirmCreateBoardBtn).performClick();
    Background.until(activity::isFinishing);
    // The created board comes back to the caller as a serializable extra in the result intent.
    // Creating it should also add it to the favourites.
    ForumBoardDto board = (ForumBoardDto) shadowOf(activity).getResultIntent().getSerializableExtra("forumBoardDto");
    assertEquals("Gardening", board.getTitle());
    assertTrue(NemoManagers.forumManager.isFavoriteBoard(board));
  }

  @Test
  public void ownerEditsTheBoardFromItsMenu() throws Exception {
    TestAccounts.signUp("Owner");
    ForumBoardDto board = board("Oldname");
    ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class,
        new ArticleListActivity.CreateIntent(RuntimeEnvironment.application, board, IAnalyticsService.ForumBoardFrom.favorite)).setup().get();
    // The list is opened as if reached from the favourites. The main looper is idled so that work
    // posted during setup has run before the menu is used.
    Background.idleMainLooper();
    shadowOf(list).clickMenuItem(R.id.editBoardItem);
    EditBoardActivity edit = Robolectric.buildActivity(EditBoardActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    ((EditText) edit.findViewById(R.id.boardTitleEditText)).setText("Newname");
    edit.findViewById(R.id.confirmCreateBoardBtn).performClick();
    Background.until(edit::isFinishing);
    // The title is read back through forumDaemon in a background call, not from the screen, so the
    // check covers what was stored.
    ForumBoardDto edited = Background.call(() -> NemoManagers.forumDaemon.findForumBoardById(board.getId()));
    assertEquals("Newname", edited.getTitle());
    shadowOf(list).clickMenuItem(R.id.showBoardDetailItem);
    BoardDetailActivity detail = Robolectric.buildActivity(BoardDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    // The detail screen still shows the text about Oldname, because only the title field was
    // retyped.
    assertTrue(shows(detail.getWindow().getDecorView(), "about Oldname"));
  }

  /**
   * Fills the board application form and supplies an icon by answering the crop request. It then
   * submits from the menu and returns the voting that the activity sends back as its result.
   */
  static BoardVotingDto applyForBoard(String title) throws Exception {
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    CreateBoardVotingActivity activity = Robolectric.buildActivity(CreateBoardVotingActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.boardTitleEditText)).setText(title);
    ((EditText) activity.findViewById(R.id.boardDescriptionEditText)).setText("please vote");
    ((Spinner) activity.findViewById(R.id.boardCategorySpinner)).setSelection(1);
    activity.findViewById(R.id.selectBoardIconView).performClick();
    Intent crop = shadowOf(activity).getNextStartedActivity();
    // the cropper writes the icon where it was asked to
    File icon = new File(crop.getStringExtra("output"));
    // Parent directories may not exist yet, so they are created first. Otherwise opening the
    // FileOutputStream would throw.
    icon.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(icon);
    // A blank 32 by 32 ARGB bitmap compressed to JPEG at quality 90 gives the icon file real image
    // content.
    Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
    // The result is delivered with no data intent, so the activity has to take the icon from the
    // path it asked for.
    shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
    shadowOf(activity).clickMenuItem(R.id.createBoardVoting);
    Background.until(activity::isFinishing);
    return (BoardVotingDto) shadowOf(activity).getResultIntent().getSerializableExtra("BoardVotingDto");
  }

  @Test
  public void applyingForABoardStartsAVotingThatCanBeClosed() throws Exception {
    TestAccounts.signUp("Applicant");
    BoardVotingDto voting = applyForBoard("Chess club");
    assertEquals("Chess club", voting.getTitle());
    ActivityController<AboutBoardVotingActivity> aboutScreen = Robolectric.buildActivity(AboutBoardVotingActivity.class,
        new AboutBoardVotingActivity.CreateIntent(RuntimeEnvironment.application)).setup();
    AboutBoardVotingActivity about = aboutScreen.get();
    // The close button is found in the row whose text names the voting, and its confirmation
    // dialog is then accepted.
    ForumReadingTest.row((ViewGroup) about.findViewById(R.id.votingRecyclerView), "Chess club").findViewById(R.id.closeButton).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The voting counts as closed once its state is anything other than PROGRESS.
    Background.until(() -> !"PROGRESS".equals(await(NemoManagers.forumDaemon.findVoting(voting.getBoardVotingId())).getState()));
    aboutScreen.pause().stop().destroy();
  }

  @Test
  public void promotedVotingGetsVotesFromReaders() throws Exception {
    TestAccounts.signUp("Promoter");
    ForumBoardDto board = board("Votehall");
    BoardVotingDto voting = applyForBoard("Go club");
    ActivityController<AboutBoardVotingActivity> aboutScreen = Robolectric.buildActivity(AboutBoardVotingActivity.class,
        new AboutBoardVotingActivity.CreateIntent(RuntimeEnvironment.application)).setup();
    AboutBoardVotingActivity about = aboutScreen.get();
    // Promoting opens the article editor, and the article is posted into the board made above.
    ForumReadingTest.row((ViewGroup) about.findViewById(R.id.votingRecyclerView), "Go club").findViewById(R.id.promoteButton).performClick();
    CreateArticleActivity create = Robolectric.buildActivity(CreateArticleActivity.class,
        shadowOf(about).getNextStartedActivity()).setup().get();
    ForumPostingTest.pickBoard(create, "Votehall");
    ((EditText) create.findViewById(R.id.articleTitleEditText)).setText("Vote for Go club");
    create.findViewById(R.id.createArticleBtn).performClick();
    Background.until(create::isFinishing);
    aboutScreen.pause().stop().destroy();
    // listArticles is called with null and 1, and its first article must carry the voting id in
    // its data.
    ForumArticleDto article = await(NemoManagers.forumService.listArticles(board.getId(), null, 1)).get(0);
    assertTrue(article.getData().contains(voting.getBoardVotingId()));

    // A new sign-up switches the app to another account, so the agree vote comes from a reader
    // other than the promoter. A count of exactly 1 shows that this vote alone was counted.
    TestAccounts.signUp("Voter");
    ArticleReplyListActivity reader = ForumReadingTest.openArticle(board, article);
    Background.until(() -> reader.findViewById(R.id.voteAgreeButton) != null);
    reader.findViewById(R.id.voteAgreeButton).performClick();
    Background.until(() -> await(NemoManagers.forumDaemon.getBoardVotingCount(voting.getBoardVotingId())).getAgreeCount() == 1);
  }

  @Test
  public void suggestedBoardsCanBeFollowedAfterSignUp() throws Exception {
    TestAccounts.signUp("Pioneer");
    ForumBoardDto board = board("Popular place");
    TestAccounts.signUp("Newcomer");
    // The newly signed-up account becomes the current user. Ticking the board's row and confirming
    // should lead to home and make the board a favourite.
    SuggestBoardListActivity activity = Robolectric.buildActivity(SuggestBoardListActivity.class).setup().get();
    RecyclerView boards = (RecyclerView) activity.findViewById(R.id.boardList);
    ForumReadingTest.row(boards, "Popular place").performClick();
    activity.findViewById(R.id.checkBtn).performClick();
    assertEquals(com.obtazo.nemo.HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    Background.until(() -> NemoManagers.forumManager.isFavoriteBoard(board));
  }

  // The outcome of following the ticked boards is shown
  @Test
  public void recommendedBoardsDialogFollowsTheTickedBoards() throws Exception {
    TestAccounts.signUp("Pioneer");
    ForumBoardDto board = board("Quiet corner");
    TestAccounts.signUp("Wanderer");
    // This board is removed from the current account's favourites first, so the recommendation
    // dialog starts without it.
    Background.call(() -> {
      NemoManagers.forumDaemon.unfavoriteBoard(board);
      return null;
    });
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        new HomeActivity.CreateIntent(RuntimeEnvironment.application, "test", HomeActivity.HomeTab.FORUM)).setup().get();
    home.findViewById(R.id.favoriteBoardBtn).performClick();
    FavoriteBoardActivity favorites = Robolectric.buildActivity(FavoriteBoardActivity.class,
        shadowOf(home).getNextStartedActivity()).setup().get();
    // The tutorial button opens a dialog fragment tagged dialog. The main looper is idled so the
    // fragment transaction is committed before findFragmentByTag runs.
    Background.until(() -> favorites.findViewById(R.id.tutorialButton).isShown());
    favorites.findViewById(R.id.tutorialButton).performClick();
    Background.idleMainLooper();
    View dialog = ((DialogFragment) favorites.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    RecyclerView boards = (RecyclerView) dialog.findViewById(R.id.boardList);
    Background.until(() -> boards.getChildCount() > 0);
    // The first row is ticked and confirmed. Success is judged by the toast text and by exactly
    // one favourite board afterwards.
    boards.getChildAt(0).performClick();
    dialog.findViewById(R.id.checkBtn).performClick();
    Background.until(() -> favorites.getString(R.string.favorite_board_successfully).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(1, NemoManagers.forumDaemon.listFavoriteBoards().size());
  }
}
