package de.jalvevia.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * A RobolectricTestRunner that runs each test in a sandbox of its own: the app's classes, with their
 * singletons (Kotlin objects such as SessionHandler or OnDemandOverseer), are loaded anew, as in the
 * new process a device starts the app in. Robolectric shares one sandbox between all tests of one
 * configuration; a package name of its own per test makes the configuration, and so the sandbox,
 * one per test. When a test is over, the looper threads its app started are quit, as the process
 * would end, so that no work of an old app reaches the next test's server. Each sandbox costs heap
 * and metaspace for the rest of the JVM (native graphics keep references to its classes).
 */
public class FreshProcessRunner extends RobolectricTestRunner {
	public FreshProcessRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage("process." + method.getDeclaringClass().getName() + "." + method.getName())
				.build();
	}

	@Override
	protected void finallyAfterTest(FrameworkMethod method) {
		super.finallyAfterTest(method);
		ClassLoader loader = getSandbox(method).getRobolectricClassLoader();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread == Thread.currentThread() || thread.getContextClassLoader() != loader) continue;
			try {
				thread.getClass().getMethod("quit").invoke(thread);
			} catch (ReflectiveOperationException e) {
				// not a looper thread: it ends by itself
			}
		}
	}
}
