/*
 * Stand-in for Login with Amazon's AuthorizeRequest, not Amazon's code: what authorize asks for,
 * built for a RequestContext.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthorizeRequest {
	public enum GrantType { ACCESS_TOKEN, AUTHORIZATION_CODE }

	final RequestContext context;
	/**
	 * Kept but never read by this stub's authorize, so no scope is asked for, unlike Login with
	 * Amazon.
	 */
	final List<Scope> scopes;
	final boolean returnUserData;
	final GrantType grantType;

	private AuthorizeRequest(Builder builder) {
		context = builder.context;
		scopes = builder.scopes;
		returnUserData = builder.returnUserData;
		grantType = builder.grantType;
	}

	public static class Builder {
		private final RequestContext context;
		private final List<Scope> scopes = new ArrayList<Scope>();
		private boolean returnUserData;
		private GrantType grantType = GrantType.ACCESS_TOKEN;

		public Builder(RequestContext context) {
			this.context = context;
		}

		public Builder addScopes(Scope... scopes) {
			this.scopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public Builder shouldReturnUserData(boolean returnUserData) {
			this.returnUserData = returnUserData;
			return this;
		}

		public Builder forGrantType(GrantType grantType) {
			this.grantType = grantType;
			return this;
		}

		public AuthorizeRequest build() {
			return new AuthorizeRequest(this);
		}
	}
}
