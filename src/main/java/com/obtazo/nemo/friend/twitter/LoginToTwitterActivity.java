/*
 * Drives the three-legged OAuth flow in a web view. onLoggedInCreate points twitter4j at its
 * server, makes the Twitter client and fetches a request token in the background; its
 * authentication page then loads in the web view. When the page redirects to CALLBACK_URL the
 * verifier is read and exchanged for an access token in the background; the token is linked to the
 * account on the server and stored, and the friend list opens. Every failure goes through fail,
 * which records the step, shows a toast and closes.
 */
package com.obtazo.nemo.friend.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;

import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in to Twitter with OAuth in a web view. The credential is kept in Pref, the Twitter id is
 * connected to my account on the server, and the Twitter friend list opens.
 */
public class LoginToTwitterActivity extends BaseFragmentActivity {

	private static final String CALLBACK_URL = "cubie://twitter-login";
	private static final Logger logger = Logger.getInstance(LoginToTwitterActivity.class);

	private Twitter twitter;
	private RequestToken requestToken;
	private WebView webView;

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the callback redirect is intercepted; returning true keeps the web view
				// from loading it, while false lets other pages load normally.
				if (url.startsWith(CALLBACK_URL)) {
					String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					// A callback without oauth_verifier is reported as "denied".
					if (verifier == null) {
						fail("denied");
					} else {
						fetchAccessToken(verifier);
					}
					return true;
				}
				return false;
			}
		});
		useLocalServer();
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		fetchRequestToken();
	}

	/**
	 * With nemo.server naming a stand-in server (see ServerType.localServer), twitter4j's OAuth and
	 * REST addresses are the stand-in's Twitter paths. twitter4j reads them from its system
	 * properties once, when first used, so this runs before any use of it.
	 */
	static void useLocalServer() {
		String server = ServerType.localServer(null);
		if (server != null) {
			String base = "http://" + server + "/twitter/";
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		}
	}

	private void fetchRequestToken() {
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					// This network call runs off the main thread; a failure is logged and becomes
					// null.
					return twitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (TwitterException e) {
					logger.debug(e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken result) {
				if (result == null) {
					fail("request_token");
				} else {
					// requestToken is stored before the page loads, so it is set by the time
					// fetchAccessToken needs it on the callback.
					requestToken = result;
					webView.loadUrl(result.getAuthenticationURL());
				}
			}
		}.execute();
	}

	private void fetchAccessToken(final String verifier) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// The server link comes before the local save; if connectTwitter throws,
					// neither the credential nor the Twitter id is kept in Pref.
					NemoManagers.accountService.connectTwitter(NemoManagers.pref.getUid(), accessToken.getUserId(),
							Locale.getDefault().getLanguage());
					NemoManagers.pref.saveTwitterCredential(new TwitterAccessToken(accessToken.getToken(), accessToken.getTokenSecret()));
					NemoManagers.pref.setTwitterId(accessToken.getUserId());
					return true;
				} catch (TwitterException | AsyncException e) {
					logger.debug(e.getMessage());
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean connected) {
				if (connected) {
					AnalyticsServices.getInstance().connectToTwitter();
					startActivity(new Intent(LoginToTwitterActivity.this, TwitterFriendListActivity.class));
					finish();
				} else {
					fail("access_token");
				}
			}
		}.execute();
	}

	private void fail(String type) {
		// type names the failed step: "denied", "request_token" or "access_token".
		AnalyticsServices.getInstance().cancelOrFailOnLoginToTwitter(type);
		NemoUIs.showToast(this, R.string.error_twitter);
		finish();
	}
}
