// Part of the android-networking replacement (see AndroidNetworking): why a request failed.
package com.androidnetworking.error;

public class ANError extends Exception {

    /**
     * Only a message or a cause is kept here; the library's ANError also carries an error code and
     * body.
     */
    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
