package de.jalvevia.start;

import android.app.Application;
import android.app.Instrumentation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part: Android grants an app the normal permissions its manifest asks for when the app
 * is installed, before its process starts; Robolectric grants none. The store's billing permission
 * is granted here before the Application's onCreate, where the old generation checks it.
 */
@Implements(Instrumentation.class)
public class StorePermissionShadow extends ShadowInstrumentation {
	@Implementation
	protected void callApplicationOnCreate(Application app) {
		shadowOf(app).grantPermissions("com.android.vending.BILLING");
		reflector(InstrumentationReflector.class, realObject).callApplicationOnCreate(app);
	}

	@ForType(Instrumentation.class)
	interface InstrumentationReflector {
		@Direct
		void callApplicationOnCreate(Application app);
	}
}
