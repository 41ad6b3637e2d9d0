/*
 * A single-attempt probe that requests a test URL with redirects off and timeouts capped at 5
 * seconds. Only a 204 response counts as success. The result goes to an optional listener. When a
 * parent task is given, the outcome is forwarded to it through HttpClient.error or
 * HttpClient.cancel, with bit 0x10 cleared from the parent's flags. Cancelling the parent also
 * cancels the probe through a listener registered in init.
 */
package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientTask
import de.evlator.httpx.HttpClientUtils
import de.evlator.httpx.toURL

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class TestConnectionTask(
    url: String,
    httpClientFlags: Int = 0,
    private val parentTask: HttpClientTask? = null,
    private val listener: HttpClientUtils.OnTestConnectionResultListener? = null,
) : HttpClientTask() {
    /**
     * This is initialised only when parentTask is non-null. Every later use sits inside
     * parentTask?.let, so it is never read uninitialised.
     */
    private lateinit var parentTaskListener: Listener

    init {
        // Each probe makes one connect attempt and one read attempt.
        connectTriesMax = 1
        readTriesMax = 1
        crashlyticsNonFatalReports = false
        skipGlobalTaskListeners = true
        testConnectionUrl = url
        lastHttpClientFlags = httpClientFlags
        if (parentTask != null) {
            // cancelling the parent task also cancels this test
            parentTaskListener = object : Listener {
                override fun onCancelled(task: HttpClientTask) {
                    HttpClient.cancel(this@TestConnectionTask, httpClientFlags)
                }
            }
            parentTask.addListener(parentTaskListener)
        }
    }

    override fun getUrl(): URL = testConnectionUrl!!.toURL()

    /**
     * Each timeout is the smaller of the client's value and 5,000 ms. For example, 10,000 becomes
     * 5,000, while 3,000 stays 3,000. Redirects are not followed, so a redirect response is judged
     * by its own code and never counts as 204.
     */
    override fun onPrepareClient(client: OkHttpClient): OkHttpClient = client.newBuilder()
        .followSslRedirects(false)
        .followRedirects(false)
        .connectTimeout(client.connectTimeoutMillis.coerceAtMost(5_000).toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(client.readTimeoutMillis.coerceAtMost(5_000).toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(client.writeTimeoutMillis.coerceAtMost(5_000).toLong(), TimeUnit.MILLISECONDS)
        .build()

    /**
     * The body is ignored, because only lastResponseCode decides the result.
     */
    override fun onProcess(inputStream: InputStream) {}

    override fun onFinish() {
        // Any code other than 204, including other 2xx codes, is reported as a failed test.
        listener?.onTestConnectionResult(lastResponseCode == HttpURLConnection.HTTP_NO_CONTENT, 4, null)

        parentTask?.let { parentTask ->
            parentTask.removeListener(parentTaskListener)
            // The parent's listener is removed first, so later cancellation of the parent no
            // longer reaches this finished probe.
            HttpClient.error(
                task = parentTask,
                flags = parentTask.lastHttpClientFlags and 0x10.inv(),
                errorCode =
                    when (lastResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        // If the probe succeeded, the parent keeps its own error code. Otherwise
                        // 55 replaces it.
                        true -> parentTask.lastHttpClientErrorCode
                        else -> 55
                    },
                suggestionCode = parentTask.lastHttpClientSuggestionCode,
                exception = parentTask.lastHttpClientException,
            )
        }
    }

    override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        listener?.onTestConnectionResult(false, errorCode, exception)
        parentTask?.let { parentTask ->
            parentTask.removeListener(parentTaskListener)
            // Whatever error the probe itself hit, the parent always receives code 55 with
            // suggestion 2. The probe's own error goes only to the listener.
            HttpClient.error(
                task = parentTask,
                flags = parentTask.lastHttpClientFlags and 0x10.inv(),
                errorCode = 55,
                suggestionCode = 2,
                exception = parentTask.lastHttpClientException,
            )
        }
    }

    /**
     * A cancelled probe cancels its parent in turn. The listener is detached beforehand, so the
     * parent's cancellation is not forwarded back to this task.
     */
    override fun onCancelled() {
        parentTask?.let { parentTask ->
            parentTask.removeListener(parentTaskListener)
            HttpClient.cancel(
                task = parentTask,
                flags = parentTask.lastHttpClientFlags and 0x10.inv(),
            )
        }
    }
}
