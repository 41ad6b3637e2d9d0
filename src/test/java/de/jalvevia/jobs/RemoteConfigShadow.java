package de.jalvevia.jobs;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test only: values a test puts in come as Remote Config would deliver them from its server (the
 * stand-in has no server and gives the app's defaults); other keys keep the defaults.
 */
@Implements(value = FirebaseRemoteConfig.class, isInAndroidSdk = false)
public class RemoteConfigShadow {
	public static final Map<String, String> values = new HashMap<>();

	@RealObject
	private FirebaseRemoteConfig realConfig;

	@Implementation
	protected String getString(String key) {
		String value = values.get(key);
		return value != null ? value : reflector(Defaults.class, realConfig).getString(key);
	}

	@ForType(FirebaseRemoteConfig.class)
	interface Defaults {
		@Direct
		String getString(String key);
	}
}
