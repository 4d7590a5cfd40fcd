/*
 * Stand-in for Login with Amazon's AuthorizeResult, not Amazon's code: the token and, when asked
 * for, the user.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
	private final String accessToken;
	private final User user;

	AuthorizeResult(String accessToken, User user) {
		this.accessToken = accessToken;
		this.user = user;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public User getUser() {
		return user;
	}
}
