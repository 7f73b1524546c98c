/*
 * Hosts a single create-article fragment, chosen from the launching intent, with no action bar and
 * with an image loader. CreateIntent builds those intents with named extras for the board,
 * picture, shared text, board voting and source. Its static getters read the same keys back from a
 * Bundle as Optional values, so receivers get absent for a null bundle or a missing extra. Each
 * constructor targets this activity explicitly and records a source under FROM.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.util.Optional;

import java.io.Serializable;

public class CreateArticleActivity extends SingleFragmentActivity{

	@Override
	protected BaseFragmentActivity.ActionBarStyle getActionBarStyle(){
		return BaseFragmentActivity.ActionBarStyle.NO;
	}

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		// ACTION_SEND is checked first, so a share intent always gets
		// CreateArticleFromIntentFragment. Otherwise a non-null BOARD_VOTING_DTO extra selects the
		// voting fragment, and anything else falls back to CreateArticleFragment. CreateIntent
		// never sets an action, so its intents reach only the last two.
		return Intent.ACTION_SEND.equals(getIntent().getAction()) ? CreateArticleFromIntentFragment.class :
		       getIntent().getSerializableExtra("BOARD_VOTING_DTO") != null ? CreateBoardVotingArticleFragment.class:CreateArticleFragment.class;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

	public static class CreateIntent extends Intent {

	    private static final String BOARD_DTO = "BOARD_DTO";
		private static final String FROM = "FROM";
		private static final String PICTURE_INFO = "PICTURE_INFO";
	    private static final String CLIP_DATA = "CLIP_DATA";

		/**
		 * A stored value of another type makes the cast throw ClassCastException.
		 */
		public static Optional<ForumBoardDto> getBoardDto(Bundle bundle){
			return bundle == null ? Optional.<ForumBoardDto>absent() : Optional.fromNullable((ForumBoardDto)bundle.getSerializable(BOARD_DTO));
		}

		public static Optional<String> getFrom(Bundle bundle) {
			return bundle == null ? Optional.<String>absent() : Optional.fromNullable(bundle.getString(FROM));
		}

		public static Optional<PictureInfo> getPictureInfo(Bundle bundle) {
			return bundle == null ? Optional.<PictureInfo>absent() : Optional.fromNullable((PictureInfo)bundle.getSerializable(PICTURE_INFO));
		}

	    public static Optional<String> getClipText(Bundle bundle) {
	        return bundle == null ? Optional.<String>absent() : Optional.fromNullable(bundle.getString(CLIP_DATA));
	    }

	    public CreateIntent(Context context, ForumBoardDto forumBoardDto) {
	        setClass(context, CreateArticleActivity.class);
	        putExtra(BOARD_DTO, forumBoardDto);
	        // This constructor always records article_list as the source.
	        putExtra(FROM, IAnalyticsService.CreateArticleFrom.article_list.name());
	    }

	    public CreateIntent(Context context, ForumBoardDto forumBoardDto,
	                        PictureInfo pictureInfo, String description, IAnalyticsService.CreateArticleFrom from) {
	        setClass(context, CreateArticleActivity.class);
	        putExtra(BOARD_DTO, forumBoardDto);
	        // The cast picks the Serializable overload of putExtra, matching the getSerializable
	        // read in getPictureInfo.
	        putExtra(PICTURE_INFO, (Serializable)pictureInfo);
	        putExtra(CLIP_DATA, description);
	        // from must be non-null, because name() is called on it.
	        putExtra(FROM, from.name());
	    }

	    public CreateIntent(Context context, PictureInfo pictureInfo, IAnalyticsService.CreateArticleFrom from) {
	        setClass(context, CreateArticleActivity.class);
	        putExtra(PICTURE_INFO, (Serializable)pictureInfo);
	        putExtra(FROM, from.name());
	    }

	    public CreateIntent(Context context, String description, IAnalyticsService.CreateArticleFrom from) {
	        setClass(context, CreateArticleActivity.class);
	        putExtra(CLIP_DATA, description);
	        putExtra(FROM, from.name());
	    }

        public CreateIntent(Context context, BoardVotingDto boardVotingDto, IAnalyticsService.CreateArticleFrom from) {
            setClass(context, CreateArticleActivity.class);
            // The literal key is repeated in getFragment, so both places must change together. A
            // null boardVotingDto stores no usable extra, and the plain article fragment is
            // chosen.
            putExtra("BOARD_VOTING_DTO", boardVotingDto);
            putExtra(FROM, from.name());
        }

	    /**
	     * With only FROM set, getFragment picks CreateArticleFragment.
	     */
	    public CreateIntent(Context context, IAnalyticsService.CreateArticleFrom from) {
	        setClass(context, CreateArticleActivity.class);
	        putExtra(FROM, from.name());
	    }
	}

}
