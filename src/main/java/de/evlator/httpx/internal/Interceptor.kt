/*
 * An OkHttp interceptor that serves local files and adds global headers to all other requests.
 * interceptFilesystemUrl turns file: URLs into http URLs on a special host at port 1. intercept
 * recognises those URLs when HttpClient.allowFilesystemUrl is set and answers from the file itself
 * without calling chain.proceed. Every other request is passed on, with
 * HttpClient.additionalHeaders applied first.
 */
package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.toURL

import java.io.File
import java.io.FileNotFoundException
import java.net.URL

import okhttp3.Protocol.HTTP_1_0
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http.RealResponseBody

import okio.buffer
import okio.source

class Interceptor : okhttp3.Interceptor {
    companion object {
        private const val HOST = "filesystem.local"
        private const val PREFIX = "http://filesystem.local:1"

        fun interceptFilesystemUrl(url: URL): URL {
            return if (url.protocol != "file") url else ("$PREFIX${url.toExternalForm().substring(5)}").toURL()
        }
    }


    override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
        val request = chain.request()
        val requestUrl = request.url

        if (
            HttpClient.allowFilesystemUrl
            && requestUrl.port == 1
            && requestUrl.scheme == "http"
            && requestUrl.host == HOST
        ) {
            // The path is rebuilt from the decoded path segments with a leading separator. For
            // example, segments [data, x.png] become /data/x.png.
            val file = File(requestUrl.pathSegments.joinToString(File.separator, File.separator))

            return try {
                // opening the file source can throw FileNotFoundException
                Response.Builder()
                    .body(RealResponseBody(null, file.length(), file.source().buffer()))
                    .code(200)
                    .message("OK")
                    .protocol(HTTP_1_0)
                    .request(request)
                    .build()
            } catch (ex: FileNotFoundException) {
                // An existing file that cannot be opened is reported as 403, and a missing one as
                // 404.
                val isFile = file.isFile
                Response.Builder()
                    .body("".toResponseBody())
                    .code(if (isFile) 403 else 404) // 403 = access denied, 404 = file not found
                    .message(
                        when (val msg = ex.message) {
                            // The generic messages are used only when the exception carries no
                            // message of its own.
                            null -> if (isFile) "Access Denied" else "Not Found"
                            else -> msg
                        }
                    )
                    .protocol(HTTP_1_0)
                    .request(request)
                    .build()
            }
        }


        // An empty header map is treated like no map, so the request is not rebuilt.
        val additionalHeaders = HttpClient.additionalHeaders.takeIf { it.isNotEmpty() }
        val newRequest = if (additionalHeaders == null) request else request.newBuilder().run {
            // header() replaces any values the request already has for the same name.
            for ((key, value) in additionalHeaders) header(key, value)
            build()
        }
        return chain.proceed(newRequest)
    }
}
