/*
 * Drives a driver login screen with two modes: a WhatsApp one-time code flow and a phone-plus-PIN
 * flow. The button and keyboard listeners call requestOtp, verifyOtp or loginWithPin, which
 * validate the inputs and hand an ApiService call to authenticate. authenticate runs that call on
 * the IO dispatcher inside lifecycleScope and passes the returned JSON to finishAuthentication.
 * The otpSent flag is shared state: once a code is sent it locks the mode toggle and the phone
 * field, and renderMode and setLoading both respect it. A successful login stores the token and
 * profile data in SessionManager, refreshes profile and config, and replaces the task with the
 * dashboard.
 */
package com.melrevio.entregador

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.melrevio.entregador.databinding.ActivityLoginBinding
import com.melrevio.entregador.model.Driver
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.worker.FcmTokenSyncWorker
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var sessionManager: SessionManager
    private lateinit var apiService: ApiService

    /**
     * Set to true only after a successful requestOtp and never reset here, so the mode lock and
     * the disabled phone field last for the life of this activity instance.
     */
    private var otpSent = false
    private var loginMode = LoginMode.OTP
    /**
     * Holds the phone as typed, trimmed but not reduced to digits, when the code was requested, so
     * verifyOtp checks the code against that number.
     */
    private var phoneNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)
        // The read timeout is longer than the connect timeout.
        apiService = ApiService(
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        )

        // Switching mode is locked once a code has been sent
        binding.loginModeGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked && !otpSent) {
                // Any button other than the PIN one falls back to OTP mode.
                loginMode = if (checkedId == R.id.btnModePin) LoginMode.PIN else LoginMode.OTP
                renderMode()
            }
        }
        binding.btnSendOtp.setOnClickListener { requestOtp() }
        binding.btnVerifyOtp.setOnClickListener { verifyOtp() }
        binding.btnLoginPin.setOnClickListener { loginWithPin() }
        // The Done key on the PIN field does the same as the PIN button; returning true consumes
        // the action, while false lets other actions keep their default handling.
        binding.etPin.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginWithPin()
                true
            } else false
        }
        binding.etOtp.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verifyOtp()
                true
            } else false
        }
        // Applies the initial OTP mode before the user interacts.
        renderMode()
    }

    private fun renderMode() {
        binding.tvError.visibility = View.GONE
        if (loginMode == LoginMode.OTP) {
            binding.tilPin.visibility = View.GONE
            binding.btnLoginPin.visibility = View.GONE
            binding.btnSendOtp.visibility = View.VISIBLE
            // Once a code has been sent, the OTP field and verify button stay visible. Mode
            // switching is locked after that point, so in practice this hides them only before
            // sending.
            if (!otpSent) {
                binding.tilOtp.visibility = View.GONE
                binding.btnVerifyOtp.visibility = View.GONE
            }
            binding.tvSubtitle.text = "Vamos enviar um código de acesso no seu WhatsApp"
            return
        }
        binding.tilOtp.visibility = View.GONE
        binding.btnVerifyOtp.visibility = View.GONE
        binding.btnSendOtp.visibility = View.GONE
        binding.tilPin.visibility = View.VISIBLE
        binding.btnLoginPin.visibility = View.VISIBLE
        binding.tvSubtitle.text = "Digite seu WhatsApp e o PIN fornecido pela loja"
    }

    private fun validatePhone(): String? {
        val phone = binding.etPhone.text?.toString()?.trim() ?: ""
        // Only the digit count is checked. "(11) 98765-4321" has 11 digits and passes, while 9
        // digits fails. The formatted string, not the digits, is returned.
        val digits = phone.filter { it.isDigit() }
        if (digits.length < 10) {
            binding.tilPhone.error = "Informe um WhatsApp válido com DDD"
            return null
        }
        binding.tilPhone.error = null
        return phone
    }

    private fun requestOtp() {
        val phone = validatePhone() ?: return
        phoneNumber = phone
        setLoading(true)

        // runCatching turns a thrown API error into onFailure, so setLoading(false) below runs
        // after either outcome.
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    apiService.requestOtp(phone)
                }
            }.onSuccess {
                otpSent = true
                binding.loginModeGroup.isEnabled = false
                binding.etPhone.isEnabled = false
                binding.tilOtp.visibility = View.VISIBLE
                binding.btnVerifyOtp.visibility = View.VISIBLE
                binding.btnSendOtp.text = "Reenviar código"
                binding.etOtp.requestFocus()
                showMessage(getString(R.string.otp_sent_message, phone), success = true)
            }.onFailure { error ->
                showMessage(error.message ?: getString(R.string.error_unknown))
            }
            setLoading(false)
        }
    }

    private fun verifyOtp() {
        val code = binding.etOtp.text?.toString()?.trim() ?: ""
        // Only the length is checked, so "12a456" passes and reaches the server.
        if (code.length != 6) {
            binding.tilOtp.error = "Digite os 6 dígitos do código"
            return
        }
        binding.tilOtp.error = null

        // phoneNumber is blank only if no code was requested in this instance. In that case the
        // phone field is validated again here.
        val phone = if (phoneNumber.isBlank()) {
            validatePhone() ?: return
        } else {
            phoneNumber
        }

        authenticate { apiService.verifyOtp(phone, code) }
    }

    private fun loginWithPin() {
        val phone = validatePhone() ?: return
        val pin = binding.etPin.text?.toString()?.trim() ?: ""
        if (pin.isBlank()) {
            binding.tilPin.error = getString(R.string.error_pin_required)
            return
        }
        binding.tilPin.error = null

        authenticate { apiService.loginWithPin(phone, pin) }
    }

    /**
     * The action runs on the IO dispatcher. The success and failure handlers then resume on
     * lifecycleScope's main-thread context, so they can touch views.
     */
    private fun authenticate(action: () -> JsonObject) {
        setLoading(true)
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    action()
                }
            }.onSuccess { json ->
                finishAuthentication(json)
            }.onFailure { error ->
                showMessage(error.message ?: getString(R.string.error_login_failed))
            }
            setLoading(false)
        }
    }

    private suspend fun finishAuthentication(json: JsonObject) {
        // The token may come at the top level or nested under "data"
        val token = json.get("token")?.asString
            ?: json.get("access_token")?.asString
            ?: json.getAsJsonObject("data")?.get("token")?.asString
        if (token.isNullOrBlank()) {
            showMessage(getString(R.string.error_login_failed))
            return
        }
        sessionManager.apiToken = token
        sessionManager.loggedIn = true
        // Stored from the field as typed, matching the value validatePhone returned.
        sessionManager.driverPhone = binding.etPhone.text?.toString()?.trim() ?: ""

        // If the driver object cannot be parsed, the failure is ignored and the login still goes
        // ahead.
        json.get("driver")?.let { element ->
            runCatching { Gson().fromJson(element, Driver::class.java) }
                .onSuccess { sessionManager.saveDriverInfo(it) }
        }
        // takeUnless skips a JSON null, because calling asInt on it would throw.
        json.getAsJsonObject("profile")?.get("store_id")?.takeUnless { it.isJsonNull }?.let {
            sessionManager.driverStoreId = it.asInt
        }
        json.getAsJsonObject("store")?.get("name")?.takeUnless { it.isJsonNull }?.asString?.let {
            sessionManager.storeName = it
        }

        // Refresh profile and config; failures here don't block the login
        withContext(Dispatchers.IO) {
            // When getMe succeeds, its result is saved after, and so replaces, the driver info
            // taken from the login response.
            runCatching { apiService.getMe(token) }
                .onSuccess { sessionManager.saveDriverInfo(it) }
            runCatching { apiService.getConfig(token) }
                .onSuccess { sessionManager.saveConfig(it) }
        }

        // The worker is scheduled only when a push token is already stored.
        if (sessionManager.fcmToken.isNotBlank()) {
            FcmTokenSyncWorker.schedule(this)
        }
        navigateToDashboard()
    }

    private fun navigateToDashboard() {
        val intent = Intent(this, DashboardActivity::class.java)
        // Clearing the task removes this screen, so Back from the dashboard does not return to
        // login.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun showMessage(message: String, success: Boolean = false) {
        binding.tvError.visibility = View.VISIBLE
        binding.tvError.text = message
        binding.tvError.setTextColor(
            getColor(if (success) R.color.success else R.color.error)
        )
    }

    private fun setLoading(loading: Boolean) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnSendOtp.isEnabled = !loading
        binding.btnVerifyOtp.isEnabled = !loading
        binding.btnLoginPin.isEnabled = !loading
        // Disabled while loading and permanently once a code is sent, so finishing a request
        // cannot re-enable the mode toggle or the phone field.
        binding.loginModeGroup.isEnabled = !loading && !otpSent
        binding.etPhone.isEnabled = !loading && !otpSent
        binding.etOtp.isEnabled = !loading
        binding.etPin.isEnabled = !loading
        // Hides the previous message when a new request starts. Messages are only shown again
        // afterwards.
        if (loading) binding.tvError.visibility = View.GONE
    }

    private enum class LoginMode {
        OTP,
        PIN
    }
}
