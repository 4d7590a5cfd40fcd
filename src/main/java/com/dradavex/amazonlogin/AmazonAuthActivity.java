/*
 * Static bridge between native code and the Amazon authorization API. onCreate must run first: it
 * stores the activity and registers a listener whose results come from interactive sign-in started
 * by authorize. getToken tries to reuse an existing grant; it fetches the profile when a token
 * comes back and falls back to authorize when none does. Every outcome is reported through the
 * native callbacks, with SetProfileData and SetAuthToken called before OnSuccess.
 */
package com.dradavex.amazonlogin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

public class AmazonAuthActivity {
	/**
	 * Shared by all the static methods; it stays null until onCreate has run.
	 */
	private static Activity activity = null;
	private static RequestContext requestContext = null;
	public static void onCreate(Bundle savedInstanceState, Activity activity) {
		Log.d("AmazonAuthActivity", "onCreate");
		AmazonAuthActivity.activity = activity;
		requestContext = RequestContext.create(activity);
		// Receives the outcome of every authorize() call made through this context.
		requestContext.registerListener(new AuthorizeListener() {
			@Override
			public void onSuccess(final AuthorizeResult authorizeResult) {
				Log.d("AmazonAuthActivity", "authorize onSuccess");
				User user = authorizeResult.getUser();
				SetProfileData(user.getUserId(), user.getUserName());
				// The profile and the token are pushed before OnSuccess, so the native side
				// already holds them when it is notified.
				SetAuthToken(authorizeResult.getAccessToken());
				OnSuccess();
			}

			@Override
			public void onError(final AuthError authError) {
				Log.d("AmazonAuthActivity", "authorize onError");
				OnError();
			}

			@Override
			public void onCancel(final AuthCancellation cancellation) {
				Log.d("AmazonAuthActivity", "authorize onCancel");
				OnCancel();
			}
		});
	}

	public static void onResume() {
		Log.d("AmazonAuthActivity", "onResume");
		// Forwards the lifecycle event that the request context needs to complete a pending
		// authorize flow once the activity is in front again.
		requestContext.onResume();
	}

	public static void authorize() {
		Log.d("AmazonAuthActivity", "authorize");
		// Asks for the profile and user id scopes with user data returned, so the result carries
		// the User read in the listener's onSuccess.
		AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
		.addScopes(ProfileScope.profile(), ProfileScope.userId())
		.shouldReturnUserData(true)
		.forGrantType(AuthorizeRequest.GrantType.ACCESS_TOKEN)
		.build());
	}
	
	public static void getToken() {
		Log.d("AmazonAuthActivity", "getToken");
		// Same scopes as authorize, so that a grant made there can satisfy this token request.
		final Scope[] scopes = new Scope[] {
				ProfileScope.profile(),
				ProfileScope.userId()};
		AuthorizationManager.getToken(activity, scopes, new Listener<AuthorizeResult, AuthError>() {

			public void onSuccess(AuthorizeResult result)
			{
				if (result.getAccessToken() != null) {
					Log.d("AmazonAuthActivity", "getToken- onSuccess");
					fetchUserProfile(result.getAccessToken());
				}
				else {
					// The native side hears of the failure first, and then interactive sign-in
					// starts; its result arrives through the listener registered in onCreate.
					Log.d("AmazonAuthActivity", "FAILED to get TOKEN");
					OnTokenAuthFailed();
					authorize();
				}
			}

			@Override
			public void onError(AuthError ae) {
				Log.d("AmazonAuthActivity", "onError - getToken - no user logged in");
				OnError();
			}

		});
	}
	
	/**
	 * The token is captured so it can be passed on together with the profile once the fetch
	 * completes.
	 */
	private static void fetchUserProfile(final String token) {
		Log.d("AmazonAuthActivity", "fetchUserProfile");
		User.fetch(activity, new Listener<User, AuthError>() {

			@Override
			public void onSuccess(final User user) {
				Log.d("AmazonAuthActivity", "onSuccess - fetchUserProfile");
				SetProfileData(user.getUserId(), user.getUserName());
				SetAuthToken(token);
				OnSuccess();
			}

			@Override
			public void onError(final AuthError ae) {
				Log.d("AmazonAuthActivity", "onError - fetchUserProfile");
				OnError();
			}
		});
	}
	
	public static void logout() {
		AuthorizationManager.signOut(activity, new Listener<Void, AuthError>() {

			public void onSuccess(Void v)
			{
				Log.d("AmazonAuthActivity", "logout - onSuccess");
				OnLogoutSuccess();
			}

			@Override
			public void onError(AuthError ae) {
				Log.d("AmazonAuthActivity", "logout - onError");
				OnLogoutError();
				
			}

		});
	}
	
	/**
	 * Implemented in native code through JNI; calling them before the native side defines them
	 * throws UnsatisfiedLinkError.
	 */
	public static native void OnSuccess();
	public static native void OnError();
	public static native void OnCancel();
	public static native void OnTokenAuthFailed();
	public static native void OnLogoutSuccess();
	public static native void OnLogoutError();
	public static native void SetProfileData(String id, String name);
	public static native void SetAuthToken(String token);
	
}
