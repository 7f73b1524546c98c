package com.obtazo.nemo.forum.model.article;

import java.io.Serializable;
import java.util.Set;

public interface IArticleBody extends Serializable {

    public static final int TITLE_MAX_LENGTH = 2000;

    public String getTitle ();

    /**
     * Implementations here return a new body instead of changing this one.
     */
    public IArticleBody withTitle ( String newTitle );

    /**
     * Hashtags in the body's texts, each once, in order of appearance.
     */
    public default Set < String > resolveAllHashtags () {
        return Paragraphs . extractHashTags ( getTitle () );
    }

}
