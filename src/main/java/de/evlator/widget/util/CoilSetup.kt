package de.evlator.widget.util

import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader

import de.evlator.httpx.coil.configureCallFactoryAndDiskCache

/**
 * Sets up the app-wide image loader that loadCoil uses: network calls through HttpClient's
 * OkHttpClient, a disk cache, and base64 data URIs.
 */
class CoilSetup (context: Context)
{
    init {
        val appContext = context.applicationContext
        SingletonImageLoader.setSafe {
            ImageLoader.Builder(appContext)
                .configureCallFactoryAndDiskCache(appContext) { addBase64DataSupport() }
                .build()
        }
    }
}
