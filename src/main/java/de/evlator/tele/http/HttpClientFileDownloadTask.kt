/*
 * Turns a URL string into a java.net.URL for the HttpClientFileTask base class, which is handed
 * the temp file. Its failure and finish hooks only call the base class.
 */
package de.evlator.tele.http

import android.net.Uri
import de.evlator.httpx.HttpClientFileTask
import java.io.File
import java.net.MalformedURLException
import java.net.URL

class HttpClientFileDownloadTask(private val fileUrl: String, tmpFile: File) : HttpClientFileTask(tmpFile) {

    @Throws(MalformedURLException::class)
    override fun getUrl(): URL {
        // The string goes through Uri.parse and back before the URL constructor, which throws
        // MalformedURLException if it has no protocol it knows.
        val filePath = Uri.parse(fileUrl).toString()
        return URL(filePath)
    }

    override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        super.onFailure(errorCode, suggestionCode, exception)
    }

    override fun onFinish() {
        super.onFinish()
    }
}
