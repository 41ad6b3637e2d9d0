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
        // Appends without replacing cookies of the same name.
        storage.addAll(cookies)
    }

    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        // Walks backwards so removeAt does not shift entries not yet checked.
        var index = storage.size - 1
        while (index >= 0) {
            if (storage[index].expiresAt < System.currentTimeMillis()) {
                storage.removeAt(index)
            }
            index--
        }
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
