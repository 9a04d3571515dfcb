/* Stand-in for the Helpshift SDK's failure to install on an Android version it does not support (see Helpshift). */
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {

    public UnsupportedOSVersionException(String message) {
        super(message);
    }
}
