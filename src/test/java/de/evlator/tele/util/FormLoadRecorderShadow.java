/*
 * Counts calls to UserMessagingPlatform.loadConsentForm in place of loading a form, and calls
 * neither listener.
 */
package de.evlator.tele.util;

import android.content.Context;

import com.google.android.ump.UserMessagingPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test only: records that the consent form was asked for. */
@Implements(value = UserMessagingPlatform.class, isInAndroidSdk = false)
public class FormLoadRecorderShadow {
    /**
     * Static and never reset here, so each test sets it to 0 before use.
     */
    public static int loads;

    @Implementation
    protected static void loadConsentForm(Context context, UserMessagingPlatform.OnConsentFormLoadSuccessListener onSuccess,
            UserMessagingPlatform.OnConsentFormLoadFailureListener onFailure) {
        loads++;
    }
}
