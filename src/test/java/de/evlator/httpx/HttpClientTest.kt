/*
 * Runs HttpClientJsonReaderTask subclasses against a JDK HttpServer on a free loopback port,
 * started fresh per test. The handler records method, User-Agent and body in `received` and picks
 * the reply by path. Task parses the reply with JsonReader and counts each callback. Task.run
 * executes on a new thread and joins it. Forked runs pass a Looper instead and pump the
 * Robolectric main looper until a callback lands. Each failure case checks the error code passed
 * to onFailure.
 */
package de.evlator.httpx

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONArray
import de.evlator.jsonx.optJSONObject
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {

    private lateinit var server: HttpServer
    private var received = ""

    private fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    @Before
    fun startServer() {
        // Port 0 binds any free port; url() reads the real one from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("User-Agent")} " +
                exchange.requestBody.readBytes().decodeToString()
            // Unmatched paths, including /missing, get a 500 with a JSON body.
            val (code, body) = when (exchange.requestURI.path) {
                "/data" -> 200 to """{"state":"okay","count":"7","flag":1,"skip":{"x":[1,{}]},"items":[1,"a"],"obj":{"b":true},"none":null}"""
                "/broken" -> 200 to """{"state" "okay"}"""
                "/slow" -> { Thread.sleep(3000); 200 to "{}" }
                else -> 500 to """{"msg":"down"}"""
            }
            // Checked after the when, so /generate_204 first falls to the 500 branch and is then
            // answered with an empty 204; -1 means no body.
            if (exchange.requestURI.path == "/generate_204") {
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
                return@createContext
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private class Task(private val target: URL) : HttpClientJsonReaderTask() {
        var state0: String? = null
        var count = 0
        var flag = false
        var items: JSONArray? = null
        var obj: JSONObject? = null
        // Starts non-null so the test can see optString(null) turn a JSON null into null.
        var none: String? = "x"
        var finished = 0
        var failedWith = 0
        var cancelled = 0

        override fun getUrl() = target

        override fun onProcess(reader: JsonReader) {
            // Asserted, so a reply that isn't an object fails inside onProcess.
            assertTrue(reader.optBeginObject())
            while (reader.hasNext()) {
                // Unhandled keys such as "skip" are skipped whole, nested array included, so the
                // loop stays at the outer object's level.
                when (reader.nextName()) {
                    "state" -> state0 = reader.optString()
                    "count" -> count = reader.optInt(-1)
                    "flag" -> flag = reader.optBoolean(false)
                    "items" -> items = reader.getJSONArray()
                    "obj" -> obj = reader.optJSONObject()
                    "none" -> none = reader.optString(null)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        override fun onFinish() { finished++ }
        override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) { failedWith = errorCode }
        override fun onCancelled() { cancelled++ }
    }

    // the app's tasks run on a background thread and block until done
    private fun Task.run(flags: Int = 2) = apply { thread { execute(flags) }.join() }

    @Test
    fun postsAndParsesJsonAndTakesServerTime() {
        // With loopback registered as time host, getServerTime must land within 5 seconds of the
        // local clock and isTimeHost must be true.
        HttpClient.registerTimeHost("127.0.0.1")
        HttpClient.setUserAgent("TestAgent/1")
        // post sets the body; `received` then shows the request went out as POST with the set
        // User-Agent.
        val task = Task(url("/data")).apply { post("a=1&b=2") }.run()

        assertEquals("POST TestAgent/1 a=1&b=2", received)
        assertEquals(HttpClientTask.STATE_DONE, task.state)
        assertEquals(1, task.finished)
        assertEquals("okay", task.state0)
        // "count" arrives as the string "7", and optInt still yields 7; "flag" arrives as 1 and
        // reads as true.
        assertEquals(7, task.count)
        assertTrue(task.flag)
        assertEquals("[1,\"a\"]", task.items.toString())
        assertEquals(true, task.obj!!.getBoolean("b"))
        assertNull(task.none)
        val serverTime = HttpClient.getServerTime()
        assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 5000)
        assertTrue(task.isTimeHost())
    }

    @Test
    fun httpErrorStatusFailsTheTask() {
        val task = Task(url("/missing")).run()
        assertEquals(HttpClientTask.STATE_ERROR, task.state)
        assertEquals(500, task.lastResponseCode)
        // A 500 reply is reported as code 40 and onFinish is never called.
        assertEquals(40, task.failedWith)
        assertEquals(0, task.finished)
    }

    @Test
    fun malformedJsonFailsAsProcessingError() {
        val task = Task(url("/broken")).run()
        assertEquals(HttpClientTask.STATE_ERROR, task.state)
        // The missing colon makes parsing throw JsonException, which is reported as code 50.
        assertEquals(50, task.failedWith)
        assertTrue(task.lastHttpClientException is JsonException)
    }

    @Test
    fun connectionErrorRetriesThenFails() {
        // Opens and closes a socket to get a port nothing listens on.
        val port = ServerSocket(0).use { it.localPort }
        // Two tries with no delay between them: connectTries records both, then the task fails
        // with 30.
        val task = Task(URL("http://127.0.0.1:$port/data")).apply { connectTriesMax = 2; retryDelay = 0 }.run()
        assertEquals(HttpClientTask.STATE_ERROR, task.state)
        assertEquals(2, task.connectTries)
        assertEquals(30, task.failedWith)
    }

    @Test
    fun connectionTestTellsNoInternetFromServerDown() {
        val closedPort = ServerSocket(0).use { it.localPort }
        fun failWithTest(testUrl: String) = Task(URL("http://127.0.0.1:$closedPort/data")).apply {
            connectTriesMax = 1
            testConnectionUrl = testUrl
        }.run(2 or 0x10).failedWith
        // With the 0x10 flag, a reachable test URL keeps the failure at 30; an unreachable one
        // turns it into 55.
        assertEquals(30, failWithTest(url("/generate_204").toString()))
        assertEquals(55, failWithTest("http://127.0.0.1:$closedPort/generate_204"))
    }

    @Test
    fun forkedTaskCallsBackOnItsLooper() {
        val task = Task(url("/data"))
        // Callbacks go to the given looper, so the loop must idle it for `finished` to change.
        task.execute(3, Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10000
        while (task.finished == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, task.finished)
        assertEquals(7, task.count)
    }

    @Test
    fun forkedTaskWhoseRunThrowsFailsAndRunsAgain() {
        // OkHttp refuses a header value with a non-ASCII letter while the request is built
        HttpClient.setUserAgent("TVProgramm (Gerät)")
        val task = Task(url("/data"))
        fun awaitOnMain(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10000
            while (!done() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        try {
            task.execute(3, Looper.getMainLooper())
            awaitOnMain { task.failedWith != 0 }
        } finally {
            // Reset in finally so the unusable agent doesn't reach later tests.
            HttpClient.setUserAgent(null)
        }
        assertEquals(50, task.failedWith)
        assertEquals(HttpClientTask.STATE_ERROR, task.state)

        // The same task object that failed with 50 runs again and finishes once.
        task.execute(3, Looper.getMainLooper())
        awaitOnMain { task.finished != 0 }
        assertEquals(1, task.finished)
    }

    @Test
    fun cancelledTaskIsToldOnceAndNotFinished() {
        val task = Task(url("/slow"))
        val started = CountDownLatch(1)
        // The latch only shows the thread started; the 300 ms sleep gives the request time to
        // reach the 3 s /slow handler before cancel.
        val worker = thread { started.countDown(); task.execute(2) }
        started.await(1, TimeUnit.SECONDS)
        Thread.sleep(300)
        task.cancel()
        worker.join(5000)
        // Cancelling yields one onCancelled and neither onFinish nor onFailure.
        assertEquals(1, task.cancelled)
        assertEquals(0, task.finished)
        assertEquals(0, task.failedWith)
        assertTrue(task.isCancelled())
    }
}
