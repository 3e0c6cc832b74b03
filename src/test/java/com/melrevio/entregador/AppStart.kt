package com.melrevio.entregador

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host (README): the manifest's providers, the servers' replacement,
 * MainActivity and its 900 ms splash, then the activity in front and the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestHost.server
        TestHost.startProviders()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle(900)
        val intent = shadowOf(main).nextStartedActivity
        val next = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
        TestHost.idle()
        println("Em frente: ${next.javaClass.simpleName}")
        TestHost.texts(next.window.decorView).forEach { println("  $it") }
    }
}
