// Stand-in for the Tapjoy SDK (not served on Maven Central); it has no network, so requests fail
// as they would offline.
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
