package com.obtazo.nemo.forum.model.article;

import java.io.Serializable;

public interface IArticleBody extends Serializable {

    public static final int TITLE_MAX_LENGTH = 2000;

    public String getTitle ();

    /**
     * Implementations here return a new body instead of changing this one.
     */
    public IArticleBody withTitle ( String newTitle );

}
