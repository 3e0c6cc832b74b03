package com.melrevio.entregador

import org.robolectric.RuntimeEnvironment
import com.melrevio.entregador.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun destinationAfterSplash(): String {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
        TestHost.idle(900)
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun routesBySessionAfterTheSplash() {
        val session = SessionManager(RuntimeEnvironment.getApplication())
        assertEquals(LoginActivity::class.java.name, destinationAfterSplash())

        session.loggedIn = true
        assertEquals(LoginActivity::class.java.name, destinationAfterSplash())

        session.apiToken = "token"
        assertEquals(DashboardActivity::class.java.name, destinationAfterSplash())
    }
}
