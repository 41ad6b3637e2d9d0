/*
 * Holds process-wide settings and a lazily built OkHttp client, and drives each task through one
 * state machine. execute resets the task and runs it here or on a daemon worker pool. run builds
 * the request, retries connects and reads, and ends in finish, error or cancel. The terminated set
 * gives at most one final callback per execution: the first of those three to add the task wins.
 * Callbacks go through dispatch to the task's looper, and the server time is shared under its own
 * lock.
 */
package de.evlator.httpx

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.RawRes

import de.evlator.httpx.internal.EventListenerFactory
import de.evlator.httpx.internal.Interceptor
import de.evlator.httpx.internal.KnownTag
import de.evlator.httpx.internal.TestConnectionTask
import de.evlator.httpx.internal.attachCallLogTag
import de.evlator.net.NetworkStatusTracker

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket

/**
 * Runs [HttpClientTask]s on the shared OkHttp client and holds the settings all tasks start with.
 *
 * Execution flags: [FLAG_FORK] runs the task on a worker thread (its callbacks go to the task's
 * looper if it has one), otherwise it runs on the calling thread — except on the main thread,
 * where it is always forked and calls back on the main thread. [FLAG_TIME] takes the server time
 * from the Date header of responses of registered time hosts. [FLAG_TEST_CONNECTION] probes the
 * test connection URL after a connection failure, so that a missing internet connection is told
 * apart from an unreachable server (error 55).
 *
 * Error codes given to onFailure: [ERROR_URL], [ERROR_NETWORK_DOWN], [ERROR_CONNECTION],
 * [ERROR_READ], [ERROR_HTTP_STATUS], [ERROR_PROCESSING], and 55 from the connection test.
 * Suggestion codes: 0 none, [SUGGEST_RETRY], [SUGGEST_CHECK_NETWORK].
 */
object HttpClient {

    /**
     * Bits of the flags argument of execute, apart from the task's own flags field.
     */
    private const val FLAG_FORK = 0x01
    private const val FLAG_TIME = 0x02
    private const val FLAG_TEST_CONNECTION = 0x10

    private const val ERROR_URL = 10
    private const val ERROR_NETWORK_DOWN = 20
    private const val ERROR_CONNECTION = 30
    private const val ERROR_READ = 31
    private const val ERROR_HTTP_STATUS = 40
    private const val ERROR_PROCESSING = 50

    private const val SUGGEST_RETRY = 1
    private const val SUGGEST_CHECK_NETWORK = 2

    /**
     * Last id handed out to a task or call; lock on HttpClient to take the next one.
     */
    var ID = 0

    val logTag = "HttpClient"
    val callLogTag = "$logTag.Call"
    val otherCallLogTag = "$logTag.OtherCall"

    /**
     * Volatile so a value set on one thread is seen by worker threads that read it without a lock.
     */
    @Volatile
    private var mLogLevel = Log.INFO
    val logLevel: Int
        get() = mLogLevel

    @JvmStatic
    fun setLogLevel(logLevel: Int) {
        mLogLevel = logLevel
    }

    @Volatile
    private var mCrashlyticsNonFatalReports = false
    val crashlyticsNonFatalReports: Boolean
        get() = mCrashlyticsNonFatalReports

    @JvmStatic
    fun setCrashlyticsNonFatalReports(enabled: Boolean) {
        mCrashlyticsNonFatalReports = enabled
    }

    // defaults of every new task
    @Volatile
    var connectTriesMax = 3
    @Volatile
    var readTriesMax = 3
    @Volatile
    var retryDelay = 500L

    /**
     * URL answering 204 that [FLAG_TEST_CONNECTION] probes; without one no test is made.
     */
    @Volatile
    var testConnectionUrl: String? = null

    /**
     * Headers added to every request of the shared client.
     */
    val additionalHeaders: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Lets tasks read file: URLs through the shared client.
     */
    @Volatile
    var allowFilesystemUrl = false

    /**
     * Told of every web socket of [HttpClientWebSocketFactory] that fails.
     */
    fun interface GlobalWebSocketListener {
        fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?, opened: Boolean)
    }

    @Volatile
    var mGlobalWebSocketListeners: List<GlobalWebSocketListener>? = null

    @Volatile
    private var mOkHttpClient: OkHttpClient? = null

    val okHttpClient: OkHttpClient
        @JvmName("okHttpClient")
        get() = getOkHttpClient()

    /**
     * Double-checked: the volatile read skips the lock once a client exists, and the second read
     * inside the lock stops two threads from each building one.
     */
    @JvmStatic
    fun getOkHttpClient(): OkHttpClient = mOkHttpClient ?: synchronized(this) {
        mOkHttpClient ?: OkHttpClient.Builder()
            .addInterceptor(Interceptor())
            .eventListenerFactory(EventListenerFactory(null))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
            .also { mOkHttpClient = it }
    }

    @JvmStatic
    fun setOkHttpClient(client: OkHttpClient) {
        // Later executions pick this up in run; a task already running keeps the client it
        // prepared there.
        mOkHttpClient = client
    }

    @Volatile
    private var mUserAgent: String? = null

    val userAgent: String?
        @JvmName("userAgent")
        get() = mUserAgent

    @JvmStatic
    fun getUserAgent(): String? = mUserAgent

    @JvmStatic
    fun setUserAgent(userAgent: String?) {
        mUserAgent = userAgent
    }

    /**
     * Flags every task execution gets unless it asks for none (0x80).
     */
    @JvmStatic
    fun getDefaultFlags(): Int = FLAG_TIME

    // server time

    private val mTimeHosts = HashSet<String>()
    private val mTimeLock = Any()
    private var mServerTime = 0L
    private var mServerTimeRealClock = 0L

    /**
     * Responses from [host] (with [FLAG_TIME]) set the server time.
     */
    @JvmStatic
    fun registerTimeHost(host: String?) {
        if (!host.isNullOrEmpty()) {
            // Lowercased with a fixed locale so lookups in isTimeHost do not depend on the default
            // locale.
            synchronized(mTimeHosts) { mTimeHosts.add(host.lowercase(Locale.ENGLISH)) }
        }
    }

    @JvmStatic
    fun isTimeHost(host: String?): Boolean =
        host != null && synchronized(mTimeHosts) { mTimeHosts.contains(host.lowercase(Locale.ENGLISH)) }

    /**
     * Server time in milliseconds: the last Date header seen plus the time passed since, 0 while
     * none has been seen.
     */
    @JvmStatic
    fun getServerTime(): Long = synchronized(mTimeLock) {
        // elapsedRealtime is not moved by changes to the wall clock. Example: a Date of 1,000,000
        // ms seen at elapsed 5,000 gives 1,003,000 at elapsed 8,000.
        if (mServerTime > 0) mServerTime + SystemClock.elapsedRealtime() - mServerTimeRealClock else 0L
    }

    /**
     * [getServerTime] in seconds.
     */
    @JvmStatic
    fun getServerTimeInt(): Int = (getServerTime() / 1000L).toInt()

    private fun setServerTime(date: Long, realClock: Long) = synchronized(mTimeLock) {
        mServerTime = date
        mServerTimeRealClock = realClock
    }

    /**
     * Trusts the certificates in raw resource [resId] besides the system's, for old systems that
     * lack a CA the servers use.
     */
    @JvmStatic
    fun setAdditionalCAs(context: Context, @RawRes resId: Int) {
        try {
            // All certificates in the resource are read, and use closes the stream even when
            // parsing throws.
            val certificates = context.resources.openRawResource(resId).use {
                CertificateFactory.getInstance("X.509").generateCertificates(it)
            }
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // An empty store has to be loaded with null before entries can be set.
            keyStore.load(null, null)
            certificates.forEachIndexed { i, certificate -> keyStore.setCertificateEntry("additional-$i", certificate) }
            val system = trustManager(null)
            val additional = trustManager(keyStore)
            val trustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                    system.checkClientTrusted(chain, authType)

                // The system check runs first, and only a chain it rejects is checked against the
                // added CAs alone. That check's exception then reaches the caller.
                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    try {
                        system.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        additional.checkServerTrusted(chain, authType)
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers + additional.acceptedIssuers
            }
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), null)
            // newBuilder keeps the current client's interceptors, listener and timeouts. On any
            // failure above the client stays as it was and the error is only logged.
            setOkHttpClient(getOkHttpClient().newBuilder().sslSocketFactory(sslContext.socketFactory, trustManager).build())
        } catch (e: Exception) {
            Log.e(logTag, "additional CAs not set", e)
        }
    }

    private fun trustManager(keyStore: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(keyStore)
            // first() throws when no X509 manager exists, which the catch in setAdditionalCAs
            // turns into a log entry.
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    // execution

    private val mExecutor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "HttpClient-Worker").apply { isDaemon = true }
    }

    // tasks whose final callback (finish, failure or cancel) of this execution has been given
    private val mTerminated = Collections.newSetFromMap(WeakHashMap<HttpClientTask, Boolean>())

    /**
     * True only for the first call per execution, since add reports whether the task was new;
     * execute removes it again.
     */
    private fun terminate(task: HttpClientTask) = synchronized(mTerminated) { mTerminated.add(task) }

    /**
     * Runs [task] as [flags] say. A cancelled task does not run; a running one throws
     * IllegalStateException.
     */
    @JvmStatic
    fun execute(task: HttpClientTask, flags: Int, looper: Looper?, context: Context?) {
        val onMainThread = Looper.getMainLooper().thread === Thread.currentThread()
        synchronized(task) {
            when (task.state) {
                // A finished or failed task may run again, while a cancelled one returns here
                // without any callback.
                HttpClientTask.STATE_NONE, HttpClientTask.STATE_DONE, HttpClientTask.STATE_ERROR -> {}
                HttpClientTask.STATE_CANCELLED -> return
                else -> throw IllegalStateException("task ${task.id} is executing")
            }
            task.state = HttpClientTask.STATE_PREPARING
            task.lastHttpClientFlags = flags
            // With no looper given, a non-forked start on the main thread still calls back there,
            // because it is forked below; a forked start calls back on the worker.
            task.looper = if (looper == null && onMainThread && 0 == flags and FLAG_FORK) Looper.getMainLooper() else looper
            task.context = context
            task.thread = null
            task.future = null
            task.connectTries = 0
            task.readTries = 0
        }
        // Cleared after the reset so this execution can give its own final callback.
        synchronized(mTerminated) { mTerminated.remove(task) }
        if (0 != flags and FLAG_FORK || onMainThread) {
            val future = object : FutureTask<Unit>({ run(task) }, Unit) {
                // a task cancelled before or while it runs, or whose run throws, is called back here
                override fun done() {
                    // A future cancelled before or during run lands here. If run already gave a
                    // final callback, terminate turns this into a no-op.
                    if (isCancelled) {
                        cancel(task, task.lastHttpClientFlags)
                    } else {
                        try {
                            get()
                        } catch (e: ExecutionException) {
                            // An unchecked exception thrown by run surfaces as ExecutionException
                            // and becomes a processing error.
                            error(task, task.lastHttpClientFlags, ERROR_PROCESSING, 0, e.cause ?: e)
                        }
                    }
                }
            }
            task.future = future
            mExecutor.execute(future)
        } else {
            run(task)
        }
    }

    /**
     * Cancels [task] and tells it so, unless it has already been given its final callback.
     */
    @JvmStatic
    fun cancel(task: HttpClientTask, flags: Int) {
        // A cancel after finish or failure does nothing.
        if (!terminate(task)) return
        synchronized(task) {
            task.state = HttpClientTask.STATE_CANCELLED
            task.lastHttpClientFlags = flags
        }
        // Aborting a call in flight makes the blocking execute in run throw IOException.
        task.okHttpCall?.cancel()
        log(task, Log.DEBUG, "cancelled", null)
        dispatch(task) {
            task.cancelled()
            task.listeners?.forEach { it.onCancelled(task) }
        }
    }

    /**
     * Fails [task]. With [FLAG_TEST_CONNECTION] in [flags] a connection failure first probes the
     * test connection URL, whose task then fails [task] with the outcome.
     */
    @JvmStatic
    fun error(task: HttpClientTask, flags: Int, errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        val testUrl = task.testConnectionUrl
        // Connection and read failures are stored on the task and handed to a probe task instead
        // of failing now. The probe drops FLAG_FORK and FLAG_TEST_CONNECTION, so it runs on the
        // current thread unless that is the main thread. The type check also keeps a probe from
        // starting another probe.
        if (0 != flags and FLAG_TEST_CONNECTION && testUrl != null && task !is TestConnectionTask &&
            (errorCode == ERROR_CONNECTION || errorCode == ERROR_READ)) {
            synchronized(task) {
                task.lastHttpClientFlags = flags
                task.lastHttpClientErrorCode = errorCode
                task.lastHttpClientSuggestionCode = suggestionCode
                task.lastHttpClientException = exception
            }
            val testFlags = flags and (FLAG_TEST_CONNECTION or FLAG_FORK).inv()
            execute(TestConnectionTask(testUrl, testFlags, task), testFlags, null, task.context)
            return
        }
        if (!terminate(task)) return
        synchronized(task) {
            task.state = HttpClientTask.STATE_ERROR
            task.lastHttpClientFlags = flags
            task.lastHttpClientErrorCode = errorCode
            task.lastHttpClientSuggestionCode = suggestionCode
            task.lastHttpClientException = exception
        }
        log(task, Log.WARN, "failed: error $errorCode, response ${task.lastResponseCode}, ${task.lastRequestUrlStripped}", exception)
        // && binds tighter than ||: processing errors are always reported, others only with the
        // experiment on and not for a network that is down.
        if (task.crashlyticsNonFatalReports && (errorCode == ERROR_PROCESSING ||
                    HttpClientExperiments.extendedCrashlyticsNonFatalReports && errorCode != ERROR_NETWORK_DOWN)) {
            reportNonFatal(Exception("HTTP task failed: error $errorCode, response ${task.lastResponseCode}, ${task.lastRequestUrlStripped}", exception))
        }
        dispatch(task) {
            task.failure(errorCode, suggestionCode, exception)
            task.listeners?.forEach { it.onFailure(task, errorCode, suggestionCode, exception) }
        }
    }

    private fun finish(task: HttpClientTask) {
        // A task cancelled while its last response was read gets the cancel callback, not finish.
        if (task.isCancelled()) {
            cancel(task, task.lastHttpClientFlags)
            return
        }
        if (!terminate(task)) return
        // STATE_FINISHING holds while task.finish runs; DONE is set before the listeners, so they
        // already see the task as done.
        synchronized(task) { task.state = HttpClientTask.STATE_FINISHING }
        log(task, Log.DEBUG, "done: response ${task.lastResponseCode}", null)
        dispatch(task) {
            task.finish()
            synchronized(task) { task.state = HttpClientTask.STATE_DONE }
            task.listeners?.forEach { it.onFinish(task) }
        }
    }

    // calls back on the task's looper, or right here without one
    private fun dispatch(task: HttpClientTask, callback: () -> Unit) {
        val looper = task.looper
        // On the looper's own thread the callback runs at once. Otherwise it is posted and runs
        // after this method returns.
        if (looper == null || looper.thread === Thread.currentThread()) {
            callback()
        } else {
            Handler(looper).post(callback)
        }
    }

    private fun run(task: HttpClientTask) {
        val flags = task.lastHttpClientFlags
        task.thread = Thread.currentThread()
        task.taskTimeStart = SystemClock.elapsedRealtime()
        task.taskTimeEnd = -1L
        // init runs once per task object, since execute does not clear PFLAG_INITIALIZED.
        if (0 == task.flags and HttpClientTask.PFLAG_INITIALIZED) {
            task.init()
            task.flags = task.flags or HttpClientTask.PFLAG_INITIALIZED
        }

        // the URL
        val url = try {
            task.getUrl() ?: throw IOException("no URL")
        } catch (e: Exception) {
            error(task, flags, ERROR_URL, 0, e)
            return
        }
        task.lastRequestUrl = url
        // Drops query, fragment and user info so logs and reports show only protocol, host, port
        // and path.
        task.lastRequestUrlStripped = try {
            URL(url.protocol, url.host, url.port, url.path)
        } catch (e: Exception) {
            url
        }
        val requestUrl = if (url.protocol == "file") {
            if (!allowFilesystemUrl) {
                error(task, flags, ERROR_URL, 0, IOException("file URLs are not allowed"))
                return
            }
            task.flags = task.flags or HttpClientTask.PFLAG_FILESYSTEM_REQUEST
            Interceptor.interceptFilesystemUrl(url)
        } else {
            // Task flags outlive executions, so the file flag is cleared for other URLs.
            task.flags = task.flags and HttpClientTask.PFLAG_FILESYSTEM_REQUEST.inv()
            url
        }
        // toHttpUrlOrNull gives null for anything but http and https.
        val httpUrl = requestUrl.toString().toHttpUrlOrNull() ?: run {
            error(task, flags, ERROR_URL, 0, IOException("unsupported URL $url"))
            return
        }

        task.okHttpClient = null
        val client = task.prepareClient(getOkHttpClient())
        task.okHttpClient = client

        // Each pass sends one request. A read retry comes back here too, and so uses up a connect
        // try as well.
        while (true) {
            if (task.isCancelled()) {
                cancel(task, flags)
                return
            }

            // the request
            val builder = Request.Builder().url(httpUrl)
            val taskFlags = task.flags
            when (taskFlags and HttpClientTask.FLAG_SPECIAL_METHOD_MASK) {
                HttpClientTask.FLAG_SPECIAL_METHOD_POST -> builder.post(task.requestBody ?: ByteArray(0).toRequestBody(null))
                HttpClientTask.FLAG_SPECIAL_METHOD_PUT -> builder.put(task.requestBody ?: ByteArray(0).toRequestBody(null))
                HttpClientTask.FLAG_SPECIAL_METHOD_HEAD -> builder.head()
            }
            // Example: 1000 bytes already read gives "bytes=1000-".
            if (0 != taskFlags and HttpClientTask.FLAG_WANT_RESUME && task.contentPosition > 0L) {
                builder.header("Range", "bytes=${task.contentPosition}-")
            }
            mUserAgent?.takeIf { it.isNotBlank() }?.let { builder.header("User-Agent", it) }
            builder.tag(KnownTag::class, KnownTag).attachCallLogTag(task.callLogTag, task.id)
            task.prepareRequest(builder)

            // Rechecked under the lock so a cancel that came after the loop check stops before a
            // new call exists. Otherwise cancel could not reach that call through okHttpCall.
            synchronized(task) {
                if (task.state == HttpClientTask.STATE_CANCELLED) return
                task.state = HttpClientTask.STATE_EXECUTING
            }
            val call = client.newCall(builder.build())
            task.okHttpCall = call
            // Example: with both maxima 3, after two read retries connectTries is already 3, so
            // the next connect failure ends the task.
            task.connectTries++
            val before = SystemClock.elapsedRealtime()
            val response = try {
                call.execute()
            } catch (e: IOException) {
                if (task.isCancelled()) {
                    cancel(task, flags)
                    return
                }
                log(task, Log.INFO, "connect try ${task.connectTries} failed: $e", null)
                if (task.connectTries < task.connectTriesMax) {
                    pause(task.retryDelay)
                    continue
                }
                // Any status other than 1 is reported as the network being down.
                if (NetworkStatusTracker.connectionStatus(task.context) != 1) {
                    error(task, flags, ERROR_NETWORK_DOWN, SUGGEST_CHECK_NETWORK, e)
                } else {
                    error(task, flags, ERROR_CONNECTION, SUGGEST_RETRY, e)
                }
                return
            }
            val after = SystemClock.elapsedRealtime()
            task.flags = task.flags or HttpClientTask.PFLAG_HAS_SEEN_CONNECTION

            response.use {
                if (0 != flags and FLAG_TIME && isTimeHost(url.host)) {
                    // The Date is pinned to the midpoint of the round trip. Example: before 1000
                    // and after 1400 give 1200.
                    response.headers.getDate("Date")?.let { setServerTime(it.time, after - (after - before) / 2) }
                }
                task.response(response)
                val code = response.code
                val body = response.body
                when {
                    // 304, and 2xx without a body or for HEAD, finish without processing.
                    code == 304 || code in 200..299 && (body == null || response.request.method == "HEAD") -> {}

                    code in 200..299 -> {
                        // Only a 206 keeps the resume offset. Example: resuming at 1000 with a
                        // 500-byte 206 gives a size of 1500, and an unknown length gives -1.
                        if (code != 206) task.contentPosition = 0L
                        val length = body!!.contentLength()
                        task.contentSize = if (length >= 0L) task.contentPosition + length else -1L
                        synchronized(task) {
                            // Returning inside use still closes the response.
                            if (task.state == HttpClientTask.STATE_CANCELLED) return
                            task.state = HttpClientTask.STATE_PROCESSING
                        }
                        try {
                            task.process(CountingInputStream(body.byteStream(), task))
                        } catch (e: IOException) {
                            if (task.isCancelled()) {
                                cancel(task, flags)
                                return
                            }
                            task.readTries++
                            log(task, Log.INFO, "read try ${task.readTries} failed: $e", null)
                            if (task.readTries < task.readTriesMax) {
                                pause(task.retryDelay)
                                // Leaves only the use lambda, closing the response and skipping
                                // finish, so the loop sends the request again. With
                                // FLAG_WANT_RESUME that request starts at contentPosition.
                                return@use
                            }
                            error(task, flags, ERROR_READ, SUGGEST_RETRY, e)
                            return
                        } catch (e: Exception) {
                            error(task, flags, ERROR_PROCESSING, 0, e)
                            return
                        }
                    }

                    else -> {
                        try {
                            // A failing read of the error body is only logged; the status error is
                            // still given.
                            body?.let { task.failureProcess(it.byteStream()) }
                        } catch (e: IOException) {
                            log(task, Log.INFO, "reading the error body failed: $e", null)
                        }
                        // Only 5xx statuses suggest a retry.
                        error(task, flags, ERROR_HTTP_STATUS, if (code >= 500) SUGGEST_RETRY else 0, null)
                        return
                    }
                }
                finish(task)
                return
            }
        }
    }

    private fun pause(millis: Long) {
        if (millis > 0L) {
            try {
                Thread.sleep(millis)
            } catch (e: InterruptedException) {
                // Keeps the interrupt visible to later code, since sleep clears the flag when it
                // throws.
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun log(task: HttpClientTask, level: Int, msg: String, throwable: Throwable?) {
        // Logs when the level reaches the task's own level, or when the system allows the tag at
        // that level.
        if (task.logLevel <= level || Log.isLoggable(task.logTag, level)) {
            Log.println(level, task.logTag, "[${task.id}] $msg" + (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
        }
    }

    // through Crashlytics when the app has it
    private fun reportNonFatal(report: Throwable) {
        try {
            // Looked up by reflection so the app does not need Crashlytics; any failure is
            // ignored.
            val crashlytics = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics")
            crashlytics.getMethod("recordException", Throwable::class.java)
                .invoke(crashlytics.getMethod("getInstance").invoke(null), report)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Keeps the task's content position at the bytes read so far, so a resumed request goes on
     * from there.
     */
    private class CountingInputStream(input: InputStream, private val task: HttpClientTask) : FilterInputStream(input) {

        /**
         * The end-of-stream value -1 is not counted.
         */
        override fun read(): Int = super.read().also {
            if (it >= 0) {
                task.contentPosition++
                task.flags = task.flags or HttpClientTask.PFLAG_HAS_SEEN_DATA
            }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also {
            if (it > 0) {
                task.contentPosition += it
                task.flags = task.flags or HttpClientTask.PFLAG_HAS_SEEN_DATA
            }
        }

        /**
         * Skipped bytes count as read so a resume does not fetch them again.
         */
        override fun skip(n: Long): Long = super.skip(n).also { task.contentPosition += it }
    }
}
