/*
 * Builds a vertical layout that inflates a fixed article template and then redirects every child
 * added later, including children declared in XML, into the template's content frame.
 */
package com.obtazo.nemo.forum.view.reply;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;

public class FullArticleTemplateView extends LinearLayout {

    private final FrameLayout content;

    /**
     * Starts false so that the template inflated in the constructor is attached to this layout
     * itself. It is turned on only afterwards.
     */
    private boolean addToContent;

    public FullArticleTemplateView(Context context) {
        this(context, null);
    }

    public FullArticleTemplateView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(LinearLayout.VERTICAL);

        View artcleTemplate = LayoutInflater.from(context).inflate(R.layout.template_article_full, this, true);

        content = (FrameLayout) artcleTemplate.findViewById(R.id.content);
        // Every addView from here on is routed into the content frame.
        addToContent = true;
    }

    @Override
    public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
        if (addToContent) {
            // Only the params' width and height carry over, and the index is not used, so a
            // redirected child is appended at the end of the frame.
            content.addView(child, params.width, params.height);
        } else {
            super.addView(child, index, params);
        }
    }
}
