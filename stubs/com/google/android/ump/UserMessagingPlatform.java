// Stand-in for Google's User Messaging Platform com.google.android.ump.UserMessagingPlatform (the
// UMP SDK is not served by any registry here): the calls GoogleUmpHelper makes. There is no consent
// server: an update answers on the main thread that no consent is required here (as outside the
// EEA), so no form is available, none is shown, and every form call reports that at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    /** Error code the SDK gives when a form is asked for but none is available. */
    private static final int ERROR_FORM_UNAVAILABLE = 3;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static PlainConsentInformation sConsentInformation;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (sConsentInformation == null) {
            sConsentInformation = new PlainConsentInformation();
        }
        return sConsentInformation;
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener onSuccess,
            final OnConsentFormLoadFailureListener onFailure) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure.onConsentFormLoadFailure(new FormError(ERROR_FORM_UNAVAILABLE, "No available form can be built."));
            }
        });
    }

    /** Shows the form only while consent is required; it never is here. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            final ConsentForm.OnConsentFormDismissedListener onDismissed) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                onDismissed.onConsentFormDismissed(null);
            }
        });
    }

    public static void showPrivacyOptionsForm(Activity activity,
            final ConsentForm.OnConsentFormDismissedListener onDismissed) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                onDismissed.onConsentFormDismissed(new FormError(ERROR_FORM_UNAVAILABLE, "Privacy options form is not available."));
            }
        });
    }

    private static final class PlainConsentInformation implements ConsentInformation {
        private int aStatus = ConsentStatus.UNKNOWN;

        @Override
        public int getConsentStatus() {
            return aStatus;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    aStatus = ConsentStatus.NOT_REQUIRED;
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }
    }
}
