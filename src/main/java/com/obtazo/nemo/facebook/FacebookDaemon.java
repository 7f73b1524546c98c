/*
 * Wraps Facebook Graph calls for the signed-in user: fetching the profile into a FacebookUser,
 * listing friends, fetching the profile picture and importing friends as one-way friends. Graph
 * requests use the SDK's current access token and the blocking executeAndWait, so they belong off
 * the main thread. getMe and connectToFacebook wrap that work in futures. Both friend imports end
 * in importOneWayFriends.
 */
package com.obtazo.nemo.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.facebook.FacebookFriend;
import com.obtazo.nemo.friend.facebook.FacebookGraphUser;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class FacebookDaemon {

	private static final Logger logger = Logger.getInstance(FacebookDaemon.class);
	
	/**
	 * Upper bound on friends kept from one Graph response; extra entries are dropped.
	 */
	private static final int MAX_OF_FACEBOOK_FRIENDS = 1000;

	public static String getAppInviteLink() {
		return "https://fb.me/APP_LINK_ID";
	}
	
	/**
	 * Downloads the picture into a temp file, crops it to a 250-pixel square and rewrites that
	 * same file as JPEG. Returns null for a blank URL, for an image that fails to decode, or after
	 * an IOException, which is only logged.
	 */
	public File findMyPicture(String pictureUrl) throws AsyncException {
		File myPictureFile = null;
		if(!StringUtils.isBlank(pictureUrl)) {
			try {
				File tempFile = NemoManagers.nemoFileService.getTempFile();
				NemoManagers.httpService.download(pictureUrl, tempFile);
				Bitmap squaredBitmap = ImageUtils.decodeAndCropAsSquare(tempFile, 250);
				if (squaredBitmap != null) {
					ImageUtils.compressBitmapTo(Bitmap.CompressFormat.JPEG, squaredBitmap, tempFile);
					myPictureFile = tempFile;
				}
			} catch (IOException ignore) {
				logger.debug(ignore.getLocalizedMessage(), ignore);
			}
		}
		return myPictureFile;
	}
	
	public List<Account> importFacebookOneWayFriends()
			throws AsyncException {
		GraphResponse graphResponse = listMyFriends();
		return importOneWayFriends(parseFacebookFriends(graphResponse));
	}

	/**
	 * Same as importFacebookOneWayFriends(), with the friends listed through an open read session.
	 */
	public List<Account> importFacebookOneWayFriends(FacebookSession.FacebookReadRequest facebookReadRequest)
			throws AsyncException {
		// Session friends supply only an fbuid and a name, and each FacebookGraphUser is built
		// from those two values.
		List<FacebookGraphUser> facebookFriends = new ArrayList<>();
		for (FacebookFriend friend : facebookReadRequest.listFriends()) {
			facebookFriends.add(new FacebookGraphUser(friend.getFbuid(), friend.getName()));
		}
		return importOneWayFriends(facebookFriends);
	}

	private List<Account> importOneWayFriends(List<FacebookGraphUser> facebookFriends) throws AsyncException {
		List<Account> newFriends = NemoManagers.friendManager.importFromFacebookFriends(facebookFriends);
		// Sending messages, the broadcast and the status-bar notice are all skipped when nothing
		// new was imported.
		if (!newFriends.isEmpty()) {
			NemoManagers.friendManager.sendBecomeOneWayFriendMessages(newFriends);
			NemoManagers.broadcastService.broadcastFriendImported();
			NemoManagers.notifyManager.notifyNewFriendFromImportContactsOnStatusBar(newFriends);
		}
		return newFriends;
	}
	
	private List<FacebookGraphUser> parseFacebookFriends(
			GraphResponse graphResponse) {
		JSONObject friendsJsonObject = graphResponse.getJSONObject();
		ObjectMapper mapper = new ObjectMapper();
		List<FacebookGraphUser> facebookUsers;
		try {
			// The data array is read back as a JSON string so Jackson can map it straight to a
			// list of FacebookGraphUser.
			String json = friendsJsonObject.getString("data");
			JavaType javaType = mapper.getTypeFactory().constructCollectionType(List.class, FacebookGraphUser.class);
			facebookUsers = mapper.readValue(json, javaType);
			if(facebookUsers.size() > MAX_OF_FACEBOOK_FRIENDS) {
				// subList gives a view of the first 1000 entries; for example, 1200 parsed friends
				// yield 1000.
				facebookUsers = facebookUsers.subList(0, MAX_OF_FACEBOOK_FRIENDS);
			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
			// A missing data field or malformed JSON yields an empty list, so callers see no
			// friends instead of an error.
			facebookUsers = new ArrayList<>();
		}
		return facebookUsers;
	}
	
	private GraphResponse listMyFriends() throws FacebookAsyncException {
		// Only this single response is read; no further pages are requested.
		GraphRequest friendsRequest = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me/friends",
				null,
				HttpMethod.GET,
				null
				);
		GraphResponse graphResponse = friendsRequest.executeAndWait();
		return graphResponse;
	}

	public List<FacebookGraphUser> listFacebookFriends() throws FacebookAsyncException {
		GraphResponse graphResponse = listMyFriends();
		return parseFacebookFriends(graphResponse);
	}
	
	/**
	 * Starts loading the stored Facebook user's picture into the image cache, so the screens that
	 * show it later need not wait.
	 */
	public void preloadMyPicture() throws AsyncException {
		String fbuid = NemoManagers.pref.getFbuid();
		if (!StringUtils.isBlank(fbuid)) {
			// A FacebookGraphUser built from the fbuid alone is enough to derive the picture URL.
			NemoManagers.volleyEnv.imageLoaderDownload(new FacebookGraphUser(fbuid, null).getPictureUrl());
		}
	}

	public boolean updateMyAccountIconWithFacebookIcon(Context context, String pictureUrl) throws AsyncException {
		File myPictureFile = findMyPicture(pictureUrl);
		// false means no picture was obtained, which covers blank URLs and download or decode
		// failures.
		if(myPictureFile == null) {
			return false;
		} else {
			return NemoManagers.userManager.updateMyAccountIcon(context, myPictureFile);
		}
	}
	
	public IFuture<FacebookUser> getMe() {
		// The blocking me request runs through Futures.async, and its JSON is then mapped to a
		// FacebookUser.
		return Futures.async(NemoManagers.facebookDaemon::newMeRequest).flatMap((GraphResponse graphResponse) -> {
    		ObjectMapper mapper = new ObjectMapper();
    		IFuture<FacebookUser> future;
    		try {
    			JSONObject JSONObject = graphResponse.getJSONObject();
    			FacebookUser facebookUser = mapper.readValue(JSONObject.toString(), FacebookUser.class);
    			// The picture URL is nested under picture.data.url, so it is set separately after
    			// mapping.
    			facebookUser.setPictureUrl(JSONObject.getJSONObject("picture").getJSONObject("data").getString("url"));
    			future = Futures.value(facebookUser);
    		} catch(IOException e) {
    			future = Futures.error(e);
    		} catch(JSONException e) {
    			future = Futures.error(e);
    		}
    	
    		return future;
		});
	}

	/**
	 * Fetches the current Facebook user and connects it to the logged-in account.
	 */
	public IFuture<Void> connectToFacebook() {
		IFuture<FacebookUser> future = NemoManagers.facebookDaemon.getMe();
		return future.flatMap(facebookUser->{
			// Links the Facebook user to the uid stored in preferences; flatMap makes the
			// userManager call's future the result.
			return NemoManagers.userManager.connectToFacebook(NemoManagers.pref.getUid(), facebookUser);
		});
		
	}
	
	final GraphResponse newMeRequest() {
		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					// The callback stays empty because executeAndWait returns the response
					// directly.
					@Override
					public void onCompleted(JSONObject object, GraphResponse result) {
						// nothing
					}
				});
		Bundle parameters = new Bundle();
		String pictureSize = String.valueOf(250);
		// Asks for a 250 by 250 picture, the same size findMyPicture crops to.
		parameters.putString("fields", "id,name,gender,birthday,locale,picture.width(" + pictureSize + ").height(" + pictureSize + ")");
		request.setParameters(parameters);
		return request.executeAndWait();
	}
	
	
}
