/*
 * Configures a Coil ImageLoader.Builder with a size-bounded disk cache under the app cache
 * directory. It also adds an OkHttp network fetcher whose client comes from CoilCallFactory and
 * whose connectivity check asks NetworkStatusTracker. A separate property picks a
 * Cache-Control-aware caching strategy when the runtime can load it, and Coil's default strategy
 * otherwise.
 */
@file:JvmName("CoilCallFactoryKt")

package de.evlator.httpx.coil

import android.content.Context
import android.os.Build
import android.os.StatFs

import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.fetch.Fetcher
import coil3.network.CacheStrategy
import coil3.network.ConnectivityChecker
import coil3.network.cachecontrol.CacheControlCacheStrategy
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import de.evlator.net.NetworkStatusTracker

import java.io.File
import java.time.temporal.Temporal

import okio.Path.Companion.toOkioPath

@JvmOverloads
fun ImageLoader.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long = (5L shl 20), // 5 MB
    maxCacheSize: Long = (50L shl 20), // 50 MB
    components: ComponentRegistry.Builder.() -> Unit = {}
): ImageLoader.Builder {
    diskCache {
        val cacheRootDir = File(context.applicationContext.cacheDir, "image_cache").also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        // The target is one fiftieth of the volume's total size (block count times block size),
        // then clamped. A 1,000 MB volume gives 20 MB, which stays as is. A 4,000 MB volume gives
        // 80 MB, which is clamped to the default 50 MB maximum.
        val maxSize = try {
            StatFs(cacheRootDir.absolutePath)
                .run { blockCountLong * blockSizeLong / 50 }
        } catch (e: IllegalArgumentException) {
            // If StatFs rejects the path, the cache falls back to the minimum size.
            minCacheSize
        }
        DiskCache.Builder()
            .directory(cacheRootDir.toOkioPath())
            .maxSizeBytes(maxSize.coerceIn(minCacheSize, maxCacheSize))
            .build()
    }

    components {
        // Each call of the factory lambda creates a new CoilCallFactory. The network counts as
        // available only when connectionStatus returns 1.
        add(
            OkHttpNetworkFetcherFactory(
                callFactory = { CoilCallFactory() },
                connectivityChecker = {
                    ConnectivityChecker { NetworkStatusTracker.connectionStatus(it) == 1 }
                }
            ) as Fetcher.Factory<Uri>,
        )
        // The caller's extra components run after the network fetcher is added, so they are
        // registered after it.
        components()
    }
    return this
}

val cacheControlCacheStrategy: CacheStrategy
    inline get() {
        // This helper is used because [CacheControlCacheStrategy] can only be referenced by
        // classes that can verify the presence of [java.time.temporal.Temporal],
        // which was added in API 26.

        return try {
            // On API levels below O, touching Temporal makes the lookup fail before
            // CacheControlCacheStrategy is created. On O and later this check is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Temporal::class.java.classLoader // triggers NoClassDefFoundError or ClassNotFoundException
            }
            CacheControlCacheStrategy()
        } catch (e: NoClassDefFoundError) {
            // The fallback is Coil's default strategy, which ignores Cache-Control headers.
            CacheStrategy.DEFAULT
        } catch (e: ClassNotFoundException) {
            CacheStrategy.DEFAULT
        }
    }
