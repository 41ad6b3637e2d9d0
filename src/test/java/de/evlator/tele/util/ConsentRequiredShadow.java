package de.evlator.tele.util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test only: makes the UMP stand-in's consent information say that consent is required and a
 * form is available (the stand-in itself answers "not required").
 */
@Implements(className = "com.google.android.ump.UserMessagingPlatform$PlainConsentInformation", isInAndroidSdk = false)
public class ConsentRequiredShadow {
    @Implementation
    protected int getConsentStatus() {
        return 2; // ConsentStatus.REQUIRED
    }

    @Implementation
    protected boolean isConsentFormAvailable() {
        return true;
    }
}
