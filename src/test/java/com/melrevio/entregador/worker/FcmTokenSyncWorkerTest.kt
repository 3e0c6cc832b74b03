/*
 * Checks FcmTokenSyncWorker through WorkManager's unique work: the push token stored in
 * SessionManager is posted with the session's API token, and a refused post leaves the work
 * enqueued for another attempt. work() reads the single WorkInfo kept under the worker's unique
 * name.
 */
package com.melrevio.entregador.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.melrevio.entregador.TestHost
import com.melrevio.entregador.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FcmTokenSyncWorkerTest {

    private val server = TestHost.server
    private val app = RuntimeEnvironment.getApplication()
    private val session = SessionManager(app)

    @Before
    fun setUp() {
        server.reset()
        TestHost.startProviders()
        session.apply { loggedIn = true; setFcmToken("push-token-1") }
    }

    private fun work(): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(FcmTokenSyncWorker.WORK_NAME).get().single()

    private fun sent() = server.pushTokens.map { it.driverId to it.body["fcm_token"].asString }

    @Test
    fun postsTheStoredPushTokenInOneUniqueWork() {
        session.apiToken = server.issueToken(1)
        FcmTokenSyncWorker.schedule(app)
        FcmTokenSyncWorker.schedule(app)
        // idle(100) runs inside each check, so the enqueued work can progress until it finishes.
        TestHost.waitFor { TestHost.idle(100); work().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, work().state)
        // A replaced run that had already started may have posted too: the same token.
        assertEquals(listOf(1 to "push-token-1"), sent().distinct())
    }

    @Test
    fun retriesWhenTheServerRefuses() {
        // A token the server does not know, so the post is refused.
        session.apiToken = "expired-token"
        FcmTokenSyncWorker.schedule(app)
        // ENQUEUED after an attempt means the worker asked for a retry rather than failing.
        TestHost.waitFor { TestHost.idle(100); work().runAttemptCount > 0 && work().state == WorkInfo.State.ENQUEUED }
        assertEquals(1, work().runAttemptCount)
        assertEquals(listOf("POST courier.example/api/driver/fcm-token"), server.requestLog)
        assertEquals(emptyList<Any>(), sent())
    }
}
