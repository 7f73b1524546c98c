/*
 * Shared helpers for article bodies that can carry a list of follow-on paragraphs. create folds a
 * flat list into one body whose first element holds the rest. The any-getter and any-setter pair
 * maps that list to and from a JSON "subParagraphs" array, decoding each element with one shared
 * ForumArticleDataMapper. The remaining methods walk a body and its sub-paragraphs to flatten
 * them, convert pictures or collect hashtags.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.util.DesignContract;
import com.obtazo.util.LeanFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;

public final class Paragraphs {

	private Paragraphs() {}

	private static final ForumArticleDataMapper FORUM_ARTICLE_DATA_MAPPER = new ForumArticleDataMapper();

	public static IArticleBody create(List<IArticleBody> allParagraphs) {
		DesignContract.preCondition(allParagraphs != null && !allParagraphs.isEmpty(), "at least one paragraph is required");
		// For example, [A, B, C] gives A.withSubParagraphs([B, C]), while [A] returns A itself.
		// The tail is copied out of the subList view, so later changes to the input list do not
		// reach the result.
		if (allParagraphs.size() == 1) {
			return allParagraphs.get(0);
		}
		IArticleBody first = allParagraphs.get(0);
		DesignContract.preCondition(first instanceof IMultiParagraph,
				"first paragraph must be IMultiParagraph.class to support multi paragraphs");
		return ((IMultiParagraph) first).withSubParagraphs(new ArrayList<>(allParagraphs.subList(1, allParagraphs.size())));
	}

	static Map<String, List<IArticleBody>> anyGetter(List<IArticleBody> subParagraphs) {
		if(subParagraphs == null) {
            return null;
        }
		Map<String, List<IArticleBody>> map = new HashMap<>();
        map.put("subParagraphs", subParagraphs);
        return map;
	}

	static List<IArticleBody> anySetter(String key, JsonNode value) {
		List<IArticleBody> subParagraphs;
		// Elements are decoded one at a time, and one that fails with IOException becomes an
		// UnknownArticle, so the list keeps the array's length: three elements with the middle one
		// failing give [first, UnknownArticle, third].
		if(key.equals("subParagraphs") && value instanceof ArrayNode) {
            subParagraphs = new ArrayList<>();
            for(int i=0; i<value.size(); i++) {
                JsonNode tree = value.get(i);

                try {
                    subParagraphs.add(FORUM_ARTICLE_DATA_MAPPER.decode(tree.toString()));
                } catch (IOException e) {
                    subParagraphs.add(new UnknownArticle("failed"));
                }
            }
        } else {
            subParagraphs = null;
        }
		return subParagraphs;
	}

    /**
     * Flattens one level only: the body first, then its direct sub-paragraphs as stored, without
     * going into theirs.
     */
    static List<IArticleBody> resolveAllParagraphs(IArticleBody self, List<IArticleBody> subParagraphs) {
        List<IArticleBody> collected = new ArrayList<>();
        collected.add(self);
        if(subParagraphs != null) {
            collected.addAll(subParagraphs);
        }
        return collected;
	}

	/**
	 * Null stays null. Otherwise picture bodies are replaced by their converted copies and other
	 * bodies are kept, so deeper levels are handled by each body's own withTransformPictures.
	 */
	static List<IArticleBody> deepTransformPictures(List<IArticleBody> subParagraphs, LeanFunction<List<String>, List<ThumbnailUrl>> convert) {
		List<IArticleBody> newSubs = subParagraphs;
		if (subParagraphs != null) {
			newSubs = new ArrayList<>();
			for (IArticleBody subParagraph : subParagraphs) {
				if (subParagraph instanceof IPictureBody) {
					newSubs.add((IArticleBody) ((IPictureBody) subParagraph).withTransformPictures(convert));
				} else {
					newSubs.add(subParagraph);
				}
			}
		}
		return newSubs;
	}

    /**
     * A hashtag is '#' followed by one or more letters, digits, combining marks, word characters
     * or hyphens; for example, "see #café-2!" matches "#café-2".
     */
    private static final Pattern HASHTAG_UNICODE_PATTERN = Pattern.compile("(#[\\p{L}\\p{N}\\p{M}\\w\\-]+)", Pattern.MULTILINE);
    
    static Set<String> extractHashTags(String text) {
        final Set<String> hashTags;
        if(text == null) {
            hashTags = Collections.emptySet();
        } else {
            Matcher matcher =  HASHTAG_UNICODE_PATTERN.matcher(text);
            hashTags = new LinkedHashSet<>();
            while (matcher.find()) {
                String group = matcher.group();
                // Only the leading '#' is dropped, and the LinkedHashSet keeps first-seen order
                // while merging repeats.
                hashTags.add(group.replaceFirst("#", ""));
            }
        }
        return hashTags;
    }
    
    
    static Set<String> deepResolveHashtags(List<String> texts, List<IArticleBody> subParagraphs) {
        Set<String> all = new LinkedHashSet<>();
        for (String text : texts) {
            all.addAll(extractHashTags(text));
        }
        if(subParagraphs != null) {
            for (IArticleBody subParagraph : subParagraphs) {
                all.addAll(subParagraph.resolveAllHashtags());
            }
        }
        return all;
    }
    
}
