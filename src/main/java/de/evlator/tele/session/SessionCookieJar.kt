package de.evlator.tele.session

import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookies live in memory only and are lost with the process. CopyOnWriteArrayList lets OkHttp
 * threads read and write concurrently.
 */
class SessionCookieJar : CookieJar {
    private val storage = CopyOnWriteArrayList<Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Replaces stored cookies that share name, domain and path with a new one.
        storage.removeAll(storage.filter { old ->
            cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
        })
        storage.addAll(cookies)
    }

    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        // Removes expired cookies by value, so concurrent changes cannot shift the target.
        val now = System.currentTimeMillis()
        storage.removeAll(storage.filter { it.expiresAt < now })
        return storage.filter { cookie ->
            return@filter cookie.matches(url)
        }.toMutableList()
    }

    fun add(cookie: Cookie) {
        storage.add(cookie)
    }

    fun clearCookies() {
        storage.clear()
    }
}
