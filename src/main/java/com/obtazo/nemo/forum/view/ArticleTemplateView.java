/*
 * Article template view whose constructors pass the template_article layout to the base class, the
 * one-argument form with null attributes.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.nemo.R;

public class ArticleTemplateView extends AbstractArticleTemplateView {

    public ArticleTemplateView(Context context) {
        this(context, null);
    }

    public ArticleTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.template_article);
    }
}
