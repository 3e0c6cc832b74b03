package com.melrevio.entregador

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputLayout
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.worker.FcmTokenSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val server = TestHost.server
    private val phone = "(81) 99876-5432"
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        server.reset()
        TestHost.startProviders()
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun error(id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()
    private fun message() = activity.findViewById<TextView>(R.id.tvError).text.toString()
    private fun waitForMessage() = TestHost.waitFor { activity.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }

    private fun sendCode() {
        type(R.id.etPhone, phone)
        click(R.id.btnSendOtp)
        TestHost.waitFor { activity.findViewById<View>(R.id.tilOtp).visibility == View.VISIBLE }
    }

    private fun assertLoggedIn() {
        TestHost.waitFor { activity.isFinishing }
        val session = SessionManager(activity)
        assertTrue(session.isLoggedIn())
        assertEquals(server.driverIdOf(session.apiToken), 1)
        assertEquals("Carlos Henrique Lima", session.getDriverName())
        assertEquals("Sabor do Recife", session.storeName)
        assertEquals(1, session.driverStoreId)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logsInWithTheCodeSentByWhatsApp() {
        SessionManager(activity).setFcmToken("push-token")
        sendCode()
        assertFalse(activity.findViewById<View>(R.id.etPhone).isEnabled)
        type(R.id.etOtp, server.lastOtp(phone)!!)
        click(R.id.btnVerifyOtp)
        assertLoggedIn()
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork(FcmTokenSyncWorker.WORK_NAME).get()
        assertEquals(1, work.size)
    }

    @Test
    fun logsInWithThePin() {
        click(R.id.btnModePin)
        type(R.id.etPhone, phone)
        click(R.id.btnLoginPin)
        assertEquals(activity.getString(R.string.error_pin_required), error(R.id.tilPin))
        type(R.id.etPin, "1234")
        click(R.id.btnLoginPin)
        assertLoggedIn()
    }

    @Test
    fun logsInADriverWhoseProfileHasNoStore() {
        click(R.id.btnModePin)
        type(R.id.etPhone, "(81) 99543-2200")
        type(R.id.etPin, "2468")
        click(R.id.btnLoginPin)
        TestHost.waitFor { activity.isFinishing }
        assertEquals(0, SessionManager(activity).driverStoreId)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun checksThePhoneAndTheCodeBeforeAsking() {
        type(R.id.etPhone, "81 9987-654")
        click(R.id.btnSendOtp)
        assertNotNull(error(R.id.tilPhone))
        assertNull(server.lastOtp(phone))

        sendCode()
        type(R.id.etOtp, "12345")
        click(R.id.btnVerifyOtp)
        assertEquals("Digite os 6 dígitos do código", error(R.id.tilOtp))
    }

    @Test
    fun showsTheServersMessageForAWrongCodeOrPin() {
        sendCode()
        val wrong = if (server.lastOtp(phone) == "000000") "111111" else "000000"
        type(R.id.etOtp, wrong)
        click(R.id.btnVerifyOtp)
        waitForMessage()
        assertEquals("Código inválido. Confira o código recebido no WhatsApp.", message())

        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(R.id.btnModePin)
        type(R.id.etPhone, phone)
        type(R.id.etPin, "9999")
        click(R.id.btnLoginPin)
        waitForMessage()
        assertEquals("PIN incorreto. Confira e tente de novo.", message())
        assertFalse(SessionManager(activity).isLoggedIn())
    }
}
