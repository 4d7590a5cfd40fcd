/*
 * Stand-in for Login with Amazon's User, not Amazon's code: the signed-in account's profile.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {
	private final String userId;
	private final String userName;

	User(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/** Gives the signed-in user, or an error when nobody is signed in. */
	public static void fetch(Context context, Listener<User, AuthError> listener) {
		User user = AuthorizationManager.signedIn;
		if (user != null) {
			listener.onSuccess(user);
		} else {
			listener.onError(new AuthError("no user signed in"));
		}
	}
}
