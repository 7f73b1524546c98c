/*
 * Hosts the forum image viewer and picks its fragment: the pager-based switcher when the intent
 * carries an article, the single-image viewer otherwise. CreateIntent builds the intent with its
 * extras and also provides the static readers that both fragments call on their argument bundles.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.forum.model.article.NormalArticle;

public class ForumImageViewerActivity extends SingleFragmentActivity {

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		Bundle b = getIntent().getExtras();
		NormalArticle article = CreateIntent.getArticle(b);
		// Bundle.getSerializable returns null when the key is absent, so an intent built without
		// an article leads to the single-image fragment.
		return article != null ? ForumImageSwitcherFragment.class : ForumImageViewerFragment.class;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

	/**
	 * The keys written by the constructors must stay identical to the ones read by the static
	 * getters.
	 */
	public static class CreateIntent extends Intent {

		public static String getImageUrl(Bundle b) {
			return b.getString("IMAGE_URL");
		}

		public static NormalArticle getArticle(Bundle b) {
			return (NormalArticle) b.getSerializable("NORMAL_ARTICLE");
		}

		/**
		 * Single-image form: without an article the activity falls back to the plain viewer.
		 */
		public CreateIntent(Context context, String imageUrl) {
			setClass(context, ForumImageViewerActivity.class);
			putExtra("IMAGE_URL", imageUrl);
		}

		public CreateIntent(Context context, String imageUrl, NormalArticle normalArticle) {
			setClass(context, ForumImageViewerActivity.class);
			putExtra("IMAGE_URL", imageUrl);
			putExtra("NORMAL_ARTICLE", normalArticle);
		}

	}

}
