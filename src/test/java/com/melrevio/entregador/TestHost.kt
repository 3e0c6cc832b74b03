package com.melrevio.entregador

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.provider.FirebaseInitProvider
import com.melrevio.entregador.network.WebSocketManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** The host's part in tests and in the start: the manifest's providers and the servers' replacement. */
object TestHost {
    val server: StubServer by lazy { StubServer().apply { start() } }

    fun startProviders() {
        // Each test is a new process with a new Application: androidx.startup and WorkManager keep
        // process-wide instances, so they are dropped to bind to this one (else work runs with the
        // first test's application and its session).
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        // So is the realtime connection: the last test's socket is closed and a new manager made.
        WebSocketManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .run { (get(null) as WebSocketManager?)?.disconnect(); set(null, null) }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.melrevio.entregador.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.melrevio.entregador.androidx-startup")
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [done] holds: network calls run on other threads. */
    fun waitFor(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Launches the activity that [from] started, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
            ?: throw AssertionError("no activity started")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().ifBlank { view.hint?.toString().orEmpty() }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
