package de.jalvevia.start;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import de.evlator.gong.model.ChannelGroup;

/**
 * The host's part: on a device each start of the app is a new process. Robolectric keeps the
 * classes of one sandbox, with their static state, for all tests and creates the Application anew
 * for each test, so before each test the state that the app takes as new in each process is reset:
 * the old generation's main channel group, which takes its session once per process.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		try {
			Field session = ChannelGroup.class.getDeclaredField("aSession");
			session.setAccessible(true);
			session.set(ChannelGroup.ALL_MAIN, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
