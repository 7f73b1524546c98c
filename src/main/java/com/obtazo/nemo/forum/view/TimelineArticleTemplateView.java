/*
 * Article template whose constructors pass the timeline article layout to
 * AbstractArticleTemplateView, which supplies all other behaviour.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.nemo.R;

public class TimelineArticleTemplateView extends AbstractArticleTemplateView {

    public TimelineArticleTemplateView(Context context) {
        this(context, null);
    }

    public TimelineArticleTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.template_timeline_article);
    }
}
