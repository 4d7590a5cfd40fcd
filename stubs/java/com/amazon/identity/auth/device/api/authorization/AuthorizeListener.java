/*
 * Stand-in for Login with Amazon's AuthorizeListener, not Amazon's code: hears the outcome of
 * AuthorizationManager.authorize through the RequestContext it is registered with.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {
	public abstract void onSuccess(AuthorizeResult result);

	public abstract void onError(AuthError error);

	public abstract void onCancel(AuthCancellation cancellation);
}
