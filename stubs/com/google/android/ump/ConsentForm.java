// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentForm (the UMP SDK is
// not served by any registry here): GoogleUmpHelper only receives it.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
