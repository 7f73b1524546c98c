/*
 * Hosts one preview child per attachment kind (images, YouTube, GIF, Dailymotion, voting), all
 * inflated from a single layout, and forwards each setter and getter straight to the matching
 * child. As a mode listener it shows only the children that fit the new mode. Removal callbacks
 * from the image, YouTube, GIF and Dailymotion children are merged into one cleared callback to
 * the owner. The voting child gets no removal callback here.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode;
import com.obtazo.nemo.forum.CreateArticleFragment.OnModeChangeListener;
import com.obtazo.nemo.forum.DailymotionVideo;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.youtube.YoutubeVideo;

import java.util.List;

/**
 * contains the content preview widget
 */
public class CreateArticlePreviewer extends RelativeLayout implements OnModeChangeListener {

    private CreateArticleImagePreviewer createArticleImagePreviewer;
    private CreateArticleYoutubePreviewer youtubePreviewImageView;

	private VotingInfoDtoLayout votingPreviewer;
	private CreateArticleGifPreviewer gifPreviewer;
	private CreateArticleDailymotionPreviewer dailymotionPreviewer;

	/**
	 * A single callback that fires when any of the four removable previews reports its content
	 * removed. It does not say which preview it came from.
	 */
	public static interface OnAttachmentsClearedListener {

		  void onCleared();
	}

	/**
	 * May stay null. Every forwarding lambda checks it at the moment of removal, so it can be set
	 * at any time after construction.
	 */
	private OnAttachmentsClearedListener onAttachmentsClearedListener;
	public void setOnAttachmentsClearedListener(OnAttachmentsClearedListener onAttachmentsClearedListener) {
		this.onAttachmentsClearedListener = onAttachmentsClearedListener;
	}

	public CreateArticlePreviewer(Context context) {
        this(context, null);
    }

    public CreateArticlePreviewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view (true) puts the inflated children inside this layout, so the
        // findViewById calls below find them right away.
        LayoutInflater.from(context).inflate(R.layout.widget_create_article_previewer, this, true);
        
        //findViewById
        createArticleImagePreviewer = (CreateArticleImagePreviewer) findViewById(R.id.selectedImageViews);
        youtubePreviewImageView = (CreateArticleYoutubePreviewer) findViewById(R.id.youtubePreviewImage);
        votingPreviewer = (VotingInfoDtoLayout) findViewById(R.id.votingPreviewer);
        gifPreviewer = (CreateArticleGifPreviewer) findViewById(R.id.gifPreviewer);
        dailymotionPreviewer = (CreateArticleDailymotionPreviewer) findViewById(R.id.dailymotionPreviewer);
        
        // These lambdas read the field when the callback fires rather than capturing its current
        // value, so a listener set later is still reached.
        createArticleImagePreviewer.setOnRemoveAllPicturesListener(() -> {
            if(onAttachmentsClearedListener!=null) onAttachmentsClearedListener.onCleared();
        });
        youtubePreviewImageView.setOnRemoveYoutubeListener(() -> {
            if(onAttachmentsClearedListener!=null) onAttachmentsClearedListener.onCleared();
        });
        gifPreviewer.setOnRemoveGifListener(() -> {
            if(onAttachmentsClearedListener!=null) onAttachmentsClearedListener.onCleared();
        });
        dailymotionPreviewer.setOnRemoveDailymotionListener(() -> {
            if(onAttachmentsClearedListener!=null) onAttachmentsClearedListener.onCleared();
        });

    }

    /**
     * Only the image previewer receives the loader. No other child gets a loader from this method.
     */
    public void init(ImageLoader imageLoader) {
        createArticleImagePreviewer.init(imageLoader);
    }

    /**
     * Reads the list straight from the image child. This class keeps no image state of its own.
     */
    public List<Uri> getImageUris() {
        return createArticleImagePreviewer.getUris();
    }

    public YoutubeVideo getYoutubeVideo() {
        return youtubePreviewImageView.getYoutubeVideo();
    }

    public void setYoutubePreview(YoutubeVideo youtubeVideo) {
        youtubePreviewImageView.setYoutubePreview(youtubeVideo);
    }

    public void addImage(Uri imageUri) {
        createArticleImagePreviewer.addImage(imageUri);
    }

    public void removeAllImages() {
        createArticleImagePreviewer.removeAllImages();
    }

    public void removeYoutubePreview() {
        youtubePreviewImageView.removeYoutubePreview();
    }

    public void addGifImage(Uri gifUri) {
        gifPreviewer.setGif(gifUri);
    }

    public Uri getGifUri() {
        return gifPreviewer.getGifUri();
    }

    public void setDailymotionPreview(DailymotionVideo dailymotionVideo) {
        dailymotionPreviewer.setDailymotionPreview(dailymotionVideo);
    }

    public DailymotionVideo getDailymotionVideo() {
        return dailymotionPreviewer.getDMVideo();
    }

	@Override
	public void onModeChanged(CreateArticleMode prev,
			CreateArticleMode now) {
		// The GIF and Dailymotion previews are each shown only in their own mode, independently of
		// the chain below.
		gifPreviewer.setVisibility(now == CreateArticleMode.GIF ? View.VISIBLE : View.GONE);
		dailymotionPreviewer.setVisibility(now == CreateArticleMode.DAILYMOTION ? View.VISIBLE : View.GONE);
		// YOUTUBE, PICTURE and VOTING each show just their own preview of these three. Any other
		// mode, for example EMPTY or GIF, falls to the last branch and hides all three.
		if (now == CreateArticleMode.YOUTUBE) {
			youtubePreviewImageView.setVisibility(View.VISIBLE);
			createArticleImagePreviewer.setVisibility(View.GONE);
			votingPreviewer.setVisibility(View.GONE);
		} else if (now == CreateArticleMode.PICTURE) {
			youtubePreviewImageView.setVisibility(View.GONE);
			createArticleImagePreviewer.setVisibility(View.VISIBLE);
			votingPreviewer.setVisibility(View.GONE);
		} else if (now == CreateArticleMode.VOTING) {
			youtubePreviewImageView.setVisibility(View.GONE);
			createArticleImagePreviewer.setVisibility(View.GONE);
			votingPreviewer.setVisibility(View.VISIBLE);
		} else {
			youtubePreviewImageView.setVisibility(View.GONE);
			createArticleImagePreviewer.setVisibility(View.GONE);
			votingPreviewer.setVisibility(View.GONE);
		}

	}

	/**
	 * Hands the DTO to the voting layout. getBoardVotingDto reads it back from that layout, since
	 * this class holds no field for it.
	 */
	public void setVotingPreview(BoardVotingDto boardVotingDto) {
		votingPreviewer.setInfo(boardVotingDto);

	}

	public BoardVotingDto getBoardVotingDto(){
		return votingPreviewer.getBoardVotingDto();
	}
}
