/*
 * Hands Coil a call factory backed by HttpClient's current OkHttpClient, with any OkHttp cache
 * removed. The getter keeps the stripped copy and rebuilds it only when HttpClient.okHttpClient
 * becomes a different instance.
 */
package de.evlator.httpx.coil

import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientCallFactory

import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * Call factory for Coil that hands out [HttpClient]'s OkHttpClient with its cache removed.
 */
class CoilCallFactory : HttpClientCallFactory("Coil", null, true) {

    override val callFactory: Call.Factory
        @Synchronized
        get() {
            // The check is by identity, so the copy is reused until the shared client object
            // itself is replaced.
            if (mCallFactory === HttpClient.okHttpClient) return mOkHttpClientWithoutCache
            val okHttpClient = HttpClient.okHttpClient
            mCallFactory = okHttpClient
            // A copy is built only when the shared client has a cache. Without one, the shared
            // client is returned as is.
            mOkHttpClientWithoutCache = okHttpClient.cache
                ?.let { okHttpClient.newBuilder().cache(null).build() }
                ?: okHttpClient
            return mOkHttpClientWithoutCache
        }

    /**
     * This is assigned only inside the synchronized getter, right after mCallFactory is updated.
     */
    private lateinit var mOkHttpClientWithoutCache: OkHttpClient

}
