/*
 * Keeps OkHttp cookies in memory, keyed by request host, and mirrors them into SharedPreferences
 * as one text value so they survive a restart. Construction reloads that text. Each response
 * rewrites the whole saved text, and each request gets the unexpired cookies stored under its
 * exact host, with no domain or path matching.
 */
package com.melrevio.entregador.network

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * CookieJar com persistência manual em SharedPreferences.
 */
class PersistentCookieJar(private val prefs: SharedPreferences) : CookieJar {

    /**
     * Keys are the exact url.host strings. A cookie whose domain covers a parent domain is still
     * stored and returned only under the host that sent it.
     */
    private val cookieStore = mutableMapOf<String, MutableList<Cookie>>()

    companion object {
        private const val PREF_KEY_COOKIES = "session_cookies"
    }

    init {
        // Runs during construction, so the first request after a restart already sees the saved
        // cookies.
        loadFromPrefs()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val stored = cookieStore.getOrPut(host) { mutableListOf() }
        cookies.forEach { newCookie ->
            // remove duplicate by name
            stored.removeAll { it.name == newCookie.name }
            // A later cookie with the same name replaces the earlier one. This also holds within a
            // single response, where the last one wins.
            stored.add(newCookie)
        }
        // The whole store is re-serialized on every response, even when the cookies list is empty.
        persistToPrefs()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        val cookies = cookieStore[host] ?: return emptyList()
        // filtra expirados
        val now = System.currentTimeMillis()
        // A cookie is kept while expiresAt >= now, so one expiring exactly now is still sent.
        // Expired cookies are only filtered out here; they stay in the map and in prefs.
        return cookies.filter { it.expiresAt >= now }
    }

    @Synchronized
    fun clearAll() {
        cookieStore.clear()
        prefs.edit().remove(PREF_KEY_COOKIES).apply()
    }

    fun hasCookies(): Boolean = cookieStore.isNotEmpty()

    private fun persistToPrefs() {
        val sb = StringBuilder()
        // Writes one line per cookie with eight pipe-separated fields: host, name, value, domain,
        // path, expiresAt, secure and httpOnly. loadFromPrefs reads them back by position.
        cookieStore.forEach { (host, cookies) ->
            cookies.forEach { c ->
                sb.append("$host|${c.name}|${c.value}|${c.domain}|${c.path}|${c.expiresAt}|${c.secure}|${c.httpOnly}\n")
            }
        }
        prefs.edit().putString(PREF_KEY_COOKIES, sb.toString()).apply()
    }

    private fun loadFromPrefs() {
        val data = prefs.getString(PREF_KEY_COOKIES, null) ?: return
        data.lines().filter { it.isNotBlank() }.forEach { line ->
            val parts = line.split("|")
            // Lines with fewer than eight fields are skipped, and any fields past the eighth are
            // ignored.
            if (parts.size < 8) return@forEach
            try {
                val host = parts[0]
                val cookie = Cookie.Builder()
                    .name(parts[1])
                    .value(parts[2])
                    .domain(parts[3])
                    .path(parts[4])
                    .also { b ->
                        val exp = parts[5].toLongOrNull() ?: Long.MAX_VALUE
                        // An expiry that does not parse becomes Long.MAX_VALUE, so loadForRequest
                        // never filters that cookie out.
                        b.expiresAt(exp)
                    }
                    .also { b -> if (parts[6] == "true") b.secure() }
                    .also { b -> if (parts[7] == "true") b.httpOnly() }
                    .build()
                // If the builder throws on a line, the catch below drops only that cookie and
                // keeps the rest.
                cookieStore.getOrPut(host) { mutableListOf() }.add(cookie)
            } catch (_: Exception) {}
        }
    }
}
