/*
 * Hosts the image-reply preview screen as a single-fragment activity whose fragment handles back
 * presses first, falling back to default handling only when the fragment does not consume them.
 * CreateIntent builds the launch intent, with the image uri as intent data and the board, article
 * and mentionables as extras, and its static getters read back the same keys, so each key string
 * must match between put and get.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.view.Mentionable;
import com.obtazo.nemo.model.forum.ForumBoardDto;

import java.util.ArrayList;
import java.util.List;

/**
 * 论坛图片回复的预览界面
 * 
 */
public class ForumImagePreviewActivity extends SingleFragmentActivity {

	@Override
	protected void beforeOnCreate() {
		// Window features must be requested before the content view is set; overlay mode lets the
		// action bar float over the preview image.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	}

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return ForumImagePreviewFragment.class;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

	@Override
	public void onBackPressed() {
		ForumImagePreviewFragment fragment = (ForumImagePreviewFragment) getFragmentInstance();
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	public static class CreateIntent extends Intent {

		@SuppressWarnings("unchecked")
		public static List<Mentionable> getMentionables(Intent intent) {
			return (List<Mentionable>) intent.getSerializableExtra("Mentionables");
		}

		public static Article getArticle(Intent intent) {
			return (Article) intent.getSerializableExtra("Article");
		}

		public static Uri getUri(Intent intent) {
			return intent.getData();
		}

		public static ForumBoardDto getForumBoardDto(Intent intent) {
			return (ForumBoardDto) intent.getSerializableExtra("ForumBoardDto");
		}
		public CreateIntent(Context context, Uri uri, ForumBoardDto forumBoardDto, Article article, List<Mentionable> mentionables) {
			super(context, ForumImagePreviewActivity.class);

			setData(uri);
			this.putExtra("ForumBoardDto", forumBoardDto);
			this.putExtra("Article", article);
			// The list is copied into an ArrayList so it can go in as a Serializable extra; a null
			// list throws here.
			this.putExtra("Mentionables", new ArrayList<Mentionable>(mentionables));
		}
	}
}
