/* Stand-in for a Tapjoy SDK action request (com.tapjoy.TJActionRequest); nothing sends one here. */
package com.tapjoy;

public interface TJActionRequest {
}
