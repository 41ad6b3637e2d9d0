/*
 * Base class for one HTTP request: a subclass supplies the URL through getUrl and reads the body
 * in onProcess, while this class holds the request setup, conditional headers, results and timing.
 * Settings are copied from HttpClient when the task is constructed. The method and resume choices
 * are kept as bits in flags, and these may only change before execution or while preparing on the
 * executing thread. Each internal method (init, prepareClient, prepareRequest, response, process,
 * failureProcess, finish, failure, cancelled) wraps a protected hook, and response() keeps the
 * validators that prepareRequest sends on a later request. execute hands the task and its computed
 * flags to HttpClient.execute, cancel stops the future or OkHttp call, and reset clears results so
 * the task can run again.
 */
package de.evlator.httpx

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import de.evlator.jsonx.JsonException
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import kotlin.annotation.AnnotationRetention
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException

abstract class HttpClientTask {

    /**
     * Pre-incremented under the lock on HttpClient, so two tasks built concurrently never get the
     * same id.
     */
    val id = synchronized(HttpClient) { ++HttpClient.ID }
    /**
     * This and the settings below copy the HttpClient defaults when the task is constructed;
     * reassigning a default on HttpClient later doesn't change a task that already exists.
     */
    var logLevel = HttpClient.logLevel
        set(value) {
            if (field != value) {
                field = value
            }
        }
    /**
     * A change also rebuilds callLogTag from the new tag, e.g. "Net" gives "Net.Call"; until
     * logTag is first changed, callLogTag keeps the HttpClient value.
     */
    var logTag = HttpClient.logTag
        set(value) {
            if (field != value) {
                field = value
                callLogTag = "$value.Call"
            }
        }
    @JvmField
    internal var callLogTag = HttpClient.callLogTag
    var crashlyticsNonFatalReports = HttpClient.crashlyticsNonFatalReports
    var connectTriesMax = HttpClient.connectTriesMax
    var readTriesMax = HttpClient.readTriesMax
    var retryDelay = HttpClient.retryDelay
    var testConnectionUrl = HttpClient.testConnectionUrl

    var userData: Any? = null
    @JvmField
    @Flags
    internal var flags = 0
    @JvmField
    internal var listeners: CopyOnWriteArrayList<Listener>? = null
    /**
     * A non-null looper can only be stored while none is set or it is the same instance; otherwise
     * check throws IllegalStateException. Null is always accepted, so rebinding means clearing
     * first. context and okHttpClient follow the same rule.
     */
    var looper: Looper? = null
        internal set(value) {
            if (value != null) {
                check(field == null || field === value)
            }
            field = value
        }
    var context: Context? = null
        internal set(value) {
            if (value != null) {
                check(field == null || field === value)
            }
            field = value
        }
    @JvmField
    internal var requestBody: RequestBody? = null
    /**
     * resumable() sets the start offset here; reset() leaves contentPosition and contentSize
     * untouched.
     */
    var contentPosition = 0L
        internal set
    var contentSize = -1L
        internal set
    var okHttpClient: OkHttpClient? = null
        internal set(value) {
            if (value != null) {
                check(field == null || field === value)
            }
            field = value
        }
    var okHttpCall: Call? = null
        internal set
    /**
     * reset() restores this same starting value of 4.
     */
    var lastHttpClientErrorCode = 4
        internal set
    var lastHttpClientFlags = 0
        internal set
    var lastHttpClientException: Throwable? = null
        internal set
    var lastHttpClientSuggestionCode: Int = 0
        internal set
    var lastRequestUrl: URL? = null
        internal set
    @JvmField
    internal var lastRequestUrlStripped: URL? = null
    var lastResponseUrl: URL? = null
        private set
    var lastResponseCode = 0
        private set
    var lastExceptionContent: String? = null
    var taskTimeStart = -1L
        internal set
    var taskTimeEnd = -1L
        internal set
    /**
     * Gives -1 until both stamps are usable, e.g. start 1000 and end -1 while running gives -1;
     * start 1000 and end 1250 gives 250.
     */
    val taskTimeDuration: Long
        get() = if (taskTimeStart < 0L || taskTimeEnd < taskTimeStart) {
            -1L
        } else {
            taskTimeEnd - taskTimeStart
        }

    @Retention(AnnotationRetention.SOURCE)
    private annotation class Flags

    @Retention(AnnotationRetention.SOURCE)
    annotation class State

    /**
     * FLAG_SPECIAL_METHOD_MASK 0xe covers the POST, PUT and HEAD bits. The PFLAG bits 0x20 to
     * 0x100 are the ones reset() clears.
     */
    companion object {
        const val FLAG_WANT_RESUME = 0x00000001
        const val FLAG_SPECIAL_METHOD_POST = 0x00000002
        const val FLAG_SPECIAL_METHOD_PUT = 0x00000004
        const val FLAG_SPECIAL_METHOD_MASK = 0x0000000e
        const val FLAG_SPECIAL_METHOD_HEAD = 0x00000008
        const val FLAG_ALWAYS_PROCESS = 0x00000200
        const val FLAG_SKIP_GLOBAL_TASK_LISTENERS = 0x00000010

        const val PFLAG_HAS_SEEN_CONNECTION = 0x00000020
        const val PFLAG_HAS_SEEN_DATA = 0x00000040
        const val PFLAG_FILESYSTEM_REQUEST = 0x00000080
        const val PFLAG_INITIALIZED = 0x00000100

        const val STATE_NONE = 0
        const val STATE_PREPARING = 1
        const val STATE_EXECUTING = 2
        const val STATE_PROCESSING = 3
        const val STATE_CANCELLED = 4
        const val STATE_FINISHING = 5
        const val STATE_DONE = 6
        const val STATE_ERROR = 7
    }

    internal fun init() {
        onInit()
    }

    internal var future: Future<*>? = null
    @State
    var state = STATE_NONE
        internal set
    internal var thread: Thread? = null
    var connectTries = 0
        internal set
    var readTries = 0
        internal set
    /**
     * Validators and credentials captured from the latest response, replayed by prepareRequest
     * while lastResponseUrl is set, and cleared by reset().
     */
    private var mTmpETag: String? = null
    private var mTmpAuthorization: String? = null

    // may only be changed before execution or while preparing on the executing thread
    var eTag: String? = null
        set(value) {
            synchronized(this) {
                check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
                field = value
            }
        }

    var authorization: String? = null
        set(value) {
            synchronized(this) {
                check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
                field = value
            }
        }
    var lastModified: String? = null
        set(value) {
            synchronized(this) {
                check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
                field = value
            }
        }

    private var mUserData: MutableMap<Any?, Any?>? = null

    private var mTmpLastModified: String? = null

    /* open methods */
    protected open fun onInit() {}
    protected open fun onPrepareClient(client: OkHttpClient): OkHttpClient {
        return client
    }
    protected open fun onPrepareRequest(builder: Request.Builder) {}
    protected open fun onResponse(response: Response) {}
    @Throws(IOException::class, JsonException::class, JSONException::class)
    protected abstract fun onProcess(inputStream: InputStream)
    @Throws(IOException::class)
    protected open fun onFailureProcess(inputStream: InputStream) {}
    protected open fun onFinish() {}
    protected open fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {}
    protected open fun onCancelled() {}
    /**
     * The end time is stamped before the hook runs, so onFinish, onFailure and onCancelled already
     * see a final taskTimeDuration once taskTimeStart has been set.
     */
    internal open fun finish() {
        taskTimeEnd = SystemClock.elapsedRealtime()
        onFinish()
    }
    internal open fun failure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        taskTimeEnd = SystemClock.elapsedRealtime()
        onFailure(errorCode, suggestionCode, exception)
    }
    internal open fun cancelled() {
        taskTimeEnd = SystemClock.elapsedRealtime()
        onCancelled()
    }

    /**
     * Stricter than the authorization setter: it is refused even while preparing.
     * Credentials.basic builds a "Basic" header value from the Base64 of user:pass.
     */
    fun setAuthorization(user: String, pass: String) {
        if (state != STATE_NONE) throw IllegalStateException()
        authorization = Credentials.basic(user, pass)
    }

    fun isCancelled(): Boolean {
        synchronized(this) {
            // The future's own cancel flag also counts, because cancel() sets STATE_CANCELLED only
            // when no future exists.
            return state == STATE_CANCELLED || future?.isCancelled ?: false
        }
    }

    fun getUserData(key: Any?): Any? {
        return mUserData?.get(key)
    }
    /**
     * A null value removes the key instead of storing it. The map is created on the first non-null
     * put and is separate from the userData property.
     */
    fun setUserData(key: Any?, value: Any?) {
        if (null == value) {
            mUserData?.remove(key)
            return
        }
        (mUserData ?: mutableMapOf<Any?, Any?>().also { mUserData = it }).put(key, value)
    }
    /**
     * Example: flags 0x201 (resume plus always-process) becomes 0x201 and not 0xf, which is 0x200,
     * then or 0x8, giving 0x208.
     */
    fun head() {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
            requestBody = null
            // a HEAD request also drops a requested resume
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_HEAD
        }
    }
    /**
     * A null body is stored as is, and the POST bit is still set.
     */
    fun post(requestBody: RequestBody?) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
            this.requestBody = requestBody
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_POST
        }
    }
    /**
     * A null string leaves no body; otherwise the text is sent as
     * application/x-www-form-urlencoded.
     */
    fun post(formData: String?) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
            requestBody = formData?.toRequestBody("application/x-www-form-urlencoded".toMediaType())
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_POST
        }
    }
    fun put(requestBody: RequestBody?) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
            this.requestBody = requestBody
            flags = flags and (FLAG_SPECIAL_METHOD_MASK or FLAG_WANT_RESUME).inv() or FLAG_SPECIAL_METHOD_PUT
        }
    }
    /**
     * The mask check rejects HEAD as well as POST and PUT. A later head, post or put clears the
     * resume bit again, so of the two the later call wins.
     */
    protected fun resumable(startPosition: Long = 0L) {
        synchronized(this) {
            check(state == STATE_NONE || state == STATE_PREPARING && thread == Thread.currentThread())
            val currentFlags = flags
            check(0 == currentFlags and FLAG_SPECIAL_METHOD_MASK) {
                "Resumable is not mixable with post/put requests."
            }
            contentPosition = startPosition
            flags = currentFlags and FLAG_SPECIAL_METHOD_MASK.inv() or FLAG_WANT_RESUME
        }
    }
    /**
     * Every path runs under the task lock. A non-local return inside apply leaves cancel() when
     * the future has already ended.
     */
    fun cancel() {
        synchronized(this) {
            if (state == STATE_CANCELLED) return
            future?.apply {
                if (isCancelled || isDone) return
                // false means the running thread is not interrupted; the OkHttp call is cancelled
                // directly instead.
                cancel(false)
                okHttpCall?.cancel()
            } ?: run {
                // Without a future the state itself marks cancellation, and HttpClient.cancel is
                // told along with the flags of the last run.
                state = STATE_CANCELLED
                okHttpCall?.cancel()
                HttpClient.cancel(this@HttpClientTask, lastHttpClientFlags)
            }
        }
    }

    /**
     * Setting it flips only FLAG_ALWAYS_PROCESS and keeps every other bit; skipGlobalTaskListeners
     * works the same way on its own bit.
     */
    protected var alwaysProcess: Boolean
        get() = 0 != (flags and FLAG_ALWAYS_PROCESS)
        set(value) {
            if (alwaysProcess != value) {
                flags = (if (value) FLAG_ALWAYS_PROCESS else 0) or (flags and FLAG_ALWAYS_PROCESS.inv())
            }
        }

    var skipGlobalTaskListeners: Boolean
        get() = 0 != (flags and FLAG_SKIP_GLOBAL_TASK_LISTENERS)
        set(value) {
            if (skipGlobalTaskListeners != value) {
                flags = (if (value) FLAG_SKIP_GLOBAL_TASK_LISTENERS else 0) or (flags and FLAG_SKIP_GLOBAL_TASK_LISTENERS.inv())
            }
        }

    /**
     *
     * Clears the results of the last execution so the task can be executed again.
     */
    open fun reset() {
        // The request setup survives: method and resume bits, requestBody, eTag, lastModified,
        // authorization, listeners, looper and okHttpClient. Clearing lastResponseUrl and the
        // stored validators makes the next prepareRequest take the first-request branch again.
        state = STATE_NONE
        context = null
        connectTries = 0
        readTries = 0
        taskTimeStart = -1L
        taskTimeEnd = -1L
        lastHttpClientFlags = 0
        lastHttpClientErrorCode = 4
        lastHttpClientSuggestionCode = 0
        lastHttpClientException = null
        lastExceptionContent = null
        lastRequestUrl = null
        lastRequestUrlStripped = null
        lastResponseUrl = null
        lastResponseCode = 0
        mTmpLastModified = null
        mTmpETag = null
        mTmpAuthorization = null
        // clear the private state flags
        flags = flags and (
                PFLAG_INITIALIZED or PFLAG_HAS_SEEN_DATA or PFLAG_HAS_SEEN_CONNECTION or
                        PFLAG_FILESYSTEM_REQUEST
                ).inv()
    }

    /**
     * Open so an internal subclass can change the client before or after the onPrepareClient hook.
     */
    internal open fun prepareClient(client: OkHttpClient): OkHttpClient {
        return onPrepareClient(client)
    }

    /**
     *
     * Adds the conditional and authorization headers needed for starting the current request.
     *
     * @param builder  the builder of the request.
     */
    internal fun prepareRequest(builder: Request.Builder) {
        // lastResponseUrl has a private setter, so only response() sets it and only reset() clears
        // it. A set value means a response already arrived, so If-Range carries its ETag, or its
        // Last-Modified when no ETag exists. Under HTTP this lets a server honor a Range only
        // while the resource still matches.
        if (lastResponseUrl != null) {
            mTmpETag?.let { eTag ->
                builder.addHeader("If-Range", eTag)
            } ?: run {
                mTmpLastModified?.let { lastModified ->
                    builder.addHeader("If-Range", lastModified)
                }
            }
            mTmpAuthorization?.let { authorization ->
                builder.addHeader("Authorization", authorization)
            }
        } else {
            // First-request branch: these use the caller's own validators. If-Modified-Since and
            // Authorization go through header(), which replaces any existing value, while
            // addHeader appends.
            eTag?.let { eTag ->
                builder.addHeader("If-None-Match", eTag)
            }
            lastModified?.let { lastModified ->
                builder.header("If-Modified-Since", lastModified)
            }
            authorization?.let { authorization ->
                builder.header("Authorization", authorization)
            }
        }
        // The hook runs last, so a subclass can overwrite any header set above.
        onPrepareRequest(builder)
    }

    internal open fun response(response: Response) {
        // For filesystem requests the ETag and Authorization are not captured, and the request URL
        // stands in for the response URL.
        if (0 == flags and PFLAG_FILESYSTEM_REQUEST) {
            mTmpETag = response.headers["ETag"]
            mTmpAuthorization = response.request.headers["Authorization"]
            lastResponseUrl = response.request.url.toUrl()
        } else {
            lastResponseUrl = lastRequestUrl
        }
        // Taken on both paths, so a filesystem response can still feed the Last-Modified fallback
        // of If-Range.
        mTmpLastModified = response.headers["Last-Modified"]
        lastResponseCode = response.code
        onResponse(response)
    }

    @Throws(IOException::class, JsonException::class, JSONException::class)
    internal fun process(inputStream: InputStream) {
        onProcess(inputStream)
    }

    @Throws(IOException::class)
    internal fun failureProcess(inputStream: InputStream) {
        onFailureProcess(inputStream)
    }

    /**
     * False unless bit 2 of the last HttpClient flags is set and a URL exists; the response URL is
     * preferred over the request URL.
     */
    fun isTimeHost() = 0 != (lastHttpClientFlags and 2) && (lastResponseUrl ?: lastRequestUrl)?.let { HttpClient.isTimeHost(it.host) } ?: false

    /**
     * Every callback has an empty default, so an implementation overrides only what it needs.
     */
    interface Listener {
        fun onFinish(task: HttpClientTask) {}
        fun onFailure(task: HttpClientTask, errorCode: Int, suggestionCode: Int, exception: Throwable?) {}
        fun onCancelled(task: HttpClientTask) {}
    }

    fun addListener(listener: Listener) {
        // The list is created lazily under the lock, and the same listener may be added twice.
        // CopyOnWriteArrayList iterates over a snapshot, so listeners can change while callbacks
        // are being delivered.
        synchronized(this) { listeners?.add(listener) ?: CopyOnWriteArrayList<Listener>().also { listeners = it }.add(listener) }
    }
    fun removeListener(listener: Listener) {
        synchronized(this) { listeners?.remove(listener) }
    }

    @JvmOverloads
    fun execute(flags: Int = 0, looper: Looper? = null, context: Context? = null) {
        // 0x20 adds 0x40, 0x80 suppresses the default flags
        HttpClient.execute(this, (if (0 == flags and 0x20) 0 else 0x40) or if (0 == flags and 0x80) HttpClient.getDefaultFlags() or flags else flags and 0x80.inv(), looper, context)
    }

    /**
     * May return null, and may throw when the URL or JSON it is built from is malformed.
     */
    @Throws(MalformedURLException::class, JsonException::class, JSONException::class)
    abstract fun getUrl(): URL?
}
