/*
 * Tests PersistentCookieJar, which keeps OkHttp cookies in SharedPreferences so a new jar on the
 * same preferences sees them. The receive and sent helpers mimic OkHttp: Set-Cookie headers are
 * parsed into saveFromResponse, and a Cookie header is built from loadForRequest. The tests cover
 * separation by host, replacement of same-named cookies, dropping expired ones, and saves from
 * several threads at once.
 */
package com.melrevio.entregador.network

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentCookieJarTest {

    /**
     * Every jar in these tests uses this one preferences file, so a new instance on it acts as an
     * app restart.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val api = "https://courier.example/api/driver/me".toHttpUrl()

    /** What OkHttp does with a response's Set-Cookie headers. */
    private fun PersistentCookieJar.receive(url: HttpUrl, vararg setCookie: String) =
        saveFromResponse(url, setCookie.map { Cookie.parse(url, it)!! })

    /** The Cookie header OkHttp would send. */
    private fun PersistentCookieJar.sent(url: HttpUrl) = loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }

    @Test
    fun keepsCookiesPerHostAcrossInstances() {
        // Two cookies from one response; a second jar on the same preferences must send both, in
        // the order received.
        PersistentCookieJar(prefs).receive(api, "laravel_session=abc; Path=/; Secure; HttpOnly", "XSRF-TOKEN=x1; Max-Age=3600; Path=/")
        val restarted = PersistentCookieJar(prefs)
        assertEquals("laravel_session=abc; XSRF-TOKEN=x1", restarted.sent(api))
        // Another host gets no cookies, so its header is empty.
        assertEquals("", restarted.sent("https://delivery.example/app".toHttpUrl()))
    }

    @Test
    fun replacesASameNamedCookieAndSendsNoExpiredOne() {
        val jar = PersistentCookieJar(prefs)
        jar.receive(api, "laravel_session=abc", "XSRF-TOKEN=x1; Max-Age=3600", "promo=1; Max-Age=3600")
        // Max-Age=0 and a past Expires both expire at once, while the new session value replaces
        // abc.
        jar.receive(api, "laravel_session=def", "XSRF-TOKEN=; Max-Age=0", "promo=2; Expires=Wed, 01 Jan 2020 00:00:00 GMT")
        assertEquals("laravel_session=def", jar.sent(api))
        // The replacement and expiry are persisted too, so a fresh jar sends the same single
        // cookie.
        assertEquals("laravel_session=def", PersistentCookieJar(prefs).sent(api))
    }

    @Test
    fun keepsEveryCookieOfResponsesHandledAtOnce() {
        val jar = PersistentCookieJar(prefs)
        // Four threads each save one cookie for 25 distinct hosts, 100 in total, all through one
        // jar.
        val hosts = (1..4).map { t -> (1..25).map { i -> "https://h$t-$i.example/".toHttpUrl() } }
        val errors = ConcurrentLinkedQueue<Throwable>()
        // Exceptions are collected, since one thrown on a worker thread would otherwise not fail
        // the test.
        hosts.map { urls -> Thread { runCatching { urls.forEach { jar.receive(it, "s=${it.host}") } }.onFailure { errors += it } } }
            .onEach { it.start() }.forEach { it.join() }
        assertEquals(emptyList<Throwable>(), errors.toList())
        val restarted = PersistentCookieJar(prefs)
        // A fresh jar must return each host's own cookie, so any write lost under concurrency
        // would leave that host in the list.
        assertEquals(emptyList<HttpUrl>(), hosts.flatten().filter { restarted.sent(it) != "s=${it.host}" })
    }
}
