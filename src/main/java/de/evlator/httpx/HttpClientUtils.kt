package de.evlator.httpx

object HttpClientUtils {

    /**
     * Told whether the test connection answered 204 (no content), with the error code of the
     * test's failure if it failed.
     */
    fun interface OnTestConnectionResultListener {
        fun onTestConnectionResult(success: Boolean, errorCode: Int, exception: Throwable?)
    }
}
