/*
 * Picks the first screen after launch: following a short delay it opens the dashboard for a
 * logged-in session with a token, otherwise login, then finishes itself.
 */
package com.melrevio.entregador

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.melrevio.entregador.databinding.ActivityMainBinding
import com.melrevio.entregador.util.SessionManager

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // A splash screen tem de ser instalada antes de super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)

        val targetDelay = 900L

        // The callback runs on the UI thread after 900 ms and is never removed, hence the check at
        // the start of navigate.
        Handler(Looper.getMainLooper()).postDelayed({
            navigate()
        }, targetDelay)
    }

    private fun navigate() {
        // Skips navigation if the activity was closed during the delay.
        if (isFinishing || isDestroyed) return

        val destination = when {
            !sessionManager.isLoggedIn() -> LoginActivity::class.java
            // A logged-in session with a blank token still falls through to login.
            sessionManager.apiToken.isNotBlank() -> DashboardActivity::class.java
            else -> LoginActivity::class.java
        }

        Intent(this, destination).apply {
            // Clearing the task leaves the new screen alone in it, so Back cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(this)
        }
        finish()
    }
}
