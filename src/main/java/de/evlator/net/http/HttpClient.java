/*
 * Sends HTTP GET and POST requests through HttpURLConnection and reports the results to
 * HttpClientTask callbacks. The static execute overloads turn the body into bytes, check the
 * network state, resolve the automatic flags against a set of registered hosts, append device-info
 * query parameters and tidy the URL. They then run an InternalHttpClientTask either on the calling
 * thread or on a cached thread pool. That runnable handles retries, 301/302 redirects, cookies,
 * gzip/deflate decoding and failure reporting, and posts failures to the main thread when it was
 * forked. prepare must run before any request that adds device info, and the Date headers of
 * responses update shared server-time state that the time getters read.
 */
package de.evlator.net.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.io.GrowingByteArrayOutputStream;
import de.evlator.io.StreamUtil;
import de.evlator.net.INetworkListener;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@SuppressWarnings({"TryFinallyCanBeTryWithResources", "WeakerAccess"})
public final class HttpClient {

	@SuppressWarnings("SpellCheckingInspection")
	private static final String TAG = "HttpClient";

	@SuppressWarnings({"SpellCheckingInspection", "unused"})
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(flag = true, value = {
			FLAG_FORK,
			FLAG_FORK_FORCED,
			FLAG_ADD_DEVICE_INFO,
			FLAG_ADD_DEVICE_INFO_AUTO,
			FLAG_TAKE_TIME,
			FLAG_TAKE_TIME_AUTO
	})
	public @interface HttpClientFlags {
	}

	@SuppressWarnings("SpellCheckingInspection")
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(flag = true, value = {
			MSG_TASK_SUCCESS,
			MSG_TASK_FAILURE,
			PFLAG_INITIALIZED
	})
	public @interface HttpClientInternalFlags {
	}

	// Runs callbacks on the main thread. MSG_TASK_SUCCESS calls onFinish and MSG_TASK_FAILURE
	// calls onFailure with no title or message. Any other code is left unhandled by returning
	// false.
	@SuppressWarnings("Convert2Lambda")
	static final Handler sForegroundHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message message) {
			switch (message.what) {
				case MSG_TASK_SUCCESS:
					((HttpClientTask) message.obj).onFinish();
					return true;

				case MSG_TASK_FAILURE:
					((HttpClientTask) message.obj).onFailure(null, null);
					return true;
			}
			return false;
		}
	});

	// Created lazily by acquire, and returned by both acquire and newInstance.
	private static HttpClient sNoOpInstance;

	static final int MSG_TASK_SUCCESS = 1;
	static final int MSG_TASK_FAILURE = 2;

	private static final int PFLAG_INITIALIZED = 1;

	private static boolean sIsDeveloperVersion;

	// Set internally by execute when the caller did not ask to fork but is on the main thread, so
	// that the network work still leaves that thread.
	static final int FLAG_FORK_FORCED = 32;
	public static final int FLAG_FORK = 1;
	public static final int FLAG_ADD_DEVICE_INFO = 2;
	public static final int FLAG_ADD_DEVICE_INFO_AUTO = 4;
	public static final int FLAG_TAKE_TIME = 8;
	public static final int FLAG_TAKE_TIME_AUTO = 16;
	// The explicit defaults always add device info and record server time. The AUTO defaults do so
	// only for hosts in sTimeHosts.
	public static final int FLAG_DEFAULTS = FLAG_ADD_DEVICE_INFO | FLAG_TAKE_TIME;
	public static final int FLAG_DEFAULTS_AUTO = FLAG_ADD_DEVICE_INFO_AUTO | FLAG_TAKE_TIME_AUTO;

	private static final ExecutorService sExecutorService = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public @NonNull Thread newThread(final @NonNull Runnable runnable) {
			return new Thread(runnable, "HttpClient-Pool-Worker");
		}
	});

	// Holds PFLAG_INITIALIZED. It is volatile so that the unlocked first check in prepare sees a
	// value published by another thread.
	private static volatile int sFlags;
	// Server Date header in epoch milliseconds. A value of 0 means no time is known yet, and every
	// time getter tests for that.
	static long sServerTime;
	// The elapsedRealtime value that matches sServerTime, so later server time can be extrapolated
	// with the monotonic clock.
	static long sServerTimeRealClock;
	static String sUserAgent;
	static Map<String, String> sDeviceInfo;

	@SuppressWarnings("NullableProblems")
	private static final CookieManager sCookieManager = new CookieManager();

	static {
		// The system-wide default cookie handler neither stores nor returns any cookies.
		final CookieStore cookieStore = new CookieStore() {
			@Override
			public void add(final URI uri, final HttpCookie cookie) {
				if (cookie == null) {
					throw new NullPointerException("cookie is null");
				}
			}

			@Override
			public List<HttpCookie> get(final URI uri) {
				if (uri == null) {
					throw new NullPointerException("uri is null");
				}
				return Collections.emptyList();
			}

			@Override
			public List<HttpCookie> getCookies() {
				return Collections.emptyList();
			}

			@Override
			public List<URI> getURIs() {
				return Collections.emptyList();
			}

			@Override
			public boolean remove(final URI uri, final HttpCookie cookie) {
				if (cookie == null) {
					throw new NullPointerException("cookie is null");
				}
				return false;
			}

			@Override
			public boolean removeAll() {
				return false;
			}
		};
		// The default handler installed process-wide gets a store that never keeps or returns
		// cookies. Requests from this class use sCookieManager or a per-client manager instead,
		// both set explicitly on each connection.
		final CookieManager manager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		CookieManager.setDefault(manager);
	}

	// Hosts whose URLs turn FLAG_ADD_DEVICE_INFO_AUTO and FLAG_TAKE_TIME_AUTO into their explicit
	// flags. Reads and writes in execute and registerTimeHost lock this set itself.
	private static final HashSet<String> sTimeHosts = new HashSet<>();

	// Per-instance manager. It starts as the shared manager, and InternalHttpClientTask uses it
	// when a client is passed to execute.
	private @NonNull CookieManager aCookieManager = sCookieManager;

	private HttpClient() {
	}

	public static CookieStore getCookieStore() {
		return sCookieManager.getCookieStore();
	}

	@SuppressWarnings({"MethodWithMoreThanThreeNegations", "NestedAssignment"})
	@MainThread
	public static void prepare(final @NonNull Context context, final boolean autoStart) {
		// Double-checked initialization. The unlocked test skips the lock once PFLAG_INITIALIZED
		// is set, and the locked test stops two threads from both filling the shared fields.
		if ((sFlags & PFLAG_INITIALIZED) == 0) {
			synchronized (HttpClient.class) {
				if ((sFlags & PFLAG_INITIALIZED) == 0) {
					sUserAgent = context.getString(R.string.user_agent);
					final Map<String, String> deviceInfo = new LinkedHashMap<>();
					final Resources resources = context.getResources();
					final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
					final Point displaySize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
					final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					if (windowManager != null) {
						final Display display = windowManager.getDefaultDisplay();
						if (display != null) {
							// Prefers the full physical size, including system decorations, where
							// the API allows. On older versions it tries the raw size methods by
							// reflection and falls back to getSize if they are absent or fail.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
								display.getRealSize(displaySize);
							} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
								try {
									final Method mGetRawW = Display.class.getMethod("getRawWidth");
									final Method mGetRawH = Display.class.getMethod("getRawHeight");
									displaySize.x = (Integer) mGetRawW.invoke(display);
									displaySize.y = (Integer) mGetRawH.invoke(display);
								} catch (final Throwable ex) {
									display.getSize(displaySize);
								}
							} else {
								//noinspection deprecation
								displaySize.x = display.getWidth();
								//noinspection deprecation
								displaySize.y = display.getHeight();
							}
						}
					}
					// Stores the longer side as width and the shorter as height, so the values do
					// not depend on orientation. For example, a 1080x1920 portrait screen reports
					// displayWidth 1920 and displayHeight 1080.
					deviceInfo.put("displayWidth", Integer.toString(Math.max(displaySize.x, displaySize.y)));
					deviceInfo.put("displayHeight", Integer.toString(Math.min(displaySize.x, displaySize.y)));
					deviceInfo.put("displayDensity", Integer.toString(displayMetrics.densityDpi));

					// Maps the screen-layout size bucket to a name, checking from the largest size
					// down. An undefined size (0) adds no displaySize entry.
					final int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						deviceInfo.put("displaySize", "xlarge");
					} else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
						deviceInfo.put("displaySize", "large");
					} else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						deviceInfo.put("displaySize", "normal");
					} else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_SMALL) {
						deviceInfo.put("displaySize", "small");
					}

					deviceInfo.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));

					sDeviceInfo = Collections.unmodifiableMap(deviceInfo);
					// The host of the user-agent URL resource becomes the first time host, so the
					// AUTO flags apply to it without a call to registerTimeHost.
					sTimeHosts.add(Uri.parse(context.getString(R.string.user_agent_url_format, "/")).getHost());
					sFlags |= PFLAG_INITIALIZED;
					sIsDeveloperVersion = context.getResources().getBoolean(R.bool.isDeveloperVersion);
				}
			}
		}
	}

	// Empty hosts are ignored. Hosts are lower-cased because execute compares them in lower case.
	public static void registerTimeHost(final @NonNull String host) {
		if (host.length() > 0) {
			final String lcHost = host.toLowerCase(Locale.ENGLISH);
			synchronized (sTimeHosts) {
				sTimeHosts.add(lcHost);
			}
		}
	}

	public static void execute(final @NonNull Context context, final @NonNull String url) {
		execute(context, url, null, (byte[]) null, null, null, 0);
	}

	public static void execute(final @NonNull Context context, final @NonNull String url,
							   final @Nullable HttpClientTask task, final @Nullable HttpClient client,
							   final @HttpClientFlags int flags) {
		execute(context, url, null, (byte[]) null, task, client, flags);
	}

	public static void execute(final @NonNull Context context, final @NonNull String url,
							   final @Nullable Map<String, String> postParams, final @Nullable HttpClientTask task,
							   final @Nullable HttpClient client, final @HttpClientFlags int flags) {
		execute(context, url, null, postParams, task, client, flags);
	}

	public static void execute(final @NonNull Context context, final @NonNull String url,
							   @Nullable String contentType, final @Nullable Map<String, String> postParams,
							   final @Nullable HttpClientTask task, final @Nullable HttpClient client,
							   final @HttpClientFlags int flags) {
		// Builds a form body with each key and value percent-encoded by Uri.encode, joined in map
		// iteration order. For example, {a="x y", b="1"} gives "a=x%20y&b=1" as UTF-8 bytes. An
		// empty map still gives a zero-length body and the form content type, so the request is
		// sent as POST.
		byte[] postData = null;
		if (postParams != null) {
			final StringBuilder sb = new StringBuilder();
			for (final Map.Entry<String, String> entry : postParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(Uri.encode(entry.getKey()));
				sb.append('=');
				sb.append(Uri.encode(entry.getValue()));
			}
			final ByteBuffer data = Charset.forName("UTF-8").encode(CharBuffer.wrap(sb));
			postData = new byte[data.remaining()];
			data.get(postData);
			if (contentType == null) {
				contentType = "application/x-www-form-urlencoded";
			}
		}
		execute(context, url, contentType, postData, task, client, flags);
	}

	public static void execute(final @NonNull Context context, final @NonNull String url,
							   final @Nullable String contentType, final @Nullable String postData,
							   final @Nullable HttpClientTask task, final @Nullable HttpClient client,
							   final @HttpClientFlags int flags) {
		// A null string means no body. An empty string becomes an empty array, which still forces
		// POST with Content-Length 0. Any other string is sent as UTF-8 bytes.
		execute(context, url, contentType, postData != null ? postData.length() > 0 ? postData.getBytes(Charset.forName("UTF-8")) : Helper.EMPTY_BYTE_ARRAY : null, task, client, flags);
	}

	@SuppressWarnings("unchecked")
	public static void execute(final @NonNull Context context, final @NonNull String url,
							   final @Nullable String contentType, final @Nullable byte[] postData,
							   final @Nullable HttpClientTask task, final @Nullable HttpClient client,
							   final @HttpClientFlags int flags) {
		// When the network is down, no request is made. The task is marked FailureNetworkDown and
		// onFailure runs synchronously on the calling thread, and the network-down screen is then
		// started.
		if (!NetworkStatusTracker.isNetworkUp(context)) {
			if (task != null) {
				task.mState = HttpClientTaskState.FailureNetworkDown;
				task.onFailure(null, null);
			}
			NetworkDownActivity.startActivity(context);
		} else {
			int mFlags = flags;
			// The host lookup happens only when an AUTO flag is set without its explicit flag. A
			// host in sTimeHosts then adds the explicit flag for each AUTO flag that is present.
			if (((mFlags & (FLAG_ADD_DEVICE_INFO | FLAG_ADD_DEVICE_INFO_AUTO)) == FLAG_ADD_DEVICE_INFO_AUTO) || ((mFlags & (FLAG_TAKE_TIME | FLAG_TAKE_TIME_AUTO)) == FLAG_TAKE_TIME_AUTO)) {
				final String host = Uri.parse(url).getHost();
				//noinspection ConstantConditions
				if (host != null) {
					synchronized (sTimeHosts) {
						if (sTimeHosts.contains(host.toLowerCase(Locale.ENGLISH))) {
							if ((mFlags & FLAG_ADD_DEVICE_INFO_AUTO) != 0) {
								mFlags |= FLAG_ADD_DEVICE_INFO;
							}
							if ((mFlags & FLAG_TAKE_TIME_AUTO) != 0) {
								mFlags |= FLAG_TAKE_TIME;
							}
						}
					}
				}
			}

			String mUrl = url;
			if ((mFlags & FLAG_ADD_DEVICE_INFO) != 0) {
				final Uri.Builder builder = Uri.parse(mUrl).buildUpon();
				for (final Map.Entry<String, String> entry : sDeviceInfo.entrySet()) {
					builder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
				mUrl = builder.toString();
				// the builder may collapse "scheme://" to "scheme:/"
				final int index = mUrl.indexOf(':');
				if ((index >= 0) && !"://".equals(mUrl.substring(index, index + 3)) && ":/".equals(mUrl.substring(index, index + 2))) {
					mUrl = mUrl.substring(0, index) + "://" + mUrl.substring(index + 2);
				}
			}

			URL mURL;
			final URI uri;
			try {
				mURL = new URL(mUrl);
				// Collapses runs of slashes in the path, so "/a//b///c" becomes "/a/b/c", and
				// rebuilds the URL by replacing the old path text in the full URL string. A
				// malformed URL or URI marks the task FailureURL and returns before any thread is
				// used.
				final String replaced = mURL.getPath().replaceAll("\\/\\/+", "/");
				if (!mURL.getPath().equals(replaced)) {
					final String normalizedUrl = mUrl.replace(mURL.getPath(), replaced);
					mURL = new URL(normalizedUrl);
				}
				uri = mURL.toURI();
				if (task != null) {
					task.mUrl = mUrl;
				}
			} catch (final MalformedURLException | URISyntaxException e) {
				Log.e(TAG, ".run()", e);
				if (task != null) {
					task.setErrorState(HttpClientTaskState.FailureURL);
					task.onFailure(null, null);
				}
				return;
			}

			// Forking is forced on the main thread because network calls there are not allowed.
			// Off the main thread, and without FLAG_FORK, the request runs synchronously in the
			// caller.
			if (((mFlags & FLAG_FORK) == 0) && (Looper.getMainLooper().getThread() == Thread.currentThread())) {
				mFlags |= FLAG_FORK_FORCED;
			}
			if ((mFlags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0) {
				// A forked task's failures are posted to sForegroundHandler by error(). Otherwise
				// every callback runs on the thread that ran the task.
				synchronized (sExecutorService) {
					sExecutorService.execute(new InternalHttpClientTask(mURL, uri, contentType, postData, task, client, mFlags));
				}
			} else {
				new InternalHttpClientTask(mURL, uri, contentType, postData, task, client, mFlags).run();
			}
		}
	}

	// Extrapolates from the last Date header by the elapsed monotonic time. For example, a server
	// time of 1,000,000 recorded at elapsed 5,000 gives 1,003,000 at elapsed 8,000. It returns 0
	// until a server time is known.
	public static synchronized long getServerTime() {
		return (sServerTime > 0) ? sServerTime + SystemClock.elapsedRealtime() - sServerTimeRealClock : 0;
	}

	// Local wall clock minus the extrapolated server time. Positive means the device clock is
	// ahead, and the result is 0 when no server time is known.
	public static synchronized long getServerTimeLocalDiff() {
		return (sServerTime > 0) ? System.currentTimeMillis() - sServerTime - SystemClock.elapsedRealtime() + sServerTimeRealClock : 0;
	}

	public static synchronized long getLocalTime() {
		if (sServerTime > 0) {
			final long mLocalTime = System.currentTimeMillis();
			// Equals now plus the local-minus-server difference. For example, a local time of
			// 1,000,500 with an extrapolated server time of 1,000,000 gives 1,001,000.
			return mLocalTime + mLocalTime - sServerTime - SystemClock.elapsedRealtime() + sServerTimeRealClock;
		} else {
			return 0;
		}
	}

	// Falls back to the device clock while no server Date has been recorded.
	public static long getTime() {
		return sServerTime > 0 ? getServerTime() : System.currentTimeMillis();
	}

	public static int getTimeInt() {
		// Whole seconds, truncated. For example, 1,700,000,999 ms becomes 1,700,000 s.
		return (int) (getTime() / DateUtils.SECOND_IN_MILLIS);
	}

	// Returns one shared instance created on first use; the context is not used. The release
	// method below does nothing.
	public static HttpClient acquire(@SuppressWarnings("UnusedParameters") final Context context) {
		if (sNoOpInstance == null) {
			synchronized (HttpClient.class) {
				if (sNoOpInstance == null) {
					sNoOpInstance = new HttpClient();
				}
			}
		}
		return sNoOpInstance;
	}

	public static HttpClient newInstance(final Context context) {
		return acquire(context);
	}

	public static String formatUrl(final String baseUrl, final String path,
								   final Map<String, String> queryParameters, final String anchor) {
		if (baseUrl != null) {
			Uri uri;
			// A base ending in "%s" is a format template that receives the path, or "/" when the
			// path is null. Otherwise the path's encoded path is appended to a non-empty base path
			// or replaces an empty one.
			if (baseUrl.endsWith("%s")) {
				uri = Uri.parse((path != null)
						? String.format(baseUrl, path)
						: String.format(baseUrl, "/"));
			} else {
				final Uri base = Uri.parse(baseUrl);
				if ((base.getEncodedPath() != null) && (base.getEncodedPath().length() != 0)) {
					uri = base.buildUpon().appendEncodedPath(Uri.parse(path).getEncodedPath()).build();
				} else {
					uri = base.buildUpon().encodedPath(Uri.parse(path).getEncodedPath()).build();
				}
			}
			if (queryParameters != null) {
				final Uri.Builder urlBuilder = uri.buildUpon();
				for (final Map.Entry<String, String> entry : queryParameters.entrySet()) {
					urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
				uri = urlBuilder.build();
			}
			String url = uri.toString();
			if (anchor != null) {
				if (url.lastIndexOf('?') < 0) {
					url += "?" + anchor;
				} else {
					if (!url.endsWith("&")) {
						url += "&";
					}
					url += anchor;
				}
			}
			return url;
		} else {
			return null;
		}
	}

	public static void release() {
	}

	/**
	 * Returns the default {@link CookieManager}.
	 */
	public static CookieManager getDefaultCookieManager() {
		return sCookieManager;
	}

	// Builds a version-0 cookie scoped to the host and path of the given URI.
	public static HttpCookie createCookie(final @NonNull URI uri, final @NonNull String name, final String value) {
		final HttpCookie cookie = new HttpCookie(name, value);
		cookie.setVersion(0);
		cookie.setDomain(uri.getHost());
		cookie.setPath(uri.getPath());
		return cookie;
	}

	/**
	 * Returns this instance's cookie manager.
	 */
	public CookieManager getCookieManager() {
		return aCookieManager;
	}

	/**
	 * Sets this instance's cookie manager.
	 */
	public CookieManager setCookieManager(final @NonNull CookieManager cookieManager) {
		final CookieManager manager = aCookieManager;
		aCookieManager = cookieManager;
		return manager;
	}

	@NonNull
	private static String getAuth() {
		return "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	// Performs one request on the thread that calls run(), including any retries and redirects,
	// and then reports to the optional task.
	private static class InternalHttpClientTask implements Runnable, INetworkListener {

		private static final String TAG = "InternalHttpClientTask";

		private final @NonNull URL url;
		private final @NonNull URI uri;
		private final @Nullable HttpClientTask task;
		private final @Nullable HttpClient client;
		private final @Nullable String contentType;
		private final @Nullable byte[] postData;

		/**
		 * Resolved flags from execute. error() checks FLAG_FORK and FLAG_FORK_FORCED to choose how
		 * failures are delivered.
		 */
		private int flags;

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onNetworkUp() {
		}

		@Override
		public void onNetworkDown() {
		}

		@SuppressWarnings("SameParameterValue")
		InternalHttpClientTask(final @NonNull URL url, final @NonNull URI uri, final @Nullable String contentType,
							   final @Nullable byte[] postData, final @Nullable HttpClientTask task,
							   final @Nullable HttpClient client, final int flags) {
			this.url = url;
			this.uri = uri;
			this.task = task;
			this.client = client;
			this.contentType = contentType;
			this.postData = postData;
			this.flags = flags;
		}

		@Override
		@SuppressWarnings("TryWithIdenticalCatches")
		public void run() {
			// A task that is already cancelled gets no request and no callbacks. Cancellation is
			// checked again before each loop pass.
			if ((task == null) || !task.mState.isCancelled()) {
				final CookieManager cookieManager = (client != null)
						? client.aCookieManager
						: sCookieManager;
				URL mUrl = url;
				try {
					InputStream mInput = null;
					GrowingByteArrayOutputStream mOutput = null;
					boolean mContinue = true;
					int mErrorCount = 0;
					// Open and connect failures caused by a timeout, socket or EOF error use
					// mRetryCount and allow three attempts in all, since the third failure makes
					// ++mRetryCount reach 3. Send and read errors use mErrorCount and allow four
					// attempts. That counter is never reset, so its budget is shared across
					// redirects.
					int mRetryCount = 0;
					while (mContinue && ((task == null) || !task.mState.isCancelled())) {
						if (DebugFlags.HTTPCLIENT_URL) {
							synchronized (HttpClient.class) {
								if (contentType != null || postData != null) {
									Log.v(TAG, "POST: " + mUrl);
									if (DebugFlags.HTTPCLIENT_POST_DATA) {
										if (contentType != null) {
											Log.v(TAG, "TYPE: " + contentType);
										}
										if (postData != null) {
											Log.v(TAG, "DATA: " + new String(postData, Charset.forName("UTF-8")));
										}
									}
								} else {
									Log.v(TAG, "GET: " + mUrl);
								}
								Log.v(TAG, "----");
							}
						}
						HttpURLConnection mConn;
						try {
							final URLConnection conn = mUrl.openConnection();
							if (!(conn instanceof HttpURLConnection)) {
								Log.e(TAG, ".run() - unexpected connection object");
								error(task, HttpClientTaskState.FailureConnection);
								return;
							}
							mConn = (HttpURLConnection) conn;
						} catch (final IOException ex) {
							if (((ex instanceof SocketTimeoutException)
									|| (ex instanceof SocketException)
									|| (ex instanceof EOFException))
									&& ((++mRetryCount) < 3)) {
								continue;
							}
							Log.e(TAG, ".run() - failed to create connection object", ex);
							error(task, HttpClientTaskState.FailureConnection);
							return;
						}
						// Each of the connect timeout and the read timeout is 15 seconds.
						mConn.setConnectTimeout(15000);
						mConn.setReadTimeout(15000);
						try {
							// Either a content type or a body makes the request a POST. An empty
							// or missing body is declared with Content-Length 0, and output is
							// enabled only when there are bytes to write.
							if ((contentType != null) || (postData != null)) {
								try {
									mConn.setRequestMethod("POST");
								} catch (final ProtocolException ex) {
									Log.e(TAG, ".run() - POST method wasn't accepted for connection object", ex);
									error(task, HttpClientTaskState.FailureConnection);
									return;
								}
								if (contentType != null) {
									mConn.addRequestProperty("Content-Type", contentType);
								}
								if ((postData != null) && (postData.length > 0)) {
									mConn.addRequestProperty("Content-Length", Integer.toString(postData.length));
									mConn.setDoOutput(true);
								} else {
									mConn.addRequestProperty("Content-Length", "0");
								}
							}

							if (sUserAgent != null) {
								mConn.addRequestProperty("User-Agent", sUserAgent);
							}
							// Compares against the URL given to the constructor, so after a
							// redirect the header is added only if the new location keeps the same
							// protocol, host and effective port.
							if (sIsDeveloperVersion && isSameOrigin(mUrl)) {
								mConn.addRequestProperty("Authorization", HttpClient.getAuth());
							}
							mConn.addRequestProperty("Accept-Encoding", "gzip,deflate");
							mConn.setDoInput(true);

							try {
								// Reuses the URI prepared by execute until a redirect changes
								// mUrl. Only the first value of each cookie header is added, and a
								// failed cookie lookup is ignored.
								final URI requestUri = (mUrl == url) ? uri : mUrl.toURI();
								for (final Map.Entry<String, List<String>> entry : cookieManager
										.get(requestUri, mConn.getRequestProperties()).entrySet()) {
									if (!entry.getValue().isEmpty()) {
										mConn.addRequestProperty(entry.getKey(), entry.getValue().get(0));
									}
								}
							} catch (final IOException | URISyntaxException ignore) {
							}

							// Taken just before connect, so that the request's round trip can be
							// halved when the server time is recorded.
							final long beforeConnect = SystemClock.elapsedRealtime();
							try {
								mConn.connect();
							} catch (final IOException ex) {
								if (((ex instanceof SocketTimeoutException)
										|| (ex instanceof SocketException)
										|| (ex instanceof EOFException))
										&& ((++mRetryCount) < 3)) {
									continue;
								}
								Log.e(TAG, ".run() - failed to connect", ex);
								error(task, HttpClientTaskState.FailureConnection);
								return;
							}

							final int responseCode;
							final long afterConnect;
							try {
								if ((postData != null) && (postData.length > 0)) {
									final OutputStream out = mConn.getOutputStream();
									out.write(postData);
									out.flush();
									out.close();
								}

								// getResponseCode sends the request and reads the status line. An
								// unknown host fails at once, while timeouts and socket errors
								// retry the whole connection.
								responseCode = mConn.getResponseCode();
								afterConnect = SystemClock.elapsedRealtime();
							} catch (final IOException ex) {
								if (ex instanceof UnknownHostException) {
									Log.e(TAG, ".run() - failed to connect", ex);
									error(task, HttpClientTaskState.FailureConnection);
									return;
								} else if ((ex instanceof SocketTimeoutException)
										|| (ex instanceof SocketException)
										|| (ex instanceof EOFException)) {
									if (++mErrorCount <= 3) {
										continue;
									}
									Log.e(TAG, ".run() - error while retrieving data", ex);
									error(task, HttpClientTaskState.FailureConnection);
									return;
								} else {
									throw ex;
								}
							}

							// A code of -1 means the response was not valid HTTP and is treated as
							// FailureUnknown.
							if (responseCode != -1) {
								Log.v(TAG, "CODE: " + responseCode);
								Log.v(TAG, "----");

								if ((flags & FLAG_TAKE_TIME) != 0) {
									final long date = mConn.getDate();
									if (date > 0) {
										synchronized (HttpClient.class) {
											HttpClient.sServerTime = date;
											// assume the server stamped its date halfway through the round trip
											HttpClient.sServerTimeRealClock = afterConnect - (afterConnect - beforeConnect) / 2;
										}
									}
								}

								try {
									// Stores cookies under the connection's final URL, which can
									// differ from mUrl if the connection followed redirects
									// itself. Cookies are also stored for error responses and
									// redirects.
									final URI url = mConn.getURL().toURI();
									cookieManager.put(url, mConn.getHeaderFields());
								} catch (final URISyntaxException ex) {
									Log.e(TAG, ".run() - error extracting cookies", ex);
								}

								if (responseCode != HttpURLConnection.HTTP_OK) {
									if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
										error(task, HttpClientTaskState.FailureNotFoundStatusCodeReceived);
										return;
									} else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
										final String location = mConn.getHeaderField("Location");
										if ((location != null) && (location.length() > 0)) {
											mUrl = new URL(location);
											mRetryCount = 0;
											continue;
										} else {
											error(task, HttpClientTaskState.FailureNonOkStatusCodeReceived);
											return;
										}
									} else {
										error(task, HttpClientTaskState.FailureNonOkStatusCodeReceived);
										return;
									}
								}
							} else {
								error(task, HttpClientTaskState.FailureUnknown);
								return;
							}

							try {
								mInput = new BufferedInputStream(mConn.getInputStream(), 8192);

								try {
									final String contentEncoding = mConn.getHeaderField("Content-Encoding");
									// No Content-Encoding means the body is read as sent. Gzip and
									// zlib-wrapped deflate are decoded, and any other encoding
									// fails the request.
									if (contentEncoding != null) {
										if (contentEncoding.equalsIgnoreCase("gzip")) {
											mInput = new GZIPInputStream(mInput);
										} else if (contentEncoding.equalsIgnoreCase("deflate")) {
											mInput = new InflaterInputStream(mInput, new Inflater(false));
										} else {
											mConn.disconnect();
											error(task, HttpClientTaskState.FailureUnknown);
											return;
										}
									}
									// A stream task reads the live stream inside the loop. Other
									// tasks have the body buffered into mOutput, which is cleared
									// and reused if a retry follows.
									if (task instanceof HttpClientStreamTask) {
										task.mState = HttpClientTaskState.Processing;
										task.onProcess(mInput);
									} else {
										if (mOutput == null) {
											mOutput = new GrowingByteArrayOutputStream();
										} else {
											mOutput.clear();
										}
										StreamUtil.pump(mInput, mOutput);
									}
								} finally {
									mInput.close();
									mInput = null;
								}
							} catch (final IOException ex) {
								mRetryCount = 0;
								if (ex instanceof UnknownHostException) {
									Log.e(TAG, ".run() - failed to connect", ex);
									error(task, HttpClientTaskState.FailureConnection);
									return;
								} else if ((ex instanceof SocketTimeoutException)
										|| (ex instanceof SocketException)
										|| (ex instanceof EOFException)) {
									if (++mErrorCount <= 3) {
										continue;
									}
									Log.e(TAG, ".run() - error while retrieving data", ex);
									error(task, HttpClientTaskState.FailureConnection);
									return;
								} else {
									throw ex;
								}
							}

							mContinue = false;
						} finally {
							mConn.disconnect();
						}
					}
					// After the loop, mContinue is still true only if cancellation ended it. A
					// buffered task then gets no callback, while a stream task still gets
					// onFinish.
					if (task != null) {
						if (!(task instanceof HttpClientStreamTask)) {
							if (mContinue) {
								return;
							}
							task.mState = HttpClientTaskState.Processing;
							task.onProcess(mOutput.getInputStream());
						}
						// A task left in Processing is moved to Done after onFinish. Other states
						// keep their value and still receive onFinish.
						if (task.mState == HttpClientTaskState.Processing) {
							task.onFinish();
							task.mState = HttpClientTaskState.Done;
						} else {
							task.onFinish();
						}
					}
				} catch (final Throwable ex) {
					Log.e(TAG, ".run() - unhandled exception", ex);
					if ((task != null) && !task.mState.isFailure()) {
						if (task.mState == HttpClientTaskState.Loading) {
							if (!NetworkStatusTracker.isNetworkUp(null)) {
								task.mState = HttpClientTaskState.FailureNetworkDown;
								NetworkDownActivity.startActivity((Context) null);
							} else {
								task.mState = HttpClientTaskState.FailureUnknown;
								task.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. " +
										"Bitte versuchen Sie es später erneut.");
							}
						} else if (task.mState == HttpClientTaskState.Processing) {
							task.mState = HttpClientTaskState.FailureProcessing;
							task.onFailure("Übertragungsfehler", "Es ist ein Übertragunsfehler aufgetreten. " +
									"Bitte versuchen Sie es später erneut.");
						} else {
							task.mState = HttpClientTaskState.FailureUnknown;
							task.onFailure("Übertragungsfehler", "Es ist ein unbekannter Fehler aufgetreten. " +
									"Bitte versuchen Sie es später erneut.");
						}
					}
				}
			}
		}

		private boolean isSameOrigin(final URL target) {
			final int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
			final int targetPort = (target.getPort() != -1) ? target.getPort() : target.getDefaultPort();
			return url.getProtocol().equalsIgnoreCase(target.getProtocol())
					&& (url.getHost() != null) && url.getHost().equalsIgnoreCase(target.getHost())
					&& (port == targetPort);
		}

		/**
		 * Records the failure state and, for forked requests, posts onFailure to the main thread.
		 * For non-forked requests it calls onFailure directly. A null task makes this a no-op.
		 */
		private void error(final HttpClientTask task, final HttpClientTaskState errorState) {
			if (task != null) {
				task.setErrorState(errorState);
				if ((flags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0) {
					Message.obtain(HttpClient.sForegroundHandler, MSG_TASK_FAILURE, task).sendToTarget();
				} else {
					task.onFailure(null, null);
				}
			}
		}
	}

}
