/*
 * Performs a Facebook login with read permissions, then fetches the user's profile through a Graph
 * "me" request and reports the outcome to an OnGetSocialAccount listener. getSocialAccount stores
 * the listener, registers a fresh CallbackManager with the LoginManager and starts the login. The
 * login result reaches that callback only when the host forwards onActivityResult. The profile
 * request then runs asynchronously and ends in onGetSocialAccountSuccess or
 * onGetSocialAccountError. All callbacks read the shared listener field, so a second
 * getSocialAccount call sends pending results to the newer listener.
 */
package com.sydelix.lcm.socialprovider.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookSocialProvider {

	private static final String TAG = FacebookSocialProvider.class.getSimpleName();

	/**
	 * Codes passed as the errorCode of onGetSocialAccountError, one for each failure point below.
	 */
	public static class ErrorCode {
		public static int PARAM_ERROR = 701;
		public static int LOGIN_FAILED = 702;
		public static int FETCH_USER_INFO_FAILED = 703;
		public static int LOGIN_CANCELED = 704;
	}

	/**
	 * Read permissions requested at login; the constructor wraps them as a fixed-size list.
	 */
	private static final String[] PERMISSION_ARRAY = {"public_profile", "user_birthday", "email"};
	private CallbackManager callbackManager;
	private List<String> permissions;
	/**
	 * Set on every getSocialAccount call, before the null checks, and read by the three login
	 * callbacks and the profile callback.
	 */
	private OnGetSocialAccount onGetSocialAccount;

	public FacebookSocialProvider(Activity activity) {
		SPLog.init(activity);
		permissions = Arrays.asList(PERMISSION_ARRAY);
	}

	public void getSocialAccount(Activity activity, OnGetSocialAccount onGetSocialAccount) {
		SPLog.d(TAG, "invoke getSocialAccount()");
		this.onGetSocialAccount = onGetSocialAccount;
		// With a null activity but a listener, the listener gets PARAM_ERROR. With a null listener
		// nothing is reported and the method just returns.
		if (activity == null || onGetSocialAccount == null) {
			if (this.onGetSocialAccount != null) {
				this.onGetSocialAccount.onGetSocialAccountError(ErrorCode.PARAM_ERROR,
					"activity & onGetSocialAccount could not bu null.");
			}
			return;
		}

		init(activity);
		doLogin(activity);
	}

	private void init(Activity activity) {
		SPLog.d(TAG, "do init");
		// Runs on every login attempt, so each call creates a new CallbackManager and registers a
		// new callback with the shared LoginManager.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResults) {
				//Request user profile.
				GraphRequest request = GraphRequest.newMeRequest(
					loginResults.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(
							JSONObject object,
							GraphResponse response) {
							SPLog.d(TAG, response.toString());
							if (response.getError() == null) {
								// optString returns an empty string for any field missing from the
								// response, so absent profile fields reach FacebookGraphUser as ""
								// rather than null.
								JSONObject userJson = response.getJSONObject();
								FacebookGraphUser graphUser = new FacebookGraphUser(loginResults.getAccessToken(),
									userJson.optString("id"),
									userJson.optString("birthday"), userJson.optString("name"), userJson.optString("gender"),
									userJson.optString("link"), userJson.optString("locale"));

								onGetSocialAccount.onGetSocialAccountSuccess(graphUser.toJson());
							} else {
								String errorMsg = "Fetching facebook user profile failed";
								SPLog.e(TAG, errorMsg);
								SPLog.e(TAG, response.getError().toString());
								onGetSocialAccount.onGetSocialAccountError(ErrorCode.FETCH_USER_INFO_FAILED,
									response.getError().toString());
							}
						}

					});
				// Lists the profile attributes the request asks for; the keys read in the callback
				// above come from this list.
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,email,gender,birthday,link,locale");
				request.setParameters(parameters);
				// Runs off the calling thread; the GraphJSONObjectCallback above fires when the
				// response arrives.
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				SPLog.w(TAG, "facebook login canceled");
				onGetSocialAccount.onGetSocialAccountError(ErrorCode.LOGIN_CANCELED, "User canceled login.");
			}

			@Override
			public void onError(FacebookException e) {
				SPLog.e(TAG, "facebook login failed error");
				onGetSocialAccount.onGetSocialAccountError(ErrorCode.LOGIN_FAILED, e.getMessage());
			}

		});
	}

	private void doLogin(Activity activity) {
		SPLog.d(TAG, "do login");
		LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		SPLog.d(TAG, "onActivityResult");
		// Null until the first getSocialAccount call, so results that arrive before any login
		// attempt are dropped.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * These hooks exist so the reflective lookups in SocialProvider find a method; they only log.
	 */
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		SPLog.d(TAG, "onSaveInstanceState");
	}

	public void onResume(Activity activity) {
		SPLog.d(TAG, "onResume");
	}

	public void onPause(Activity activity) {
		SPLog.d(TAG, "onPause");
	}

}
