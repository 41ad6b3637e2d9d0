/*
 * Checks that Robolectric loads the app's manifest and resources: the package name matches the
 * build's application ID, and app_name resolves to its text.
 */
package de.jalvevia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void appResourcesLoad() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(BuildConfig.APPLICATION_ID, context.getPackageName());
		assertEquals("TV Programm", context.getString(R.string.app_name));
	}
}
