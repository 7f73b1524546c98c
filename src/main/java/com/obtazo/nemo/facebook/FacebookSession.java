/*
 * Wraps one Facebook SDK session tied to an Activity. It opens the session with either read or
 * publish permissions and hands callers request objects whose Graph API calls run through that
 * session. The activity must forward its results through onActivityResult so the SDK can finish
 * login and fire the status callback. On a failed open the session is replaced with a fresh one so
 * another attempt can be made; on success the opened flag is set and any later open call throws. A
 * read open may first register the user with the Nemo server on a background task before reporting
 * success, and Graph calls block on executeAndWait.
 */
package com.obtazo.nemo.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.widget.WebDialog;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.facebook.FacebookFriend;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.FacebookAlreadyInUseException;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FacebookSession {
	/**
	 * Results of the feed dialog: onCancel covers both a cancel exception and a finished dialog
	 * with no post_id.
	 */
	public interface IFacebookDialogCallback {
		void onComplete();

		void onCancel();

		void onError();
	}
	/**
	 * Handle given to IFacebookPublishSessionCallback.onOpened; its calls use the outer class's
	 * current session.
	 */
	public class FacebookPublishRequest {
		/**
		 * Opens the file read-only and posts it as "picture" to me/photos, blocking until the
		 * request finishes. A FileNotFoundException from open escapes before any request is sent;
		 * request errors and empty responses become FacebookAsyncException after logging.
		 */
		public void uploadPhoto(String caption, File mediaFile) throws FileNotFoundException, FacebookAsyncException {
			ParcelFileDescriptor descriptor =  ParcelFileDescriptor.open(mediaFile, ParcelFileDescriptor.MODE_READ_ONLY);
			Bundle parameters = new Bundle();
			parameters.putParcelable("picture", descriptor);
			// isBlank treats null, "" and whitespace-only the same, so no caption key is sent in
			// those cases.
			if (!StringUtils.isBlank(caption)) {
				parameters.putString("caption", caption);
			}
			Response response = execute("me" + "/" + "photos", parameters, HttpMethod.POST);
			// execute has already thrown on an error response; this catches a success that carries
			// no body.
			if (response.getGraphObject() == null) {
				FacebookRpcException e = new FacebookRpcException("Empty return");
				logger.error(e.getLocalizedMessage());
				CrittercismService.getInstance().logException(e);
				throw new FacebookAsyncException();
			}
		}
	}
	/**
	 * Handle given to IFacebookReadSessionCallback.onOpened; its dialog, query and logout calls
	 * use the outer class's current session.
	 */
	public class FacebookReadRequest {
		/**
		 * Builds a feed dialog on the current session from the given parameters and maps its
		 * single completion result onto the callback.
		 */
		private void dialog(Context context, Bundle params, final IFacebookDialogCallback facebookDialogCallback) {
			WebDialog dialog =
				new WebDialog.FeedDialogBuilder(context, session, params)
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// The SDK reports a user cancel as FacebookOperationCanceledException; any
					// other exception is logged and reported as an error.
					if (error != null) {
                        if (error instanceof FacebookOperationCanceledException) {
                        	// cancel
                        	facebookDialogCallback.onCancel();
                        } else {
                        	// error
                        	logger.error("unable to open FB session", error);
                        	CrittercismService.getInstance().logException(error);
                        	facebookDialogCallback.onError();
                        }
					} else {
						// With no error, post_id tells a share apart from a dismissal: a null id
						// counts as cancel.
						String postId = values.getString("post_id");
						if (postId == null) {
							// User clicked the Cancel button
							facebookDialogCallback.onCancel();
						} else {
							// User clicked the Share button
							facebookDialogCallback.onComplete();
						}
					}
				}

			}).build();
			dialog.show();
		}
		/**
		 * Each value is stored under its key as passed, nulls included, and shown through the
		 * private dialog.
		 */
		public void dialog(Context context, String caption, String description, String name, String link, final IFacebookDialogCallback facebookDialogCallback) {
			Bundle params = new Bundle();
			params.putString("name", name);
			params.putString("caption", caption);
			params.putString("description", description);
			params.putString("link", link);
			dialog(context, params, facebookDialogCallback);
		}
		/**
		 * Same as the overload above, with an extra "to" parameter added to the bundle.
		 */
		public void dialog(Context context, String to, String caption, String description, String name, String link, final IFacebookDialogCallback facebookDialogCallback) {
			Bundle params = new Bundle();
			params.putString("to", to);
			params.putString("name", name);
			params.putString("caption", caption);
			params.putString("description", description);
			params.putString("link", link);
			dialog(context, params, facebookDialogCallback);
		}
		
		/**
		 * Reads the token from whatever session the outer class holds now, which after a logout is
		 * a fresh unopened one.
		 */
		public String getAccessToken() {
			return session.getAccessToken();
		}

		/**
		 * One request to me/friends through queryDataList, mapping each entry's id and name to a
		 * FacebookFriend; an empty data array gives an empty list.
		 */
		public List<FacebookFriend> listFriends() throws FacebookAsyncException {
			GraphObjectList<GraphObject> graphObjs = queryDataList("me" + "/" + "friends");
			List<FacebookFriend> friends = new ArrayList<FacebookFriend>(graphObjs.size());
			for(GraphObject graphObj:graphObjs) {
				// Both properties are cast to String; a missing property yields null rather than
				// an error.
				String fbuid = (String)graphObj.getProperty("id");
				String name = (String)graphObj.getProperty("name");
				FacebookFriend friend = new FacebookFriend(fbuid, name);
				friends.add(friend);
			}
			return friends;
		}

		/**
		 * Goes through the outer logout, which clears the token and swaps in a new session; the
		 * opened flag is left as it was.
		 */
		public void logout() {
			FacebookSession.this.logout();
		}

		/**
		 * Fetches the "me" object and wraps it in FacebookUser; any exception from that
		 * constructor is logged and turned into FacebookAsyncException.
		 */
		public FacebookUser me() throws FacebookAsyncException {
			GraphObject graphObj = 	query("me");

			FacebookUser user;
			try {
				user = new FacebookUser(graphObj);
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage());
				CrittercismService.getInstance().logException(e);
				throw new FacebookAsyncException();
			}
			return user;
		}
	}
	public interface IFacebookPublishSessionCallback {
		void onCancel();

		void onError();

		void onOpened(FacebookPublishRequest facebookPublishRequest);
	}

	/**
	 * onFacebookAlreadyInUse receives a message already localized from string resources.
	 */
	public interface IFacebookReadSessionCallback {
		void onCancel();

		void onError();

		void onFacebookAlreadyInUse(String errorMessage);

		void onOpened(FacebookReadRequest facebookReadRequest);
	}

	private static final Logger logger = Logger.getInstance(FacebookSession.class);

	/**
	 * Exceptions from the app events logger are swallowed so activation never breaks the caller.
	 */
	public static void activateApp(Context context) {
		try {
			AppEventsLogger.activateApp(context);
		} catch(Exception e) {
			// Ignore
		}
	}

	public static void deactivateApp(Context context) {
		try {
			AppEventsLogger.deactivateApp(context);
		} catch(Exception e) {
			// Ignore
		}
	}

	/**
	 * Set only once an open fully succeeds; both open methods check it and throw
	 * IllegalStateException. It is written from the SDK callback or from the registration
	 * background task.
	 */
	private boolean opened = false;

	private final Activity activity;
	/**
	 * Never reopened after a failure: createNewSession replaces it after each failed open, each
	 * failed registration and each logout.
	 */
	private Session session;

	/**
	 * The session is built at once, so an open call can follow construction directly.
	 */
	public FacebookSession(Activity activity) {
		this.activity = activity;

		createNewSession();
	}

	/**
	 * Opens with the publish permissions from FacebookEnv. The request code must match the one the
	 * activity passes back to onActivityResult.
	 */
	public void asyncOpenForPublish(int authorizeRequestCode, final IFacebookPublishSessionCallback facebookPublishSessionCallback) throws IllegalStateException {
		if (opened) {
			throw new IllegalStateException("Can't open Facebook session twice");
		}
		session.openForPublish(new Session.OpenRequest(activity)
                .setRequestCode(authorizeRequestCode)
                .setPermissions(FacebookEnv.getInstance().getPublishPermissions())
                .setCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
                        if (exception != null) {
                        	// A fresh session is created before notifying, so the callback can
                        	// start a new open on it.
                        	createNewSession();
                        	if (exception instanceof FacebookOperationCanceledException) {
                        		// cancel
                        		logger.warn("user cancelled", exception);
                        		facebookPublishSessionCallback.onCancel();
                        	} else {
                        		// error
                        		logger.error("unable to open FB session", exception);
                        		CrittercismService.getInstance().logException(exception);
                        		facebookPublishSessionCallback.onError();
                        	}
                        } else if(session.isOpened()) {
                        	facebookPublishSessionCallback.onOpened(new FacebookPublishRequest());
                        	// a flag to indicate the asyncOpenForPublish be called
                    		opened = true;
                        }
					}
				})
        );
	}

	/**
	 * Opens with the read permissions from FacebookEnv. registerToNemoServer asks for server
	 * registration on the first connection before success is reported.
	 */
	public void asyncOpenForRead(final boolean registerToNemoServer, int authorizeRequestCode, final IFacebookReadSessionCallback facebookReadSessionCallback) throws IllegalStateException {
		if (opened) {
			throw new IllegalStateException("Can't open Facebook session twice");
		}
		session.openForRead(new Session.OpenRequest(activity)
                .setRequestCode(authorizeRequestCode)
                .setPermissions(FacebookEnv.getInstance().getReadPermissions())
                .setCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
                        if (exception != null) {
                        	createNewSession();
                        	if (exception instanceof FacebookOperationCanceledException) {
                        		// cancel
                        		logger.warn("user cancelled", exception);
                        		facebookReadSessionCallback.onCancel();
                        	} else {
                        		// error
                        		logger.error("unable to open FB session", exception);
                        		CrittercismService.getInstance().logException(exception);
                        		facebookReadSessionCallback.onError();
                        	}
                        } else if(session.isOpened()) {
                			FacebookReadRequest facebookReadRequest = new FacebookReadRequest();
                			// Registration runs only when the preferences say Facebook was never
                			// connected and the caller asked for it. For example, with a stored
                			// connected flag, success is reported at once even when
                			// registerToNemoServer is true.
                			if (!isFacebookConnectedBefore() && registerToNemoServer) {
                				registerFacebookUserToNemoServer(facebookReadRequest, facebookReadSessionCallback);
                			} else {
                				// a flag to indicate the asyncOpenForRead be called
                    			opened = true;
                    			facebookReadSessionCallback.onOpened(facebookReadRequest);
                			}
                        }
					}
				})
        );
	}

	/**
	 * Builds an unopened session for the app id from FacebookEnv.
	 */
	private void createNewSession() {
		session = new Session.Builder(activity).setApplicationId(FacebookEnv.getInstance().getAppId()).build();
	}

	/**
	 * Blocking GET on graphPath. The FacebookAsyncException thrown for an error response is itself
	 * caught by the catch below, so that error is logged twice before a new FacebookAsyncException
	 * leaves.
	 */
	private Response execute(String graphPath) throws FacebookAsyncException {
		Response response;
		try {
			response = new Request(session, graphPath).executeAndWait();
			if (response.getError() != null) {
				FacebookRpcException e = null;
				if (response.getError().getException() != null) {
					e = new FacebookRpcException(response.getError().getErrorMessage(), response.getError().getException());
				} else {
					e = new FacebookRpcException(response.getError().getErrorMessage());
				}
				logger.error(e.getLocalizedMessage());
				CrittercismService.getInstance().logException(e);
				throw new FacebookAsyncException();
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			CrittercismService.getInstance().logException(e);
			throw new FacebookAsyncException();
		}
		return response;
	}

	/**
	 * Same flow as the GET version, with explicit parameters and HTTP method; it is used for the
	 * photo upload POST.
	 */
	private Response execute(String graphPath, Bundle parameters, HttpMethod httpMethod) throws FacebookAsyncException {
		Response response;
		try {
			response = new Request(session, graphPath, parameters, httpMethod).executeAndWait();
			if (response.getError() != null) {
				FacebookRpcException e = null;
				if (response.getError().getException() != null) {
					e = new FacebookRpcException(response.getError().getErrorMessage(), response.getError().getException());
				} else {
					e = new FacebookRpcException(response.getError().getErrorMessage());
				}
				logger.error(e.getLocalizedMessage());
				CrittercismService.getInstance().logException(e);
				throw new FacebookAsyncException();
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			CrittercismService.getInstance().logException(e);
			throw new FacebookAsyncException();
		}
		return response;
	}

	/**
	 * Read from stored preferences; setFacebookUidInPerf and connectToFacebook run during
	 * registration.
	 */
	private boolean isFacebookConnectedBefore() {
		return NemoManagers.pref.isFacebookConnected();
	}

	/**
	 * Clears the cached token so the next open asks again, then replaces the closed session.
	 */
	private void logout() {
		session.closeAndClearTokenInformation();

		createNewSession();
	}

	/**
	 * Must be called from the activity's onActivityResult; without it the login result never
	 * reaches the status callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        session.onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Fails if the response has no graph object, so callers always get a non-null GraphObject.
	 */
	private GraphObject query(String graphPath) throws FacebookAsyncException {
		Response response = execute(graphPath);
		if (response.getGraphObject() == null) {
			FacebookRpcException e = new FacebookRpcException("Empty return");
			logger.error(e.getLocalizedMessage());
			CrittercismService.getInstance().logException(e);
			throw new FacebookAsyncException();
		}

		return response.getGraphObject();
	}

	/**
	 * Reads the response as a wrapper holding a data array; a missing wrapper or a missing data
	 * array both throw, so callers never get null.
	 */
	private GraphObjectList<GraphObject> queryDataList(String graphPath) throws FacebookAsyncException {
		Response response = execute(graphPath);
		GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
		if (multiResult == null) {
			FacebookRpcException e = new FacebookRpcException("Empty return");
			logger.error(e.getLocalizedMessage());
			CrittercismService.getInstance().logException(e);
			throw new FacebookAsyncException();
		}
		GraphObjectList<GraphObject> graphObjs = multiResult.getData();
		if (graphObjs == null) {
			FacebookRpcException e = new FacebookRpcException("Empty return");
			logger.error(e.getLocalizedMessage());
			CrittercismService.getInstance().logException(e);
			throw new FacebookAsyncException();
		}
		return graphObjs;
	}

	/**
	 * Reads a top-level list from the response; a null list throws FacebookAsyncException.
	 */
	private List<GraphObject> queryList(String graphPath) throws FacebookAsyncException {
		Response response = execute(graphPath);
		if (response.getGraphObjectList() == null) {
			FacebookRpcException e = new FacebookRpcException("Empty return");
			logger.error(e.getLocalizedMessage());
			CrittercismService.getInstance().logException(e);
			throw new FacebookAsyncException();
		}
		return response.getGraphObjectList();
	}

	/**
	 * Runs the "me" fetch and the server connect on an RpcAsyncTask, then reports the result
	 * through the read callback on the post-execute hooks.
	 */
	private void registerFacebookUserToNemoServer(final FacebookReadRequest facebookReadRequest, final IFacebookReadSessionCallback facebookReadSessionCallback) {
		RpcAsyncTask<Void, Void, Void> work = new RpcAsyncTask<Void, Void, Void>(activity, false) {
			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				FacebookUser facebookUser = facebookReadRequest.me();
				// Sends the stored Nemo uid with the Facebook id, gender, birthday and locale; a
				// DomainException from here reaches the DomainException hook.
				NemoManagers.userManager.connectToFacebook(NemoManagers.pref.getUid(), facebookUser.getFbuid(), facebookUser.getGender(), facebookUser.getBirthday(), facebookUser.getLocale());
				setFacebookUidInPerf(facebookUser.getFbuid());

				// a flag to indicate the asyncOpenForRead be called
    			FacebookSession.this.opened = true;
    			return null;
			}

			@Override
			protected void postExecute() {}

			@Override
			protected void postExecuteFail(AsyncException e) {
				// Replaces the session before reporting, so the failed one is not reused; both
				// branches end in onError.
				createNewSession();
				if (e instanceof FacebookAsyncException) {
				    logger.error("unable to open FB session", e);
                	CrittercismService.getInstance().logException(e);
                	facebookReadSessionCallback.onError();
				} else {
					logger.error(e.getLocalizedMessage(), e);
					CrittercismService.getInstance().logException(e);
					facebookReadSessionCallback.onError();
				}
			}

			@Override
			protected void postExecuteFail(DomainException e) {
				createNewSession();
				// Looks up the string resource named by the exception's i18n key and formats it
				// with the nickname already using this account.
				if (e instanceof FacebookAlreadyInUseException) {
					FacebookAlreadyInUseException faiue = (FacebookAlreadyInUseException)e;
					int resId = Contexts.getStringResourceId(FacebookSession.this.activity, faiue.getI18nKey());
					String errorMsg = String.format(FacebookSession.this.activity.getString(resId), faiue.getNickname());
					facebookReadSessionCallback.onFacebookAlreadyInUse(errorMsg);
				} else {
					facebookReadSessionCallback.onError();
				}
			}

			@Override
			protected void postExecuteSuccess(Void result) {
				// Called only after doInBackground finished, by which time opened and the stored
				// fbuid are already set.
				facebookReadSessionCallback.onOpened(facebookReadRequest);
			}
		};
		work.execute();
	}

	/**
	 * Stores the Facebook id in the shared preferences.
	 */
	private void setFacebookUidInPerf(String fbuid) {
		NemoManagers.pref.setFbuid(fbuid);
	}
}
