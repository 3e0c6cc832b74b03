/*
 * Tests the route advice and voice guidance buttons on the order-detail screen. With the server
 * available, the advice text comes from it, and its audio is saved as voice_guidance.mp3 in the
 * cache and played by MediaPlayer. The shadow player is given that file's duration so playback can
 * finish. When the server reports advice as unavailable or the session is gone, the screen shows a
 * fixed local text. Speech then falls back to the on-device TextToSpeech engine, which works only
 * once its init reports success.
 */
package com.melrevio.entregador

import android.speech.tts.TextToSpeech
import android.view.View
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OrderDetailVoiceTest : OrderDetailHost() {
    @Before
    fun setUp() = signIn()

    /**
     * Returns only once the button is enabled again, so the request it started and its screen
     * update have finished.
     */
    private fun OrderDetailActivity.tap(button: Int) {
        click(button)
        TestHost.waitFor { view(button).isEnabled } // disabled while the request runs
    }

    @Test
    fun showsTheServersAdviceAndPlaysItsVoice() {
        val a = open(101)
        a.tap(R.id.btnAiRoute)
        // The advice ends with a parenthesised part, which is cut off before comparing.
        assertEquals("Pedido #101: vá até a loja Sabor do Recife", a.text(R.id.tvAiAdvice).substringBefore(" ("))

        val audio = File(app.cacheDir, "voice_guidance.mp3")
        // The shadow player needs media info to prepare this path; 1200 ms is how long it then
        // plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(1_200, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // The create listener captures every player the screen makes.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        a.click(R.id.btnSpeak)
        TestHost.waitFor { players.isNotEmpty() }
        // The cached file holds the server's audio bytes, which begin with RIFF.
        assertEquals("RIFF", audio.readBytes().copyOf(4).decodeToString())
        assertEquals(DataSource.toDataSource(audio.absolutePath) to ShadowMediaPlayer.State.STARTED, players[0].dataSource to players[0].state)
        // Speak stays disabled while the audio plays.
        assertFalse(a.view(R.id.btnSpeak).isEnabled)
        // Advancing the looper by the 1200 ms duration ends playback: the player reaches END and
        // the button is enabled again.
        TestHost.idle(1_200)
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        assertTrue(a.view(R.id.btnSpeak).isEnabled)
    }

    @Test
    fun fallsBackToLocalAdviceAndOnDeviceSpeech() {
        val local = "Siga a rota destacada até a loja, reduza a velocidade antes das conversões e confira o número do endereço. " +
            "Confira o valor e o troco antes de finalizar."
        // Registering pt-BR as available lets the engine's language setup succeed.
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        val a = open(101)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Only the first screen's engine is told that init succeeded; the second screen, opened
        // next, gets an engine whose init never fires.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val notReady = open(101) // its engine never reports ready

        // The server now answers that advice is unavailable, so the screen uses its local text.
        server.aiAvailable = false
        a.tap(R.id.btnAiRoute)
        assertEquals("the server's 'indisponível' reply", local, a.text(R.id.tvAiAdvice))
        val audio = DataSource.toDataSource(File(app.cacheDir, "voice_guidance.mp3").absolutePath)
        // Preparing the audio file throws, which forces the on-device speech fallback.
        ShadowMediaPlayer.addException(audio, IOException("Prepare failed.: status=0x1"))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        a.tap(R.id.btnSpeak) // the server's audio cannot be played: it is released and spoken on the device
        // The failed player is still released, ending in END.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        // The spoken fallback is the delivery address.
        assertEquals("Rua da Aurora, 325, Boa Vista - Recife", shadowOf(engine).lastSpokenText)
        server.reset() // the session is dropped: advice and voice fail
        notReady.tap(R.id.btnAiRoute)
        // Local advice needs neither the server nor speech, so even the screen without a ready
        // engine shows it.
        assertEquals(View.VISIBLE to local, notReady.view(R.id.tvAiAdvice).visibility to notReady.text(R.id.tvAiAdvice))
        // Clearing first proves that this speak call produced new speech, although the server now
        // rejects the voice request.
        shadowOf(engine).clearLastSpokenText()
        a.tap(R.id.btnSpeak)
        assertEquals("Rua da Aurora, 325, Boa Vista - Recife", shadowOf(engine).lastSpokenText)

        notReady.tap(R.id.btnSpeak)
        // The screen whose engine never initialised has no fallback left and shows an error.
        assertTrue(notReady.shown().contains("Não foi possível reproduzir a orientação."))
    }
}
