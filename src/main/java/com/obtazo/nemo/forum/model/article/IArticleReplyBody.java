package com.obtazo.nemo.forum.model.article;

import java.io.Serializable;

public interface IArticleReplyBody extends Serializable {

}
