/*
 * Stand-in for Login with Amazon's Scope, not Amazon's code: a permission asked of the user.
 */
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
}
