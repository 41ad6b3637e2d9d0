package de.jalvevia.jobs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test only: the UMP stand-in's consent information says that consent is required and a form is
 * available, as the consent platform answers inside the EEA (the stand-in answers "not required").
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
