/*
 * Stand-in for Login with Amazon's RequestContext, not Amazon's code: holds the activity's
 * AuthorizeListener and hands it an authorization result when the activity resumes.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

public class RequestContext {
	private AuthorizeListener listener;
	private AuthorizeResult pending;

	private RequestContext() {
	}

	public static RequestContext create(Activity activity) {
		return new RequestContext();
	}

	public void registerListener(AuthorizeListener listener) {
		this.listener = listener;
	}

	/** Keeps an authorization result for the listener until the next onResume. */
	public void deliver(AuthorizeResult result) {
		pending = result;
	}

	public void onResume() {
		AuthorizeResult result = pending;
		pending = null;
		if (result != null && listener != null) {
			listener.onSuccess(result);
		}
	}
}
