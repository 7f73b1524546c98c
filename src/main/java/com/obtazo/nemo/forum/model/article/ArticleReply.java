/*
 * A reply shown under an article: server metadata in ArticleReplyInfo, a body and a local reported
 * flag. Equality uses only the info, which compares only reply ids, so replies with the same id
 * are equal whatever their body, reported flag or deletion state. Both with* methods return this
 * when nothing would change and a new copy otherwise.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountThumbnail;
import com.obtazo.nemo.model.forum.ForumArticleDeleteReason;

import java.io.Serializable;

public class ArticleReply implements Serializable {
	
	private static final long serialVersionUID = 4937652342220453698L;
	private final ArticleReplyInfo articleReplyInfo;
	private final IArticleReplyBody articleReplyBody;
	private final boolean reported;
	
	public ArticleReply(ArticleReplyInfo articleReplyInfo, IArticleReplyBody articleReplyBody, boolean reported) {
		super();
		this.articleReplyInfo = articleReplyInfo;
		this.articleReplyBody = articleReplyBody;
		this.reported = reported;
	}

	public boolean isReported() {
		return reported;
	}
	
	@Override
	public boolean equals(Object obj) {
		 if (this == obj)
		     return true;
		 if (obj == null)
		     return false;
		 if (getClass() != obj.getClass())
		     return false;
		 ArticleReply other = (ArticleReply) obj;
		 if (articleReplyInfo == null) {
		     if (other.articleReplyInfo != null)
		 	    return false;
		 } else if (!articleReplyInfo.equals(other.articleReplyInfo))
		  	return false;
		return true;
	}

	public IArticleReplyBody getArticleReplyBody() {
		return articleReplyBody;
	}

	public ArticleReplyInfo getArticleReplyInfo() {
		return articleReplyInfo;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Works out to 31 plus the info's hash, or 31 when the info is null, which stays
		// consistent with equals.
		result = prime
		 * result
		 + ((articleReplyInfo == null) ?
		 0 : articleReplyInfo.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ArticleReply [articleReplyInfo=" + articleReplyInfo + ", articleReplyBody=" + articleReplyBody + "]";
	}
	
	public ArticleReply withReported(boolean newReported) {
		// Returns the same instance when the flag is unchanged, so an identity comparison shows
		// whether anything changed.
		if (newReported != reported) {
			return new ArticleReply(articleReplyInfo, articleReplyBody, newReported);
		} else {
			return this;
		}
	}
	
	public ArticleReply withDeleted(boolean newDeleted, ForumArticleDeleteReason reason) {
		// Only the deleted flag is compared, so a reply already deleted keeps its old reason even
		// if a different one is passed. Deleting with a null reason makes
		// ArticleReplyInfo.withDeleted throw IllegalArgumentException.
		if (newDeleted != articleReplyInfo.isDeleted()) {
			return new ArticleReply(articleReplyInfo.withDeleted(newDeleted, reason), articleReplyBody, reported);
		} else {
			return this;
		}
		
	}

	public String getCreatorIconSmallUrl() {
		// Resolves the icon from the creator uid and stored thumbnail, which the info fills with a
		// fallback when missing, using the app-wide preferences.
		return Account.resolveIconUrl(new AccountThumbnail(articleReplyInfo.getCreatorUid(), articleReplyInfo.getCreatorThumbnailUrl()), NemoManagers.pref);
	}
}
