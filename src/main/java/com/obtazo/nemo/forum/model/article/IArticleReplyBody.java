package com.obtazo.nemo.forum.model.article;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface IArticleReplyBody extends Serializable {

    /**
     * The reply's text as shown in a one-line preview; empty for a reply without text.
     */
    @JsonIgnore
    public default String getShortContent () {
        return "";
    }

}
