/*
 * Stand-in for Login with Amazon's AuthorizationManager, not Amazon's code and no Amazon service.
 * A plain signed-in/signed-out account: authorize signs a stand-in user in and its result waits in
 * the RequestContext until the activity resumes (as after the sign-in page); getToken gives the
 * user's token, or null when signed out; signOut signs out.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

public class AuthorizationManager {
	static User signedIn;
	private static String token;

	public static void authorize(AuthorizeRequest request) {
		if (signedIn == null) {
			signedIn = new User("amzn1.account.standin", "Stand-in User");
			token = "Atza|" + UUID.randomUUID();
		}
		request.context.deliver(new AuthorizeResult(token, request.returnUserData ? signedIn : null));
	}

	public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
		listener.onSuccess(new AuthorizeResult(signedIn != null ? token : null, null));
	}

	public static void signOut(Context context, Listener<Void, AuthError> listener) {
		signedIn = null;
		token = null;
		listener.onSuccess(null);
	}
}
