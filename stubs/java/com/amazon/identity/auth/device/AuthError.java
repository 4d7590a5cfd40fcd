/*
 * Stand-in for Login with Amazon's AuthError (com.amazon.identity.auth.device), not Amazon's code:
 * the error handed to a listener's onError.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
	public AuthError(String message) {
		super(message);
	}
}
