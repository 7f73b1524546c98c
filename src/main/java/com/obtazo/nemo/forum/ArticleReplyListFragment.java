/*
 * Shows one forum article above a paged list of its replies. The user can reply with text,
 * stickers or photos, and can like, vote, share, report, delete or edit the article. onCreateView
 * reads the article and board from the arguments, builds the list adapter and the reply input, and
 * starts loading. Load-more callbacks call tryListReply, which appends pages of up to 30 replies,
 * each page starting after the adapter's last reply id. Most server calls return futures that are
 * registered with addToSession and then consumed; reporting and deleting the article run as
 * RpcAsyncTask instead. Many actions end by finishing the hosting activity, and some relaunch it
 * first so the screen shows fresh data.
 */
package com.obtazo.nemo.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.appevents.AppEventsLogger;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.chat.WidgetManager;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;
import com.obtazo.nemo.forum.model.article.Mention;
import com.obtazo.nemo.forum.model.article.StickerReply;
import com.obtazo.nemo.forum.model.article.TopState;
import com.obtazo.nemo.forum.model.article.YoutubeArticle;
import com.obtazo.nemo.forum.view.ForumReplyInputWidget;
import com.obtazo.nemo.forum.view.reply.ArticleAndReplyListAdapter;
import com.obtazo.nemo.forum.view.reply.GotoTimelineTutorialView;
import com.obtazo.nemo.forum.widget.LikeAnimationImageView;
import com.obtazo.nemo.gallery.GalleryActivity;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.ForumArticleNotFoundException;
import com.obtazo.nemo.model.forum.ForumAbuseReason;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.sticker.StickerShopActivity;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.ExternalIntents;
import com.obtazo.nemo.util.MoreFutures;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.util.YoutubeUtil;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The article and boardDto fields are package-private and are set in onCreateView. Nearly every
 * handler below dereferences them, so all of those handlers assume the view has already been
 * created.
 */
public class ArticleReplyListFragment extends BaseFragment {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The first is for
	 * picking a photo; the second is for the preview step that posts it as a reply.
	 */
	private static final int SELECT_PHOTO = 0;
	private static final int PREVIEW_IMAGE = 1;
	/**
	 * Bundle keys that newInstance writes and onCreateView reads back.
	 */
	public static final String ARTICLE = "ARTICLE";
	public static final String BOARD = "BOARD";
	public static final String IS_FROM_BOARD = "IS_FROM_BOARD";
	Article article;
	ForumBoardDto boardDto;
	private ArticleAndReplyListAdapter listAdapter;
	private WidgetManager widgetManager;
	private ForumReplyInputWidget replyInputWidget;
	private LikeAnimationImageView likeAnimationImageView;
	private LoadMoreRecyclerView replyListView;
	private boolean isFromBoard;
	private AppEventsLogger appEventsLogger;
	private boolean needShowInviteTutorial = true;

	/**
	 * Serializes the article and board into the arguments bundle so the fragment can read them
	 * again when it is recreated. Passing isFromBoard as false turns on the board banner in the
	 * list, since initReplyListView receives its negation.
	 */
	public static Fragment newInstance(Article article, ForumBoardDto boardDto, boolean isFromBoard) {
		ArticleReplyListFragment articleReplyFragment = new ArticleReplyListFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARTICLE, article);
		args.putSerializable(BOARD, boardDto);
		args.putBoolean(IS_FROM_BOARD, isFromBoard);
		articleReplyFragment.setArguments(args);
		return articleReplyFragment;
	}

	/**
	 * The clicked row index is mapped through ForumAbuseReason.values()[which], so the adapter
	 * rows must follow the enum's declaration order. On success the reply is marked as reported in
	 * the adapter; the list is not reloaded.
	 */
	private void showReportArticleReplyDialog(final ArticleReply reply) {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.forum_report_abuse_reason_title)
				.setAdapter(new ForumAbuseReasonAdapter(), (dialog, which) -> {
					ForumAbuseReason forumAbuseReason = ForumAbuseReason.values()[which];
					IFuture<?> future = NemoManagers.forumDaemon.reportAbuseArticleReply(
							article.getArticleInfo().getArticleId(), reply, forumAbuseReason);
					addToSession(future).consume(o -> {
						NemoUIs.showToast(getActivity(), R.string.report_success);
						listAdapter.markReported(reply);
					});
				}).show();
	}

	/**
	 * Returns whatever widgetManager.toggleAnyVisibleWidget reports. True consumes the back press;
	 * false leaves it to the activity.
	 */
	@Override
	public boolean backPressed() {
		return widgetManager.toggleAnyVisibleWidget();
	}

	/**
	 * The menu offers this action only to the article's author or the board creator (see
	 * onCreateOptionsMenu). A DomainException becomes a localized toast built from its i18n key.
	 * On success the board and article ids are broadcast before this screen closes.
	 */
	private void deleteArticleByAuthorOrBoardCreator() {
		new RpcAsyncTask<Void, Void, Void>(getActivity()) {
			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				NemoManagers.forumDaemon.deleteArticleByAuthorOrBoardCreator(boardDto, article);
				return null;
			}

			@Override
			protected void onPreExecute() {
				// show pop up loading dialog
				showDialog(4);
			}

			@Override
			protected void postExecute() {
				// close pop up loading dialog
				removeDialog(4);
			}

			@Override
			protected void postExecuteFail(DomainException e) {
				NemoUIs.showToastFromI18nKey(getActivity(), e.getI18nKey());
			}

			@Override
			protected void postExecuteSuccess(Void result) {
				NemoUIs.showToast(getActivity(), R.string.delete_forum_article_success);
				// reload article list
				NemoManagers.broadcastService.broadcastForumBoardReloadAfterDeleteArticle(boardDto.getId(), article
						.getArticleInfo().getArticleId());
				// close reply list
				getActivity().finish();
			}
		}.execute();
	}

	/**
	 * Identifies the reply by article id and reply id. On success the row stays in the list and
	 * the adapter marks it as deleted by its author.
	 */
	private void deleteArticleReplyByAuthor(ArticleReply reply) {
		IFuture<?> future = NemoManagers.forumDaemon.deleteArticleReplyByAuthor(article.getArticleInfo()
				.getArticleId(), reply.getArticleReplyInfo().getId());
		addToSession(future).consume(o -> {
			NemoUIs.showToast(getActivity(), R.string.finished);
			listAdapter.markAuthorDeleted(reply);
		});
	}

	/**
	 * Broadcast actions this fragment subscribes to through BaseFragment.
	 */
	@Override
	protected List<String> getIntentFilterActions() {
		return Arrays.asList("com.obtazo.nemo.friend.model.FRIEND_EVENT",
				"com.obtazo.nemo.util.urlimage.UrlFileTransferEvent.ACTION_NAME");
	}

	/**
	 * Handles the two-step photo reply. The picked image's Uri goes to ForumImagePreviewActivity
	 * together with the board, the article and the adapter's mentionable users. That activity
	 * returns the created reply under ARTICLE_REPLY, which is appended locally and scrolled into
	 * view. Results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_PHOTO) {
				Uri imageReference = data.getData();
				Intent previewIntent = new ForumImagePreviewActivity.CreateIntent(getActivity(), imageReference, boardDto,
						article, listAdapter.getMentionalbes());

				startActivityForResult(previewIntent, PREVIEW_IMAGE);
			} else if (requestCode == PREVIEW_IMAGE) {
				ArticleReply articleReply = (ArticleReply) data
						.getSerializableExtra("ARTICLE_REPLY");
				listAdapter.addLocalReply(articleReply);
				replyListView.smoothScrollToPosition(listAdapter.getItemCount());
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_article_reply_list, menu);
		// Menu items are revealed by role. The author or the board creator may delete; anyone else
		// may report. Only the board creator may pin, and only the author may edit the title. For
		// example, a board creator who also wrote the article sees delete, pin and edit, but not
		// report.
		boolean isBoardCreator = NemoManagers.pref.getUid().equals(boardDto.getCreatorUid());
		boolean isAuthor = NemoManagers.pref.getUid().equals(article.getArticleInfo().getCreatorUid());
		if (isBoardCreator || isAuthor) {
			menu.findItem(R.id.deleteArticleItem).setVisible(true);
		} else {
			menu.findItem(R.id.reportAbuseItem).setVisible(true);
		}

		if (isBoardCreator) {
			menu.findItem(R.id.updateTopArticleItem).setVisible(true);
		}

		if (isAuthor) {
			menu.findItem(R.id.updateArticleItem).setVisible(true);
		}

		// Share is always visible, and the share text is built once, when the menu is created. The
		// listener only logs the chosen target's package name, which is null when the intent has
		// no component.
		MenuItem shareItem = menu.findItem(R.id.shareItem);
		shareItem.setVisible(true);
		ShareActionProvider mShareActionProvider = new ShareActionProvider(getActivity());
		MenuItemCompat.setActionProvider(shareItem, mShareActionProvider);
		mShareActionProvider.setOnShareTargetSelectedListener((provider, intent) -> {
			String appName = null;
			if (intent != null && intent.getComponent() != null) {
				appName = intent.getComponent().getPackageName();
			}
			AnalyticsServices.getInstance().shareArticle(appName);
			return false;
		});
		mShareActionProvider.setShareHistoryFileName("cubie_share_history.xml");
		Intent myShareIntent = new Intent(Intent.ACTION_SEND);
		myShareIntent.setType("text/plain");
		myShareIntent.putExtra(Intent.EXTRA_TEXT, NemoManagers.forumDaemon.getShareTextForArticle(getActivity(),
				boardDto, article));
		mShareActionProvider.setShareIntent(myShareIntent);
	}

	/**
	 * Runs before any handler below. It loads article, boardDto and isFromBoard, and creates
	 * listAdapter and replyListView. The reply listener is wired only after both the list and the
	 * input widget exist, because it inserts a mention into replyInputWidget.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		article = (Article) getArguments().getSerializable(ARTICLE);
		boardDto = (ForumBoardDto) getArguments().getSerializable(BOARD);
		isFromBoard = getArguments().getBoolean(IS_FROM_BOARD);
		View view = inflater.inflate(R.layout.fragment_article_reply_list, container, false);

		likeAnimationImageView = (LikeAnimationImageView) view.findViewById(R.id.likeAnimationImageView);

		initReplyListView(view, !isFromBoard);
		initReplyInputWidget(view);

		listAdapter.setOnReplyListener(replyInputWidget::insertMention);

		replyListView.startLoading();

		// Counts each entry into an article in preferences. A video article tries to start
		// playback right away. A voting article loads its vote info into the adapter and wires the
		// agree and disagree buttons.
		NemoManagers.pref.increaseEnterArticleCount();
		if (article.getArticleBody() instanceof YoutubeArticle) {
			YoutubeUtil.tryPlayYoutubeVideo(getActivity(), ((YoutubeArticle) article.getArticleBody())
					.getYoutubeVideoId());
		} else if (article.getArticleBody() instanceof BoardVotingArticle) {
			final BoardVotingArticle boardVotingArticle = ((BoardVotingArticle) article.getArticleBody());
			final String boardVotingId = boardVotingArticle.getBoardVotingId();
			addToSession(NemoManagers.forumDaemon.loadBoardVotingAllInfo(boardVotingId)).consume(
					listAdapter::updateBoardVotingAllInfo);
			// Shows the loading dialog and closes it in whenComplete once the call ends. A true
			// result logs the vote, shows a toast and restarts the activity to reload the screen.
			// A false result is reported as a duplicate vote.
			View.OnClickListener onVoteAgree = v -> {
				showDialog(4);
				addToSession(NemoManagers.forumDaemon.voteAgree(boardVotingId)).consume(o -> {
					Boolean result = o;
					if (result) {
						AnalyticsServices.getInstance().boardApplyVote(true);
						NemoUIs.showToast(getActivity(), R.string.finished);
						restartActivity();
					} else {
						NemoUIs.showToast(getActivity(), R.string.voting_failed_due_to_duplicate);
					}
				}).whenComplete(() -> {
					removeDialog(4);
				});
			};
			// Same flow as onVoteAgree, using voteDisagree and logging false to analytics.
			View.OnClickListener onVoteDisagree = v -> {
				showDialog(4);
				addToSession(NemoManagers.forumDaemon.voteDisagree(boardVotingId)).consume(o -> {

					Boolean result = o;
					if (result) {
						AnalyticsServices.getInstance().boardApplyVote(false);
						NemoUIs.showToast(getActivity(), R.string.finished);
						restartActivity();
					} else {
						NemoUIs.showToast(getActivity(), R.string.voting_failed_due_to_duplicate);
					}
				}).whenComplete(() -> {
					removeDialog(4);
				});
			};
			listAdapter.setOnVoteListener(onVoteAgree, onVoteDisagree);
		}
		
		// The like button handler in initReplyListView uses this logger.
		appEventsLogger = AppEventsLogger.newLogger(getActivity());

		return view;
	}

	/**
	 * Builds the adapter with three handlers and binds it to the recycler view. showBoardBanner is
	 * true when the screen was not opened from the board. Tapping the banner opens that board's
	 * article list and finishes this screen.
	 */
	private void initReplyListView(View view, final boolean showBoardBanner) {
		// Reads the ArticleReply stored in the long-pressed row's tag. The options are built per
		// reply: sticker shop comes first, only for sticker replies; then delete for the user's
		// own reply or report for anyone else's; then cancel.
		View.OnLongClickListener onReplyLongClick = v -> {
			final ArticleReply reply = (ArticleReply) v.getTag();
			String stickerShop = v.getContext().getString(R.string.sticker_shop_title);
			String report = v.getContext().getString(R.string.report_forum_title);
			String cancel = v.getContext().getString(R.string.cancel);
			String delete = v.getContext().getString(R.string.delete);
			final List<String> options = new ArrayList<String>();
			if (reply.getArticleReplyBody() instanceof StickerReply)
				options.add(stickerShop);
			boolean isCreator = reply.getArticleReplyInfo().getCreatorUid()
					.equals(NemoManagers.pref.getUid());
			if (isCreator) {
				options.add(delete);
			} else {
				options.add(report);
			}
			options.add(cancel);
			new AlertDialog.Builder(getActivity()).setItems(options.toArray(new String[options.size()]),
					(dialog, which) -> {
						// The choice is resolved by comparing labels, not positions, because the
						// optional sticker entry shifts the indices. For example, another user's
						// sticker reply gives sticker shop, report, cancel, so index 1 maps to
						// report. For a text reply index 1 would be cancel instead.
						String whichOption = options.get(which);
						if (whichOption.equals(delete)) {
							deleteArticleReplyByAuthor(reply);
						} else if (whichOption.equals(report)) {
							showReportArticleReplyDialog(reply);
						} else if (whichOption.equals(cancel)) {
							dialog.dismiss();
						} else if (whichOption.equals(stickerShop)) {
							AnalyticsServices.getInstance().goToStickerShop(
									IAnalyticsService.EnterShopFrom.reply_sticker
							);
							startActivity(StickerShopActivity.createIntentForStickerCode(getActivity(),
									((StickerReply) reply.getArticleReplyBody()).getCode()));
						}

					}).show();
			return true;
		};
		// Passes the board id and title, the article id and the current like count. The request
		// gets no result handler, and the animation plays immediately without waiting for the
		// server.
		View.OnClickListener onLikeButtonClick = v -> {
			appEventsLogger.logEvent("like_article");
			
			IFuture<?> likeFuture = NemoManagers.forumDaemon.likeArticle(boardDto.getId(), 
					boardDto.getTitle(), article.getArticleInfo().getArticleId(), 
					article.getLikeCount(), IAnalyticsService.LikeArticleFrom.article_reply_list);
			addToSession(likeFuture).whenComplete(() -> {
			});
			likeAnimationImageView.playLikeAnimation();
		};
		View.OnClickListener onBoardBannerClick = v -> {
			getActivity().startActivity(new ArticleListActivity.CreateIntent(
					getActivity(), boardDto, IAnalyticsService.ForumBoardFrom.reply_list_board_banner));
			getActivity().finish();
		};
		listAdapter = new ArticleAndReplyListAdapter(onReplyLongClick, onLikeButtonClick,
				onBoardBannerClick, showBoardBanner, article, boardDto);
		replyListView = (LoadMoreRecyclerView) view.findViewById(R.id.articleReplyListView);

		replyListView.setAdapter(listAdapter);
		replyListView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		replyListView.setOnLoadMoreListener(() -> tryListReply());
	}

	/**
	 * Opens the same article in a new activity and finishes this one, which reloads the article
	 * and its replies from scratch.
	 */
	private void restartActivity() {
		startActivity(new ArticleReplyListActivity.CreateIntent(getActivity(), boardDto, article, 
				IAnalyticsService.ForumArticleFrom.restart));
		getActivity().finish();
	}

	/**
	 * Creates the widget manager that owns the reply input and the emoji panel. The panel gets
	 * three callbacks: open the sticker shop, insert an emoji into the text, or send a sticker as
	 * a reply right away.
	 */
	private void initReplyInputWidget(View view) {
		widgetManager = new WidgetManager(view, getImageLoader());
		replyInputWidget = widgetManager.initForumReplyInputWidget(
				(ForumReplyInputWidget) view.findViewById(R.id.forumReplyInputWidget),
				createSendButtonClickListener(), createGalleryButtonClickListener());

		List<EmojiUtil.EmojiCategory> categories = Arrays.asList(EmojiUtil.EmojiCategory.FAVORITE,
				EmojiUtil.EmojiCategory.EMOJI);
		categories = Arrays.asList(EmojiUtil.EmojiCategory.FAVORITE, EmojiUtil.EmojiCategory.EMOJI,
				EmojiUtil.EmojiCategory.STICKER);
		widgetManager.initEmojiWidget(v -> {
			AnalyticsServices.getInstance().goToStickerShop(IAnalyticsService.EnterShopFrom.emoji_widget);
			startActivity(new Intent(getActivity(), StickerShopActivity.class));
		}, (emojiCode, selectionContext) -> {
			replyInputWidget.inputEmoji(emojiCode);
		}, stickerCode -> {
			onSendSticker(stickerCode);
		}, categories);
	}

	/**
	 * Sticker replies go through sendReplyWithCreateFunction, so they get the same append, scroll
	 * and cleanup as text replies.
	 */
	final void onSendSticker(String stickerCode) {
		sendReplyWithCreateFunction(() -> NemoManagers.forumDaemon.createStickerArticleReply(boardDto,
				article.getArticleId(), stickerCode));
	}

	private View.OnClickListener createGalleryButtonClickListener() {
		return (View v) -> {
			openGallery();
		};
	}

	/**
	 * isValid blocks a send with a toast in two cases: the edit text has more than 30 lines, or
	 * isArticleReplyCreatable refuses (shown as replying too fast). For example, 31 lines is
	 * rejected and 30 passes. sendWithText opens the loading dialog that
	 * sendReplyWithCreateFunction later removes.
	 */
	private ForumReplyInputWidget.OnSendButtonClickedListener createSendButtonClickListener() {
		return new ForumReplyInputWidget.OnSendButtonClickedListener() {

			@Override
			public boolean isValid(String content, EditText editText) {
				if (editText.getLineCount() > 30) {
					NemoUIs.showToast(
							getActivity(),
							getActivity().getString(R.string.input_message_exceed_max_line_count,
									30));
					return false;
				} else if (!NemoManagers.forumDaemon.isArticleReplyCreatable()) {
					NemoUIs.showToast(getActivity(),
							getActivity().getString(R.string.create_forum_too_fast));
					return false;
				}
				return true;
			}

			@Override
			public void sendWithText(String content, List<Mention> mentions) {
				// show pop up loading dialog
				showDialog(4);
				sendReplyWithCreateFunction(() -> NemoManagers.forumDaemon.createTextArticleReply(
						boardDto, article.getArticleInfo().getArticleId(), content, mentions));
			}
		};
	}

	/**
	 * Calls the supplier immediately to start the request. A non-null reply is appended, scrolled
	 * to as the last item, and the keyboard is hidden; a null reply changes nothing. Any Exception
	 * is shown as a toast. On completion the emoji panel is closed if visible and the loading
	 * dialog is removed.
	 */
	final void sendReplyWithCreateFunction(MoreFutures.Supplier<IFuture<ArticleReply>> createReplyFunction) {
		IFuture<ArticleReply> future = createReplyFunction.supply();
		addToSession(future).consume(reply -> {
			if (reply != null) {
				listAdapter.addLocalReply(reply);
				replyListView.smoothScrollToPosition(listAdapter.getItemCount() - 1);
				widgetManager.hideInputWidgetKeyboard();
			}
		}).consumeError(Exception.class, (Exception e) -> {
			NemoUIs.showToast(getActivity(), e);
		}).whenComplete(() -> {
			// close pop up loading dialog and emoji selector if it is visible
			widgetManager.closeIfVisible(ChattingWidget.Widget.EMOJI);
			removeDialog(4);
		});
	}

	/**
	 * A preference chooses between the system photo picker and the app's single-select gallery.
	 * Both report back under SELECT_PHOTO.
	 */
	private void openGallery() {
		if (NemoManagers.pref.isUseNativeGallery()) {
			ExternalIntents.intentPickPhoto(this, SELECT_PHOTO);
		} else {
			Intent intent = GalleryActivity.createSingleSelectIntent(getActivity());
			startActivityForResult(intent, SELECT_PHOTO);
		}
	}

	/**
	 * Items this switch handles return true; any other item is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = true;
		switch (item.getItemId()) {
		case R.id.reportAbuseItem:
			new AlertDialog.Builder(getActivity()).setTitle(R.string.forum_report_abuse_reason_title)
					.setAdapter(new ForumAbuseReasonAdapter(), (dialog, which) -> {
						reportAbuseArticle(which);
					}).show();
			break;
		case R.id.deleteArticleItem:
			new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_forum_article_confirm_title)
					.setMessage(R.string.delete_forum_article_confirm_message)
					.setPositiveButton(R.string.delete, (dialog, which) -> {
						deleteArticleByAuthorOrBoardCreator();
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		case R.id.updateTopArticleItem:
			// TopState.NONE means the article is not pinned, so the dialog offers to pin it. Any
			// other state offers to unpin. The result is passed to updateTopArticleByBoardCreator
			// as the top flag.
			final boolean isNormal = (article.getTopState() == TopState.NONE) ? true : false;
			int msg = isNormal ? R.string.stick_article_to_the_top : R.string.remove_article_from_top;
			int i = isNormal ? R.string.update : R.string.remove;
			new AlertDialog.Builder(getActivity()).setMessage(msg)
					.setPositiveButton(i, (dialog, which) -> updateTopArticleByBoardCreator(isNormal))
					.setNegativeButton(R.string.cancel, null).show();
			break;
		case R.id.updateArticleItem:
			openUpdateArticleDialog();
			break;
		default:
			handle = super.onOptionsItemSelected(item);
			break;
		}
		return handle;
	}

	/**
	 * The title can be edited only while isWithinUpdatableTime holds; otherwise an info dialog
	 * appears whose OK button does nothing. The edit box is prefilled with the current title, and
	 * the entered text is passed on exactly as typed.
	 */
	private void openUpdateArticleDialog() {
		if (!article.isWithinUpdatableTime()) {
			new AlertDialog.Builder(getActivity()).setMessage(R.string.edit_article_title_over_time)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
					}).show();
		} else {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_article, null);
			final EditText editText = (EditText) view.findViewById(R.id.articleTitleEditText);
			editText.setText(article.getTitle());

			new AlertDialog.Builder(getActivity()).setMessage(R.string.edit_article_title_description)
					.setView(view).setPositiveButton(R.string.update, (dialog, which) -> {
						String newTitle = editText.getText().toString();
						updateArticleTitle(newTitle);
					}).setNegativeButton(R.string.cancel, null).show();
		}

	}

	/**
	 * On success the screen is reopened with the article the server returned, so the new title is
	 * shown, and this activity finishes.
	 */
	private void updateArticleTitle(String newTitle) {
		IFuture<Article> future = NemoManagers.forumDaemon.updateArticleTitle(article, newTitle);
		addToSession(future).consume(newArticle -> {
			NemoUIs.showToast(getActivity(), R.string.edit_article_title_success);
			startActivity(new ArticleReplyListActivity.CreateIntent(getActivity(), boardDto, newArticle, 
					IAnalyticsService.ForumArticleFrom.article_list));
			getActivity().finish();
		});
	}

	/**
	 * Pins the article when top is true and unpins it otherwise. On success it finishes the
	 * activity.
	 */
	private void updateTopArticleByBoardCreator(boolean top) {
		IFuture<?> future = NemoManagers.forumDaemon.updateTopArticle(article, top);
		addToSession(future).consume(o -> {
			NemoUIs.showToast(getActivity(), "TODO top article updated");
			getActivity().finish();
		});
	}

	/**
	 * which is the clicked row of ForumAbuseReasonAdapter, mapped to the enum by position inside
	 * the background task. On success the board and article ids are broadcast, a toast confirms
	 * the report, and the screen closes.
	 */
	private void reportAbuseArticle(final int which) {
		new RpcAsyncTask<Void, Void, Void>(getActivity()) {
			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				ForumAbuseReason forumAbuseReason = ForumAbuseReason.values()[which];
				NemoManagers.forumDaemon.reportAbuseArticle(boardDto, article, forumAbuseReason);
				return null;
			}

			@Override
			protected void onPreExecute() {
				// show pop up loading dialog
				showDialog(4);
			}

			@Override
			protected void postExecute() {
				// close pop up loading dialog
				removeDialog(4);
			}

			@Override
			protected void postExecuteSuccess(Void result) {
				// reload article list
				NemoManagers.broadcastService.broadcastForumBoardReloadAfterReportAbuseArticle(
						boardDto.getId(), article.getArticleInfo().getArticleId());
				NemoUIs.showToast(getActivity(), R.string.report_success);
				// close reply list
				getActivity().finish();
			}
		}.execute();
	}

	/**
	 * Requests up to 30 replies after listAdapter.getLastReplyId(), so each page continues from
	 * the last reply already shown. The request runs inside throttleOnce under a fixed key, and
	 * the resulting future is returned to the load-more listener.
	 */
	final IFuture<?> tryListReply() {
		return throttleOnce("tryListReply", () -> {
			IFuture<List<ArticleReply>> listReplyFuture = NemoManagers.forumDaemon.
					listArticleRepliesByArticle(boardDto.getId(), article.getArticleInfo().getArticleId(), listAdapter.getLastReplyId(), 30);
			return addToSession(listReplyFuture.consume(replies -> {
				// The tutorial check runs after every successful page. An empty page adds nothing.
				// A non-empty page is appended, and its replies are also passed to the input
				// widget as mentionable pals.
				showTutorialIfCreatorIsStranger();
				boolean hasMore = !replies.isEmpty();
				if (hasMore) {
					listAdapter.addRemoteReplies(replies);
					replyInputWidget.addMentionablePals(replies);
				}
			}).consumeError(ForumArticleNotFoundException.class, e -> {
				if (!NemoManagers.pref.isShowDeletecArticle()) {
					NemoUIs.showToast(getActivity(), R.string.forum_article_not_found_exception);
					NemoManagers.broadcastService.broadcastForumBoardReloadArticleList(boardDto.getId());
					getActivity().finish();
				}
			}));
		});
	}

	/**
	 * Asks the account daemon whether the add-pal tutorial may be shown for the article's creator.
	 * Only a true answer leads to tryShowTutorial.
	 */
	private void showTutorialIfCreatorIsStranger() {
		addToSession(NemoManagers.accountDaemon.canShowAddPalTutorial(article.getCreatorUid()).consume(result -> {
			if (result) {
				needShowInviteTutorial = true;
				tryShowTutorial();
			}
		}));
	}

	/**
	 * Places the overlay using isFromBoard and the adapter's icon point. Tapping it records the
	 * tutorial as complete, hides the overlay and opens the creator's timeline with its own
	 * tutorial.
	 */
	private void tryShowTutorial() {
		if (needShowInviteTutorial) {
			final GotoTimelineTutorialView tutorialView = (GotoTimelineTutorialView) getActivity().findViewById(
					R.id.tutorialView);
			tutorialView.reset(isFromBoard, listAdapter.getIconPoint(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NemoManagers.pref.setAddPalTutorialComplete();
					tutorialView.setVisibility(View.GONE);

					getActivity().startActivity(
							TimelineActivity.createIntentAndShowTutorial(getActivity(), article.getCreatorUid(), 
									IAnalyticsService.InviteFriendFrom.forum_article_reply));
				}
			});
			tutorialView.setVisibility(View.VISIBLE);
		}
	}
}
