/*
 * Tests the delivery proof flow: the proof button opens a chooser, the chosen camera or gallery
 * intent is answered through Robolectric's result shadow, and a note dialog sends the photo. The
 * camera path writes bytes into the cache file that the app's content URI names, as a camera
 * would. The gallery path serves bytes from a registered content URI and checks that the app
 * copies them into the same proofs cache folder. Uploads go to the stub server, which records each
 * proof with its order, note, position and bytes.
 */
package com.melrevio.entregador

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OrderDetailProofTest : OrderDetailHost() {
    /**
     * The tests only check that these bytes arrive unchanged, in the upload or in the copied file.
     */
    private val photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4, -1, -39)

    @Before
    fun setUp() = signIn()

    /** Taps the proof button and picks camera (0) or gallery (1); returns what the app asked the host to start. */
    private fun pick(a: OrderDetailActivity, which: Int): Intent {
        a.click(R.id.btnProof)
        // performItemClick with a null view selects the chooser row by its position.
        dialog().listView.performItemClick(null, which, 0)
        // Pops the pending request; receiveResult needs this same intent to route the answer back.
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    /**
     * The note field is the only child of the dialog's custom frame; confirm presses the positive
     * button to send.
     */
    private fun sendWithNote(note: String) = dialog().run {
        (findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(note)
        confirm()
    }

    @Test
    fun takesThePhotoAndUploadsItWithTheNoteAndPosition() {
        val a = open(101)
        // The fix comes before picking, so the upload carries this position.
        fix(-8.06 to -34.88)
        val camera = pick(a, 0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The URI comes from the app's FileProvider under a proofs path; only the last segment,
        // the file name, is left unchecked.
        assertEquals("content://com.melrevio.entregador.fileprovider/proofs", output.toString().substringBeforeLast('/'))
        File(app.cacheDir, "proofs/${output.lastPathSegment}").writeBytes(photo) // the camera fills the file the uri names
        // The camera returns no data intent, so the app must use the file it named.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        sendWithNote("recebido por Maria")
        // The button text changes only after the server has accepted the upload.
        TestHost.waitFor { a.text(R.id.btnProof) == "Foto enviada" }
        // single also proves that exactly one upload was made.
        val proof = server.proofs.single()
        assertEquals(listOf<Any?>(101, "recebido por Maria", -8.06, -34.88), listOf(proof.orderId, proof.note, proof.lat, proof.lng))
        assertArrayEquals(photo, proof.photo)
        assertEquals(a.getString(R.string.proof_sent), a.text(R.id.tvProofStatus))
    }

    @Test
    fun copiesThePickedImageAndOffersARetryWhenTheUploadFails() {
        val a = open(101)
        val picked = Uri.parse("content://media/external/images/media/7")
        // registerInputStream makes the content resolver serve these bytes for the picked URI.
        shadowOf(app.contentResolver).registerInputStream(picked, photo.inputStream())
        val gallery = pick(a, 1)
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
        // The copy must be the only file in the proofs folder and hold the same bytes.
        assertArrayEquals(photo, File(app.cacheDir, "proofs").listFiles()!!.single().readBytes())
        server.reset() // the session is dropped
        sendWithNote("")
        // After the failed upload the button offers a retry and is enabled again, and the
        // session-expired message is shown on screen.
        TestHost.waitFor { a.text(R.id.btnProof) == "Tentar foto novamente" }
        assertTrue(a.view(R.id.btnProof).isEnabled)
        assertTrue(a.shown().contains("Sessão expirada. Entre novamente."))
        // Nothing reached the server.
        assertTrue(server.proofs.isEmpty())
    }
}
