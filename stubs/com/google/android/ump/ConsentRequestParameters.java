// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentRequestParameters
// (the UMP SDK is not served by any registry here): built with no options, as GoogleUmpHelper does.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
