/*
 * Robolectric tests of the describe step. Before each test the user is logged in, and the describe
 * screen is reached by navigating from the persons screen. They cover the text path, the
 * permission gate for voice, and a recording fed through the shadow microphone and captured from
 * the shadow speaker. The incident's saved text, description type, audio and duration are checked
 * after each step.
 */
package ro.altalia.datix

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.navigation.findNavController
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.describe.DescribeFragment
import ro.altalia.datix.ui.describetext.DescribeTextFragment
import ro.altalia.datix.ui.describevoice.DescribeVoiceFragment
import ro.altalia.datix.ui.persons.PersonsFragment
import ro.altalia.datix.ui.photos.PhotosFragment

@RunWith(RobolectricTestRunner::class)
class DescribeTest : AppTest() {
    /**
     * The order matters: it is compared with the requested list, and both permissions are granted
     * together.
     */
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun fresh() {
        loggedIn()
    }

    /**
     * The audio source is static on ShadowAudioRecord, so it is cleared to keep one test's
     * microphone from feeding the next.
     */
    @After
    fun microphoneOff() = ShadowAudioRecord.clearSource()

    /**
     * Navigates straight to the describe destination by id rather than through the persons
     * screen's buttons.
     */
    private fun describeScreen(): MainActivity = startMain<PersonsFragment>().apply {
        findNavController(R.id.navHost).navigate(R.id.describeFragment)
        idleUntil { screen() is DescribeFragment }
    }

    @Test
    fun textIsSavedOnBackRestoredAndNeededForNext() {
        val main = describeScreen()
        main.click(R.id.btNext)
        assertEquals(main.getString(R.string.label_select_a_way_to_describe), ShadowToast.getTextOfLatestToast())

        main.click(R.id.llEnterText)
        idleUntil { main.screen() is DescribeTextFragment }
        main.findViewById<EditText>(R.id.etDescribe).setText("A patient slipped")
        main.onBackPressed()
        idleUntil { main.screen() is DescribeFragment && main.current().text == "A patient slipped" }
        assertEquals(Incident.DescriptionType.TEXT, main.current().descriptionType)

        main.click(R.id.btNext)
        idleUntil { main.screen() is DescribeTextFragment && main.findViewById<EditText>(R.id.etDescribe).text.toString() == "A patient slipped" }
        // Two spaces check that blank text, not just empty text, is refused.
        main.findViewById<EditText>(R.id.etDescribe).setText("  ")
        main.click(R.id.btNext)
        assertEquals(main.getString(R.string.label_add_summary), ShadowToast.getTextOfLatestToast())
        main.findViewById<EditText>(R.id.etDescribe).setText("A patient slipped on the stairs")
        main.click(R.id.btNext)
        idleUntil { main.screen() is PhotosFragment && main.current().text == "A patient slipped on the stairs" }
    }

    @Test
    fun voiceNeedsMicrophoneAndStoragePermissions() {
        val main = describeScreen()
        main.click(R.id.llRecordVoice)
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(permissions.toList(), asked.requestedPermissions.toList())
        // One result per requested permission, both denied.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        idleUntil { true }
        assertEquals(main.getString(R.string.label_provide_voice_and_storage_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(main.screen() is DescribeFragment)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        main.click(R.id.llRecordVoice)
        idleUntil { main.screen() is DescribeVoiceFragment }
        assertEquals(Incident.DescriptionType.AUDIO, main.current().descriptionType)
    }

    @Test
    fun voiceIsRecordedAsWaveKeptOnTheIncidentAndRecordedAgainAfterConfirm() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val main = describeScreen()
        main.click(R.id.llRecordVoice)
        idleUntil { main.screen() is DescribeVoiceFragment }
        main.click(R.id.btNext)
        assertEquals(main.getString(R.string.label_add_summary), ShadowToast.getTextOfLatestToast())

        // The microphone is the phone's: it hears a second and a sample of a known ramp, then silence.
        val samples = ShortArray(8001) { (it * 7 - 20000).toShort() }
        // Little-endian matches 16-bit PCM in a WAV data chunk, so heard.array() is exactly the
        // expected payload. The short view has its own position, so reads still start at byte 0.
        val heard = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read takes at most what is left; once all 16002 bytes are used up it
                // returns 0.
                val n = minOf(sizeInBytes, heard.remaining())
                heard.get(audioData, offsetInBytes, n)
                return n
            }
        })
        main.click(R.id.ibRecord)
        // One second and one sample of audio is expected to show as 00:02 on the timer.
        idleUntil { !heard.hasRemaining() && main.findViewById<TextView>(R.id.tvTimeProgress).text == "00:02" }
        main.click(R.id.ibStopRecord)
        // width > 0 checks the warning was actually laid out, not only marked visible.
        main.findViewById<TextView>(R.id.tvWarningTimeLimit).let { assertTrue(it.isShown && it.width > 0) }
        val played = ByteArrayOutputStream()
        // The listener may be called off the main thread, so writes and the size check both lock
        // played.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        main.click(R.id.ibPlay)
        main.findViewById<TextView>(R.id.tvPlaying).let { assertTrue(it.isShown && it.width > 0) }
        // The whole WAV, header included, goes to the AudioTrack: 44 + 16002 = 16046 bytes.
        idleUntil { synchronized(played) { played.size() == 44 + samples.size * 2 } }
        main.click(R.id.ibStopPlay)
        assertTrue(main.findViewById<ImageButton>(R.id.ibPlay).isShown)

        main.click(R.id.btNext)
        idleUntil { main.screen() is PhotosFragment && main.current().audio != null }
        val wav = main.current().audio!!
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size counts everything after its first 8 bytes: 36 + 16002 = 16038.
        assertEquals(36 + samples.size * 2, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        // In order: fmt chunk size 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 × 1 × 2
        // = 16000, block align 2, and 16 bits per sample.
        assertEquals(listOf(16, 1, 1, 8000, 16000, 2, 16), listOf(header.getInt(16), header.getShort(20).toInt(),
            header.getShort(22).toInt(), header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt()))
        assertEquals("data", String(wav, 36, 4))
        assertEquals(samples.size * 2, header.getInt(40))
        assertArrayEquals(heard.array(), wav.copyOfRange(44, wav.size))
        assertArrayEquals(wav, played.toByteArray())
        // The stored duration matches the 00:02 shown while recording.
        assertEquals(2000, main.current().timeRecorded)

        main.onBackPressed()
        idleUntil { main.screen() is DescribeVoiceFragment && main.findViewById<ImageButton>(R.id.ibPlay).isShown }
        // An existing recording makes the record button ask first, and the right button confirms.
        main.click(R.id.ibRecord)
        assertEquals(main.getString(R.string.label_record_again_question), latestDialogText())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btRight).performClick()
        idleUntil { main.findViewById<ImageButton>(R.id.ibStopRecord).isShown }
        // Stopping the new recording leaves no recording running when the test ends.
        main.click(R.id.ibStopRecord)
    }
}
