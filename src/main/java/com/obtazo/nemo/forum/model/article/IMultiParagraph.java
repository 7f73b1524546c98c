package com.obtazo.nemo.forum.model.article;

import java.util.List;

/**
 * Body that can carry following paragraphs. The shown implementations return a new instance.
 */
public interface IMultiParagraph extends IArticleBody {
	IMultiParagraph withSubParagraphs(List<IArticleBody> newParagraphs);

	/**
	 * This body followed by its sub-paragraphs.
	 */
	List<IArticleBody> resolveAllParagraphs();
}
