/* Stand-in for a Tapjoy SDK error (com.tapjoy.TJError): a code and a message. */
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
