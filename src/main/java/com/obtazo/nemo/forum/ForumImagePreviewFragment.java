/*
 * Shows an image chosen for a forum reply, lets the user add text, emoji and drawing on it, and
 * posts it as a picture reply to the article from the launch intent. onResume hands the intent's
 * data uri to loadPreview, whose background task resolves or copies it to a file, decodes a bitmap
 * and stores the pair in imageUri and image; send and paint stay disabled until that succeeds.
 * send flattens any paint layer onto a scaled copy of the image, or else posts imageUri, then
 * finishes with the created reply as the result. The tempFileName chosen in onCreate names both
 * the content copy and the flattened output.
 */
package com.obtazo.nemo.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.MediaInfo;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.chat.EmojiUtil;
import com.obtazo.nemo.chat.WidgetManager;
import com.obtazo.nemo.chat.paint.ImagePreviewPaintWidget;
import com.obtazo.nemo.chat.paint.PaintWidget;
import com.obtazo.nemo.chat.widget.ChattingWidget;
import com.obtazo.nemo.chat.widget.EmojiWidget;
import com.obtazo.nemo.chat.widget.InputMessageWidget;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.forum.view.Mentionable;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.sticker.StickerShopActivity;
import com.obtazo.nemo.util.Dimension;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;
import com.obtazo.nemo.util.imagesrc.ImageSrc;
import com.obtazo.nemo.util.imagesrc.ImageUriSrc;
import com.obtazo.nemo.widget.SizeAwareImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ForumImagePreviewFragment extends BaseFragment {
	/**
	 * Extra key under which send's result intent carries the created ArticleReply.
	 */
	public static final String ARTICLE_REPLY_RESULT = "ARTICLE_REPLY";
	/**
	 * Request code matched in onActivityResult; a non-cancelled result with a data uri reloads the
	 * preview even when an image is already shown.
	 */
	private static final int EDIT_CODE = 0;
	public static Logger debugLogger = Logger.getInstance(ForumImagePreviewActivity.class);
	private BroadcastReceiver receiver;
	private WidgetManager widgetManager;
	private InputMessageWidget inputMessageWidget;
	private SizeAwareImageView previewImageView;
	private Uri imageUri;
	/**
	 * Null until loadPreview succeeds and again after clearImage; loadPreview without forceUpdate
	 * decodes only while this is null.
	 */
	private Bitmap image;
	/**
	 * Set once per fragment in onCreate; both copyContentToFile and send pass this name to
	 * getTempFile.
	 */
	private String tempFileName;

	/**
	 * Runs from onDestroy; the drawable is detached before the bitmap is recycled so the view
	 * never holds a recycled bitmap.
	 */
	private void clearImage() {
		inputMessageWidget.setSendEnabled(false);
		inputMessageWidget.setPaintEnabled(false);
		((PaintWidget) widgetManager.get(ChattingWidget.Widget.PAINT)).clear();
		previewImageView.setImageDrawable(null);
		ImageUtils.recycleQuietly(image);
		image = null;
		imageUri = null;
	}

	/**
	 * Uris with the file scheme come back unchanged; any other scheme, including a null one, is
	 * copied through the content resolver into the temp file and returned as a file uri. On
	 * IOException it returns null, which the loadPreview task turns into absent values and a
	 * failed load.
	 */
	private Uri copyContentToFile(Uri uri) {
		if (!StringUtils.equals(uri.getScheme(), "file")) {
			try {
				InputStream stream = getActivity().getContentResolver().openInputStream(uri);
				File copyFile = NemoManagers.nemoFileService.getTempFile(tempFileName);
				FileUtils.copyInputStreamToFile(stream, copyFile);
				uri = Uri.fromFile(copyFile);
			} catch (IOException e) {
				uri = null;
			}
		}
		return uri;
	}

	/**
	 * A cancelled result, a null intent or an intent without data leaves the current preview as it
	 * is.
	 */
	private void handleResultEdit(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_CANCELED) {
			if (data != null && data.getData() != null) {
				loadPreview(data.getData(), true);
			}
		}
	}

	private void initEmojiWidget() {
		widgetManager.initEmojiWidget(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsServices.getInstance().goToStickerShop(IAnalyticsService.EnterShopFrom.emoji_widget);
				Intent intent = new Intent(getActivity(), StickerShopActivity.class);
				startActivity(intent);
			}

		}, null, Arrays.asList(EmojiUtil.EmojiCategory.FAVORITE, EmojiUtil.EmojiCategory.EMOJI, EmojiUtil.EmojiCategory.STICKER));
	}

	private InputMessageWidget initInputMessageWidget() {
		widgetManager.initInputMessageWidget(true,
				new InputMessageWidget.OnSendButtonClickedListener() {
					@Override
					public boolean isValid(String msg, EditText inputEditText) {
						boolean shouldSubmit = false;
						// Validation order: more than 30 lines is refused first (31 lines shows
						// the toast, 30 passes), then the forum daemon's rate check; only when
						// both pass does the widget go on to send.
						if (inputEditText.getLineCount() > 30) {
							NemoUIs.showToast(getActivity(), getActivity().getString(
									R.string.input_message_exceed_max_line_count,
									30));
						} else if (!NemoManagers.forumDaemon.isArticleReplyCreatable()) {
							NemoUIs.showToast(getActivity(), getActivity().getString(R.string.create_forum_too_fast));
						} else {
							shouldSubmit = true;
						}

						return shouldSubmit;
					}

					@Override
					public void sendWithSecretText(String msg) {
						// Secret text is ignored here; no reply is posted for it.
						return;
					}

					@Override
					public void sendWithText(String msg) {
						// Text send and the paint widget's send button both go to send, which
						// itself checks whether a paint layer exists.
						send();
					}
				}, null, null);

		return (InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT);
	}

	private void initPaintWidget() {
		widgetManager.initPaintWidget(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// do not handle any event
			}
		}, new PaintWidget.OnSendBtnClicked() {
			@Override
			public void onSendBtnClicked(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int numberOfPaintText, int numberOfPaintSticker) {
				send();
			}
		}, null);
	}

	/**
	 * onResume calls this with forceUpdate false, so returning to the screen does not decode
	 * again; an edit result passes true to replace the image.
	 */
	private void loadPreview(Uri data, boolean forceUpdate) {
		if (image == null || forceUpdate) {
			// Disabled before the task starts so nothing can be sent or painted while the bitmap
			// is being decoded.
			inputMessageWidget.setSendEnabled(false);
			inputMessageWidget.setPaintEnabled(false);

			AsyncTask<Uri, Void, Pair<Optional<Uri>, Optional<Bitmap>>> task = new AsyncTask<Uri, Void, Pair<Optional<Uri>, Optional<Bitmap>>>() {
				@Override
				protected Pair<Optional<Uri>, Optional<Bitmap>> doInBackground(Uri... params) {
					Uri uri = params[0];
					Pair<Optional<Uri>, Optional<Bitmap>> result = null;
					MediaInfo info = Medias.findMediaFilePath(getActivity(), uri);
					// No media info means the uri did not resolve to a media file, so its content
					// is copied to the temp file and decoded from there with no rotation.
					if (info == null) {
						uri = copyContentToFile(uri);
						if (uri == null) {
							result = new Pair<Optional<Uri>, Optional<Bitmap>>(
									Optional.<Uri> absent(), Optional
											.<Bitmap> absent());
						} else {
							result = new Pair<Optional<Uri>, Optional<Bitmap>>(
									Optional.<Uri> of(uri), ImageUtils
											.decodeToPictureMessageBitmap(
													getActivity(), uri, false,
													0));
						}
					} else {
						// Media info is cast to PictureInfo so its rotation is applied during
						// decoding.
						result = new Pair<Optional<Uri>, Optional<Bitmap>>(
								Optional.<Uri> of(info.getUri()),
								ImageUtils.decodeToPictureMessageBitmap(
										getActivity(), info.getUri(), false,
										((PictureInfo) info).getRotateDegree()));
					}

					return result;
				}

				@Override
				protected void onPostExecute(
						Pair<Optional<Uri>, Optional<Bitmap>> result) {
					// Both values must be present; otherwise a toast is shown and the activity
					// finishes, so the screen never stays open without an image.
					if (result.first.isPresent() && result.second.isPresent()) {
						imageUri = result.first.get();
						image = result.second.get();
						((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).setSendEnabled(true);
						((InputMessageWidget) widgetManager.get(ChattingWidget.Widget.INPUT)).setPaintEnabled(true);

						// The paint widget's temp picture is written before updateImage sets the
						// canvas rect.
						preparePastingPictureFileForPaintWidget(new ImageUriSrc(
								getActivity(), imageUri, 0));
						// True makes updateImage recompute the paint canvas rect for the new
						// bitmap.
						updateImage(true);
					} else {
						NemoUIs.showToast(getActivity(),R.string.error_cannot_decode_picture);
						getActivity().finish();
					}
				}
			};
			task.execute(data);
		}
	}

    /**
     * Copies the image source into the paint widget's temp picture file; on IOException the
     * activity is finished, as with a failed decode.
     */
    private void preparePastingPictureFileForPaintWidget(ImageSrc imageSrc) {
        try {
            FileUtils.copyInputStreamToFile(imageSrc.open(), PaintWidget.getTempPictureFile());
        } catch (IOException e) {
        	NemoUIs.showToast(getActivity(),R.string.error_cannot_decode_picture);
			getActivity().finish();
        }
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case EDIT_CODE:
				handleResultEdit(resultCode, data);
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when a visible widget was toggled, which makes the activity skip default back
	 * handling.
	 */
	boolean onBackPressed() {
		return widgetManager.toggleAnyVisibleWidget();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tempFileName = UUID.randomUUID().toString() + ".jpg";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_forum_image_preview,
				container, false);

		// widgetManager must exist before the widgets are set up, and inputMessageWidget must be
		// assigned before the mentionables callback uses it.
		widgetManager = new WidgetManager(v, getImageLoader());
		inputMessageWidget = initInputMessageWidget();
		addToSession(NemoManagers.friendDaemon.listMentionableFriends())
		.consume(result -> {
			// Friends from the friend daemon come first, followed by the mentionables passed in
			// the launch intent.
			List<Mentionable> mentionables = new ArrayList<>();
			mentionables.addAll(result);
			mentionables.addAll(ForumImagePreviewActivity.CreateIntent.getMentionables(getActivity().getIntent()));
			inputMessageWidget.updateMentionables(mentionables);
		});

		initPaintWidget();
		initEmojiWidget();

		// Opening the emoji widget hides the action bar and the text input, and closing it
		// reverses both; every open or close re-sets the bitmap without recomputing the canvas
		// rect.
		widgetManager.setOnWidgetOpenCloseListener(new WidgetManager.OnWidgetOpenCloseListener() {
			@Override
			public void onWidgetClose(ChattingWidget.Widget widget) {
				switch (widget) {
				case EMOJI:
					((SingleFragmentActivity) getActivity()).getSupportActionBar().show();
					inputMessageWidget.open(widgetManager.isSecret());
					break;
				default:
					break;
				}

				updateImage(false);
			}

			@Override
			public void onWidgetOpen(ChattingWidget.Widget widget) {
				switch (widget) {
				case EMOJI:
					((SingleFragmentActivity) getActivity()).getSupportActionBar().hide();
					inputMessageWidget.close();
					break;
				default:
					break;
				}

				updateImage(false);
			}
		});

		this.previewImageView = (SizeAwareImageView) v.findViewById(R.id.pictureImageView);

		return v;
	}

	@Override
	public void onDestroy() {
		clearImage();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		widgetManager.onResume();

		// Nothing is loaded when the activity was started without a data uri.
		if (getActivity().getIntent().getData() != null) {
			loadPreview(getActivity().getIntent().getData(), false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered at most once per start; onStop unregisters it and sets it back to null so the
		// next onStart registers a fresh receiver, which forwards file transfer events to the
		// emoji widget.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT".equals(action)) {
						((EmojiWidget) widgetManager.get(ChattingWidget.Widget.EMOJI)).handleExtraFileTransferEvent(intent);
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT");

			getActivity().registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onStop() {
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}

		super.onStop();
	}

	/**
	 * The image is scaled to the paint canvas size so the paint bitmap drawn at 0,0 lines up with
	 * it, for example a 720x960 canvas gives a 720x960 image whatever its aspect ratio. A Canvas
	 * needs a mutable bitmap, so an immutable result is copied to ARGB_8888 and the old one
	 * recycled when a new bitmap was made.
	 */
	private void saveViewToImageForPaint(Bitmap paintBitmap, File file) {
		Dimension canvasSize = getPaintWidget().getCanvasSize();

		Bitmap finalBitmap = Bitmap.createScaledBitmap(image, canvasSize.width, canvasSize.height, true);
		if (!finalBitmap.isMutable()) {
			Bitmap newMutableBitmap = finalBitmap.copy(Bitmap.Config.ARGB_8888, true);
			ImageUtils.recycleOldIfNotSame(finalBitmap, newMutableBitmap);
			finalBitmap = newMutableBitmap;
		}

		Canvas canvasOfFinalBitmap = new Canvas(finalBitmap);
		canvasOfFinalBitmap.drawBitmap(paintBitmap, 0, 0, new Paint());

		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 100. On a write failure the file is deleted, so send does not post
			// its uri.
			if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				throw new IOException("compress failed");
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			NemoUIs.showToast(getActivity(), e);
		}

	}

	private void send() {
		// A null paint bitmap means nothing was drawn, so the decoded file's uri is posted as is.
		Bitmap paintBitmap = ((PaintWidget) widgetManager.get(ChattingWidget.Widget.PAINT)).getPaintBitmap();
		Uri data = null;
		if (paintBitmap != null) {
			File imageFile = NemoManagers.nemoFileService.getTempFile(tempFileName);
			saveViewToImageForPaint(paintBitmap, imageFile);
			// A missing file means saving failed and a toast was already shown, so no reply is
			// posted.
			if (!imageFile.exists()) {
				return;
			}
			data = Uri.fromFile(imageFile);
		} else {
			data = imageUri;
		}

		Article article = ForumImagePreviewActivity.CreateIntent.getArticle(getActivity().getIntent());
		ForumBoardDto forumBoardDto = ForumImagePreviewActivity.CreateIntent.getForumBoardDto(getActivity().getIntent());
		String message = inputMessageWidget.getText();

		// Dialog 4 stays up during the request and is removed in whenComplete after either success
		// or error.
		showDialog(4);
		addToSession(NemoManagers.forumDaemon.createPictureArticleReply(forumBoardDto, article.getArticleInfo().getArticleId(), message, data, inputMessageWidget.getAllMentions()))
				.consume(result -> {
					// On success the reply is returned to the caller under ARTICLE_REPLY_RESULT
					// with RESULT_OK; on error only a toast is shown and the screen stays open for
					// another try.
					ArticleReply articleReply = result;
					Intent intent = new Intent();
					intent.putExtra(ARTICLE_REPLY_RESULT, articleReply);
					getActivity().setResult(Activity.RESULT_OK, intent);

					getActivity().finish();
				})
				.consumeError(Exception.class, result -> {
				Exception e = result;
				NemoUIs.showToast(getActivity(),e);
				}
				)
				.whenComplete(() -> {
					removeDialog(4);
				});
	}

	/**
	 * The bitmap is re-set on every call; the canvas rect is recomputed only when asked, after a
	 * new image has loaded.
	 */
	private void updateImage(boolean updateCanvasRect) {
		if (image != null) {
			previewImageView.setImageBitmap(image);

			if (updateCanvasRect) {
				// Posted so the sizes are read after layout; the rect centres the shown image in
				// the view, for example a 1080-wide view showing 720 pixels gives left 180 and
				// right 900.
				previewImageView.post(() -> {
						int left = (previewImageView.getWidth() - previewImageView.getActualWidth()) / 2;
						int top = (previewImageView.getHeight() - previewImageView.getActualHeight()) / 2;
						int right = left + previewImageView.getActualWidth();
						int bottom = top + previewImageView.getActualHeight();

						getPaintWidget().changeCanvasRect(new Rect(left, top, right, bottom));
				});
			}
		}
	}

	/**
	 * The PAINT widget is cast to the image-preview variant, which provides the canvas size and
	 * rect methods used above.
	 */
	private ImagePreviewPaintWidget getPaintWidget() {
		return (ImagePreviewPaintWidget)widgetManager.get(ChattingWidget.Widget.PAINT);
	}
}
