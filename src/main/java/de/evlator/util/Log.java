package de.evlator.util;

/**
 * Logging in place of android.util.Log, filtered by LOGLEVEL_MINIMUM. The tag may be a String, a
 * Class (its simple name) or any object (its class's simple name and identity hash, so instances
 * can be told apart).
 */
public final class Log {

	/**
	 * Messages below this android.util.Log priority are dropped.
	 */
	public static int LOGLEVEL_MINIMUM = android.util.Log.VERBOSE;

	private Log() {
	}

	private static int println(final int priority, final Object tag, final String msg, final Throwable tr) {
		if (priority < LOGLEVEL_MINIMUM) {
			return 0;
		}
		String text = msg != null ? msg : "";
		if (tr != null) {
			text = text + (text.length() > 0 ? "\n" : "") + android.util.Log.getStackTraceString(tr);
		}
		final String lTag;
		if (tag instanceof String) {
			lTag = (String) tag;
		} else if (tag instanceof Class) {
			lTag = ((Class<?>) tag).getSimpleName();
		} else if (tag == null) {
			lTag = "";
		} else {
			lTag = tag.getClass().getSimpleName() + "[" + System.identityHashCode(tag) + "]";
		}
		return android.util.Log.println(priority, lTag, text);
	}

	public static int v(final Object tag, final String msg) {
		return println(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static int d(final Object tag, final String msg) {
		return println(android.util.Log.DEBUG, tag, msg, null);
	}

	public static int d(final Object tag, final String msg, final Throwable tr) {
		return println(android.util.Log.DEBUG, tag, msg, tr);
	}

	public static int w(final Object tag, final String msg) {
		return println(android.util.Log.WARN, tag, msg, null);
	}

	public static int e(final Object tag, final String msg) {
		return println(android.util.Log.ERROR, tag, msg, null);
	}

	public static int e(final Object tag, final Throwable tr) {
		return println(android.util.Log.ERROR, tag, null, tr);
	}

	public static int e(final Object tag, final String msg, final Throwable tr) {
		return println(android.util.Log.ERROR, tag, msg, tr);
	}
}
