/*
 * Stand-in for Login with Amazon's AuthCancellation, not Amazon's code: an authorization the user
 * cancelled.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
