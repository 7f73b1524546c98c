/*
 * Toolbar for composing an article: a row of buttons that either fire caller-supplied click
 * listeners (camera, image search, YouTube) or toggle one of two inline panels, a quick picture
 * picker and an emoji picker. Listeners live in fields that are read at click time, so they can be
 * set in any order after construction. Each button click first collapses both panels and clears
 * button selection, so clicks leave at most one panel open and only its button selected. As a mode
 * listener it enables or disables the attachment buttons to suit the current mode.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.CreateArticleFragment.CreateArticleMode;
import com.obtazo.nemo.forum.CreateArticleFragment.OnModeChangeListener;

public class CreateArticleToolBar extends LinearLayout implements OnModeChangeListener {

    /**
     * The panels and the button row are looked up once in the constructor and never replaced.
     */
    private final PictureQuickPicker pictureQuickPicker;
    private final EmojiPicker emojiPicker;
    private final ViewGroup buttonContainer;
    
    private View cameraBtn;
    private View galleryBtn;
    private View googleImgSearchBtn;
    private View youtubeBtn;

	/**
	 * @see #onYoutubeClickListener
	 */
	public void setOnYoutubeClickListener(OnClickListener onYoutubeClickListener) {
    	this.onYoutubeClickListener = onYoutubeClickListener;
    }
    
    /**
     * Null until set. While it is null, the YouTube button only collapses the panels.
     */
    private OnClickListener onYoutubeClickListener;

    /**
     * True while either panel is open. The class's own clicks never leave both panels visible at
     * once.
     */
    public boolean isExpand(){
        return emojiPicker.getVisibility() == View.VISIBLE || pictureQuickPicker.getVisibility() == View.VISIBLE;
    }

    public CreateArticleToolBar(Context context) {
        this(context, null);
    }

    public void setOnEmojiSelectListener(EmojiPicker.OnEmojiSelectListener onEmojiSelectListener) {
        this.emojiPicker.setOnEmojiSelectListener(onEmojiSelectListener);
    }

    /**
     * The picker's own listeners are wired once in the constructor and forward to these two
     * fields, so calling this again simply swaps the targets.
     */
    public void setOnPictureSelectListener(PictureQuickPicker.OnPictureSelectListener onPictureSelectListener, OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
        this.onPictureSelectListener = onPictureSelectListener;
    }

    private OnClickListener onMoreClickListener;

    private PictureQuickPicker.OnPictureSelectListener onPictureSelectListener;

    public void setCameraOnClickListener(OnClickListener onClickListener) {
        this.onCameraListener = onClickListener;
    }

    public void setGoogleImageOnClickListener(OnClickListener onClickListener) {
        this.onGoogleImgSearchListener = onClickListener;
    }

    private OnClickListener onCameraListener;

    private OnClickListener onGoogleImgSearchListener;

    public CreateArticleToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflating with attach set to true makes the layout's views children of this toolbar, so
        // the findViewById calls below work immediately.
        LayoutInflater.from(context).inflate(R.layout.widget_create_article_toolbar, this, true);

        pictureQuickPicker = (PictureQuickPicker) findViewById(R.id.picturePicker);
        buttonContainer = (ViewGroup) findViewById(R.id.buttonContainer);
        emojiPicker = (EmojiPicker) findViewById(R.id.emojiPicker);

        cameraBtn = findViewById(R.id.cameraBtn);
        googleImgSearchBtn = findViewById(R.id.gImageBtn);
        
        pictureQuickPicker.setOnMoreClickListener(v -> {
            if (onMoreClickListener != null) onMoreClickListener.onClick(v);
        });
        
        pictureQuickPicker.setOnPictureSelectListener(pictureInfo -> {
            if (CreateArticleToolBar.this.onPictureSelectListener != null)
                CreateArticleToolBar.this.onPictureSelectListener.onPictureSelected(pictureInfo);
        });
        
        // The camera and image-search clicks collapse any open panel and clear selection before
        // the caller's listener runs, so no panel stays open while it handles the click.
        cameraBtn.setOnClickListener(v -> {
            clearAdnCollapseAll();
            if (CreateArticleToolBar.this.onCameraListener != null) CreateArticleToolBar.this.onCameraListener.onClick(v);
        });
        
        googleImgSearchBtn.setOnClickListener(v -> {
            clearAdnCollapseAll();
            if (CreateArticleToolBar.this.onGoogleImgSearchListener != null) CreateArticleToolBar.this.onGoogleImgSearchListener.onClick(v);
        });
        
        galleryBtn = findViewById(R.id.galleryBtn);
        galleryBtn.setOnClickListener(v -> {
        	// Visibility is read before clearAdnCollapseAll hides the picker, which makes this a
        	// toggle. The first tap (GONE) opens the picker and selects the button. A second tap
        	// (VISIBLE) just collapses everything. A tap while the emoji panel is open switches to
        	// the picker.
        	boolean openPicker = pictureQuickPicker.getVisibility() == GONE;
            clearAdnCollapseAll();
            if (openPicker) {
                pictureQuickPicker.setVisibility(VISIBLE);
                setButtonSelected(v);
            }
        });
        
        youtubeBtn = findViewById(R.id.youtubeBtn);
        youtubeBtn.setOnClickListener(v -> {
            clearAdnCollapseAll();
            if (CreateArticleToolBar.this.onYoutubeClickListener != null) CreateArticleToolBar.this.onYoutubeClickListener.onClick(v);
        });
        
        findViewById(R.id.emojiBtn).setOnClickListener(v -> {
        	// The same read-before-collapse toggle as the gallery button, applied to the emoji
        	// panel.
        	boolean openEmoji = emojiPicker.getVisibility() == GONE;
            clearAdnCollapseAll();
            if (openEmoji) {
                emojiPicker.setVisibility(VISIBLE);
                setButtonSelected(v);
            }
        });
    }

    /**
     * Hides both panels and unselects every button in the row. Each button click calls it first,
     * and the owner can also call it to collapse the toolbar.
     */
    public void clearAdnCollapseAll() {
        deselectAllButtons();
        emojiPicker.setVisibility(GONE);
        pictureQuickPicker.setVisibility(GONE);
    }

    private void deselectAllButtons() {
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            buttonContainer.getChildAt(i).setSelected(false);
        }
    }

    /**
     * Marks only the given view as selected among the direct children of buttonContainer. If the
     * view is not one of those children, every child ends up unselected.
     */
    private void setButtonSelected(View button) {
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            View subView = buttonContainer.getChildAt(i);
            subView.setSelected(subView.equals(button));
        }
    }

	@Override
	public void onModeChanged(CreateArticleMode prev,
			CreateArticleMode now) {
		// Only the camera, gallery, image-search and YouTube buttons are changed here; the emoji
		// button is never touched. VOTING disables all four. PICTURE disables only YouTube, and
		// YOUTUBE enables only YouTube. Modes without a case, such as GIF or DAILYMOTION, leave
		// each button as the previous mode set it.
		switch (now) {
		case EMPTY:
			cameraBtn.setEnabled(true);
			galleryBtn.setEnabled(true);
			googleImgSearchBtn.setEnabled(true);
			youtubeBtn.setEnabled(true);
			break;
		case PICTURE:
			cameraBtn.setEnabled(true);
			galleryBtn.setEnabled(true);
			googleImgSearchBtn.setEnabled(true);
			youtubeBtn.setEnabled(false);
			break;
		case VOTING:
			cameraBtn.setEnabled(false);
			galleryBtn.setEnabled(false);
			googleImgSearchBtn.setEnabled(false);
			youtubeBtn.setEnabled(false);
			break;
		case YOUTUBE:
			cameraBtn.setEnabled(false);
			galleryBtn.setEnabled(false);
			googleImgSearchBtn.setEnabled(false);
			youtubeBtn.setEnabled(true);
			break;
		default:
			break;

		}
	}
}
