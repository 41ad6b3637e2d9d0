package de.evlator.httpx

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Task that stores the response body in [file]; the file is removed again if storing fails, so a
 * file that exists is complete.
 */
abstract class HttpClientFileTask(val file: File) : HttpClientTask() {

    @Throws(IOException::class)
    override fun onProcess(inputStream: InputStream) {
        try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { inputStream.copyTo(it) }
        } catch (e: IOException) {
            file.delete()
            throw e
        }
    }
}
