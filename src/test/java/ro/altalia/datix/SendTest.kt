/*
 * Runs the reporting flow end to end under Robolectric against a local IncidentServer. Each test
 * writes a prepared incident into the current one and opens the review screen, then taps Next to
 * submit and reads the dialog that follows. A text incident is checked as shown, as posted and as
 * logged afterwards. A voice incident is played back byte for byte and must be posted as FLAC. A
 * token the server never issued must be refused, leaving the incident pending. The server lives
 * for one test and is stopped in stop(); the AppTest base empties the database before each test.
 */
package ro.altalia.datix

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import incidentserver.IncidentServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.audit.AuditLogFragment
import ro.altalia.datix.ui.persons.PersonsFragment
import ro.altalia.datix.ui.review.ReviewFragment
import ro.altalia.datix.ui.views.convertFileInByteArray
import ro.altalia.datix.ui.views.rawToWave

@RunWith(RobolectricTestRunner::class)
class SendTest : AppTest() {
    /**
     * JUnit builds a new SendTest for each test method, so each test gets its own server on a free
     * port, and its incident list starts empty.
     */
    private val server = IncidentServer()

    @After
    fun stop() = server.close()

    /** The incident as the earlier screens leave it, then the review screen. */
    private fun review(token: String = server.login(), describe: Incident.() -> Unit): MainActivity {
        loggedIn(server.loginUrl, token)
        val main = startMain<PersonsFragment>()
        val incident = main.current().apply {
            persons.add(Person("Ana", "0"))
            // Shown on review as "Laundry" and posted as "CAT016".
            category = Category(25, "CAT016", R.drawable.ic_laundry, "Laundry", isOther = true)
            // Shown as "Moderate" and posted as severity "LOH012".
            harmScore = 3
            location = "Ward 3"
            // Calendar months count from 0, so month 1 is February: the review shows 01/02/2024
            // 10:30 and the payload carries 2024-02-01 10:30:00.
            dateTime = Calendar.getInstance().apply { set(2024, 1, 1, 10, 30, 0) }.time
            describe()
        }
        // The update is written before navigating, because the review screen reads the stored
        // incident rather than this object.
        runBlocking { DataBase.getInstance(main).incidentDao().updateIncidentAsync(incident).await() }
        main.findNavController(R.id.navHost).navigate(R.id.reviewFragment)
        // Seven rows, one per reviewed field; the tests read them by position 0 to 6.
        idleUntil { main.screen() is ReviewFragment && main.findViewById<RecyclerView>(R.id.rvReview).adapter?.itemCount == 7 }
        return main
    }

    /**
     * Taps Next and waits for the result dialog. Success and failure both end in a dialog, so the
     * caller compares its message.
     */
    private fun MainActivity.send(): String {
        click(R.id.btNext)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return latestDialogText()
    }

    @Test
    fun aTextIncidentIsReviewedSentAndLogged() {
        val main = review {
            descriptionType = Incident.DescriptionType.TEXT
            text = "A patient slipped"
        }
        val rows = main.findViewById<RecyclerView>(R.id.rvReview)
        // tap() first waits until the row has a view holder, so the next line can read the row
        // without a null.
        val values = (0 until 7).map { i ->
            rows.tap(i)
            rows.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tvValue).text.toString()
        }
        assertEquals(listOf("Ana", "Patient", "Laundry", "Moderate", "Ward 3", "01/02/2024 10:30", "A patient slipped"), values)
        main.findViewById<CheckBox>(R.id.cbAnonymously).performClick()
        idleUntil { main.current().anonymously }

        assertEquals(main.getString(R.string.label_dialog_submit_success_content), main.send())
        val sent = server.incidents.single()
        assertEquals("CAT016", sent.get("category").asString)
        assertEquals("LOH012", sent.get("severity").asString)
        assertEquals("2024-02-01 10:30:00", sent.get("datetime").asString)
        assertEquals("Ward 3", sent.get("location").asString)
        assertEquals(1, sent.get("anonymously").asInt)
        assertEquals("Patient", sent.getAsJsonArray("contacts")[0].asJsonObject.get("personType").asString)
        assertEquals("A patient slipped", sent.getAsJsonObject("description").get("text").asString)

        // The right button of the success dialog leads to the audit log.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btRight).performClick()
        idleUntil { main.screen() is AuditLogFragment }
        // After a successful send, the current incident is emptied of its persons.
        idleUntil { main.current().persons.isEmpty() }
        val logged = main.findViewById<RecyclerView>(R.id.rvLogs)
        idleUntil { logged.adapter?.itemCount == 1 }
        logged.tap(0)
        val row = logged.findViewHolderForAdapterPosition(0)!!.itemView
        // Server ids start at 1000 and are incremented before use, so the first accepted incident
        // gets 1001.
        assertEquals("1001", row.findViewById<TextView>(R.id.tvId).text)
        assertEquals(main.getString(R.string.label_success), row.findViewById<TextView>(R.id.tvStatus).text)
    }

    @Test
    fun aVoiceIncidentIsPlayedAndSentAsFlac() {
        // A second and a sample: the player's buffer is kept to whole samples.
        val raw = File.createTempFile("voice", ".raw").apply { writeBytes(ByteArray(16002) { (it % 50).toByte() }) }
        // The whole WAV file, header included, is stored as the audio. It is also what playback is
        // expected to write to the AudioTrack.
        val wav = File.createTempFile("voice", ".wav").also { rawToWave(raw, it) }
        val main = review {
            descriptionType = Incident.DescriptionType.AUDIO
            audio = convertFileInByteArray(wav)
            timeRecorded = 1000
        }
        val played = ByteArrayOutputStream()
        // The listener collects every chunk written to the AudioTrack. The lock keeps its writes
        // and the test's reads of the buffer apart.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        val rows = main.findViewById<RecyclerView>(R.id.rvReview)
        idleUntil { rows.findViewHolderForAdapterPosition(6) != null }
        rows.findViewHolderForAdapterPosition(6)!!.itemView.findViewById<View>(R.id.ibPlay).performClick()
        // Waits until as many bytes were played as the WAV file holds, then compares them exactly.
        idleUntil { synchronized(played) { played.size() == wav.length().toInt() } }
        assertArrayEquals(wav.readBytes(), played.toByteArray())
        assertEquals(main.getString(R.string.label_dialog_submit_success_content), main.send())
        val voice = server.incidents.single().getAsJsonObject("description").getAsJsonObject("voice")
        assertEquals("audio/flac;bit=16;rate=8000", voice.get("content-type").asString)
        // A FLAC stream starts with the four ASCII bytes "fLaC", so the posted body must be FLAC
        // and not the stored WAV.
        assertEquals("fLaC", String(Base64.getDecoder().decode(voice.get("body").asString).copyOf(4)))
    }

    @Test
    fun aRefusedIncidentIsKeptAsPendingAndANewOneStarts() {
        // A token the server never issued: the incident POST gets 401, and the app shows its
        // submit error.
        val main = review("Bearer not-issued") {
            descriptionType = Incident.DescriptionType.TEXT
            text = "A patient slipped"
        }
        val id = main.current().id
        assertEquals(main.getString(R.string.label_error_submitting_incident), main.send())
        assertTrue(server.incidents.isEmpty())
        idleUntil { main.current().persons.isEmpty() }
        // After the refusal, the current incident keeps its id while its persons are cleared.
        assertEquals(id, main.current().id)
        // The left button of the error dialog leads to the pending list, which must then hold one
        // incident.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btLeft).performClick()
        idleUntil { main.findViewById<RecyclerView>(R.id.rvPendingIncidents)?.adapter?.itemCount == 1 }
    }
}
