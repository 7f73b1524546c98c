/*
 * Fills the create-article form from text shared into the app. It takes a link out of the shared
 * text, then either shows a YouTube preview for a youtu.be link or asks forumDaemon to resolve the
 * page. When the page resolves, it sets the title, appends a shortened URL and shows the page
 * image. This runs once from onCreateView, after the parent has built the inherited views.
 */
package com.obtazo.nemo.forum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.model.forum.page.PageDigestDto;
import com.obtazo.nemo.youtube.YoutubeVideo;
import com.obtazo.util.Tuple;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CreateArticleFromIntentFragment extends CreateArticleFragment
{
	
	private void resolvePageFromIntent()
	{
		// The analytics source is set before any early return, so blank or link-free text is still
		// tagged as a web share.
		from = IAnalyticsService.CreateArticleFrom.web_share.name();
		
		String text = getArguments().getString(Intent.EXTRA_TEXT);
		if(StringUtils.isBlank(text))
		{
			return;
		}
		
		final String link;
		String title;
		Pattern pattern = Pattern.compile(".*(http[^\\s]+).*", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(text);
		if(!matcher.matches())
		{
			return;
		}
		link = matcher.group(1);
		title = getArguments().getString(Intent.EXTRA_SUBJECT);
		
		Pattern youtubePattern = Pattern.compile("https?:\\/\\/youtu\\.be\\/(.*)");
		// This matches the whole shared text, not the extracted link, so the preview branch runs
		// only when the text is a single youtu.be URL; everything after the slash becomes the
		// video id.
		Matcher youtubeMatch = youtubePattern.matcher(text);
		if(youtubeMatch.matches())
		{
			String videoId = youtubeMatch.group(1);
			// The subject extra may be null, and only this branch uses it directly as the title.
			articleTitleEditText.setText(title);
			YoutubeVideo youtubeVideo = new YoutubeVideo();
			youtubeVideo.setId(videoId);
			showYoutubePreview(youtubeVideo);
			return;
		}
		
		addToSession(NemoManagers.forumDaemon.resolvePage(link, title))
			.consume((PageDigestDto pageDigest)->
			{
				articleTitleEditText.setText(pageDigest.getTitle());				
				// The image and short-URL lookups run side by side, and neither waits on the
				// other.
				Futures.wait(populatePageImage(pageDigest), populateShortenUrl(pageDigest)).whenComplete(()->{
				});
			});
	}

	private IFuture<Void> populateShortenUrl(PageDigestDto pageDigest)
	{
		// A null short URL falls back to the page's own URL, so a line is always appended.
		return addToSession(NemoManagers.forumDaemon.bitly(pageDigest.getUrl())).map((String shortUrl)->{
			if(shortUrl == null)
			{
				return pageDigest.getUrl();
			}
			return shortUrl;
		}).consume((String shortenUrl)->
		{
			// The URL goes on a new line after the title that the resolve step already set.
			articleTitleEditText.setText(articleTitleEditText.getText() + "\n" + shortenUrl);
		});
	}

	private IFuture<Void> populatePageImage(PageDigestDto pageDigest)
	{
		return addToSession(NemoManagers.forumDaemon.downloadImageAsUri(pageDigest.getImageUrl())).consume((Tuple<Bitmap, Uri> resolved)->
		{
			if(resolved == null)
			{
				return;
			}
			//avoid very large image which fills the screen.
			if(resolved.getFirst().getHeight() / resolved.getFirst().getWidth() <= 3)
			{
				showSelectedImageView(PictureInfo.createPseudo(resolved.getSecond()));
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		this.resolvePageFromIntent();
		
		return root;
	}
}
