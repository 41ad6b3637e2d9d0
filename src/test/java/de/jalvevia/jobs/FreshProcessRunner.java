package de.jalvevia.jobs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs each test in a sandbox of its own, as in a new app process: the app keeps process-wide state
 * in Kotlin objects (session, watch items, the user's channel group, AppManager's start state), which
 * a sandbox shared between tests would carry from one test's app start into the next one's. When a
 * test is over, its process ends: the threads its app started are ended and the sandbox is dropped,
 * so that its memory is freed.
 */
public class FreshProcessRunner extends RobolectricTestRunner {
	private final List<Sandbox> ended = new ArrayList<>();

	public FreshProcessRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// a package name of its own makes the sandbox key differ for every test method
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage("process." + method.getDeclaringClass().getName() + "." + method.getName())
				.build();
	}

	@Override
	protected org.robolectric.internal.AndroidSandbox getSandbox(FrameworkMethod method) {
		dropEnded();
		return super.getSandbox(method);
	}

	@Override
	protected void finallyAfterTest(FrameworkMethod method) {
		super.finallyAfterTest(method);
		Sandbox sandbox = getSandbox(method);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread == Thread.currentThread() || thread.getContextClassLoader() != sandbox.getRobolectricClassLoader()) continue;
			try {
				thread.getClass().getMethod("quit").invoke(thread);
			} catch (ReflectiveOperationException e) {
				stop(thread);
			}
		}
		ended.add(sandbox);
	}

	@Override
	protected void afterClass() {
		super.afterClass();
		dropEnded();
	}

	@SuppressWarnings({"deprecation", "removal"})
	private static void stop(Thread thread) {
		thread.stop();
	}

	/** Takes the sandboxes of ended tests out of Robolectric's cache and shuts them down. */
	private void dropEnded() {
		if (ended.isEmpty()) return;
		try {
			Field managerField = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
			managerField.setAccessible(true);
			SandboxManager manager = (SandboxManager) managerField.get(this);
			Field cacheField = SandboxManager.class.getDeclaredField("sandboxesByKey");
			cacheField.setAccessible(true);
			synchronized (manager) {
				((Map<?, ?>) cacheField.get(manager)).values().removeIf(ended::contains);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ended.forEach(Sandbox::shutdown);
		ended.clear();
	}
}
