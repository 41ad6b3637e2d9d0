// Stand-in for Google's User Messaging Platform com.google.android.ump.FormError (the UMP SDK is
// not served by any registry here): code and message, as GoogleUmpHelper logs them.
package com.google.android.ump;

public class FormError {
    private final int aErrorCode;
    private final String aMessage;

    public FormError(int errorCode, String message) {
        aErrorCode = errorCode;
        aMessage = message;
    }

    public int getErrorCode() {
        return aErrorCode;
    }

    public String getMessage() {
        return aMessage;
    }
}
