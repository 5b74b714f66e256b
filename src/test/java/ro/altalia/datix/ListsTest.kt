/*
 * Runs the pending-incidents and audit-log screens against a local IncidentServer, with incidents
 * stored in the database beforehand. rows waits for a list to hold an exact count and reads each
 * row's texts. The server's received incidents show what was actually sent. The last test calls
 * each fragment's private result-message builder through reflection to check the dialog wording.
 */
package ro.altalia.datix

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import incidentserver.IncidentServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.models.database.Incident.Status
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.models.remote.IncidentResponseNetworkStatus
import ro.altalia.datix.data.models.remote.IncidentsResponse
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.audit.AuditLogFragment
import ro.altalia.datix.ui.pending.PendingFragment
import ro.altalia.datix.ui.persons.PersonsFragment

@RunWith(RobolectricTestRunner::class)
class ListsTest : AppTest() {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, which is closed after
     * the test.
     */
    private val server = IncidentServer()

    @Before
    fun fresh() {
        // Logs in against this server's URL, so the screens send incidents to it.
        loggedIn(server.loginUrl, server.login())
    }

    @After
    fun stop() = server.close()

    /**
     * Each row is tapped before its holder is read. findViewHolderForAdapterPosition is null for a
     * row that is not laid out, and every child is cast to TextView, so any other child fails the
     * test.
     */
    private fun MainActivity.rows(list: Int, count: Int): List<List<String>> {
        val rv = findViewById<RecyclerView>(list)
        idleUntil { rv.adapter?.itemCount == count }
        return (0 until count).map { i ->
            rv.tap(i)
            val row = rv.findViewHolderForAdapterPosition(i)!!.itemView as android.view.ViewGroup
            (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
        }
    }

    @Test
    fun pendingIncidentsAreListedAndSentAndANewIncidentAsksFirst() {
        // Stored while the server could not be reached; the second has no contact, which the server refuses.
        storeIncidents(incident(Status.COMPLETE, 3), incident(Status.COMPLETE, 4, person = null))
        val main = startMain<PersonsFragment>()
        // The pending count "2" is part of the menu label, so it is also the text used to pick the
        // entry.
        idleUntil { main.menu().first() == main.getString(R.string.label_placeholder_pending_incidents, "2") }
        main.menu(main.getString(R.string.label_placeholder_pending_incidents, "2"))
        idleUntil { main.screen() is PendingFragment }
        assertEquals(listOf(listOf("Incident 1", "03/03/2024 09:00"), listOf("Incident 2", "04/03/2024 09:00")), main.rows(R.id.rvPendingIncidents, 2))

        main.click(R.id.btSendIncidents)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Sent incidents: 1. There are no more pending incidents. Errors: 1.", latestDialogText())
        // Only day 3's incident reached the server.
        assertEquals("Incident of day 3", server.incidents.single().getAsJsonObject("description").get("text").asString)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btRight).performClick()
        // A count of 0 waits for the list to empty, including the incident the server refused.
        main.rows(R.id.rvPendingIncidents, 0)
        assertEquals(main.getString(R.string.label_no_more_pending_incidents), main.findViewById<TextView>(R.id.tvPendingIncidentsInfo).text)

        // The screen is shown again after another one: it asks once, not once per time it was shown.
        main.menu(main.getString(R.string.label_audit_log, "1"))
        idleUntil { main.screen() is AuditLogFragment }
        main.onBackPressed()
        idleUntil { main.screen() is PendingFragment }
        // Giving the current incident a person and storing it as IN_PROGRESS is what makes Create
        // ask before discarding.
        val current = main.current().apply { persons.add(Person("Ana", "0")) }
        storeIncidents(current.apply { status = Status.IN_PROGRESS })
        // Counting shown dialogs checks exactly one new warning, not one for each time the screen
        // was shown.
        val shownBefore = ShadowDialog.getShownDialogs().size
        main.click(R.id.btCreateIncident)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true && latestDialogText() == main.getString(R.string.label_data_delete_warning) }
        assertEquals(shownBefore + 1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btRight).performClick()
        idleUntil { main.screen() is PersonsFragment && main.current().persons.isEmpty() }
    }

    @Test
    fun theAuditLogListsNewestFirstWithStatusColoursAndRetriesFailedAndPending() {
        storeIncidents(incident(Status.SENT, 1).apply { serverId = 7 }, incident(Status.FAIL, 2), incident(Status.COMPLETE, 3))
        val main = startMain<PersonsFragment>()
        idleUntil { main.menu()[1] == main.getString(R.string.label_audit_log, "2") }
        main.menu(main.getString(R.string.label_audit_log, "2"))
        idleUntil { main.screen() is AuditLogFragment }
        assertEquals(listOf(listOf("0", "03/03/2024 09:00", "Pending"), listOf("0", "02/03/2024 09:00", "Failed"), listOf("7", "01/03/2024 09:00", "Sent")),
            main.rows(R.id.rvLogs, 3))
        val statusColours = (0 until 3).map { main.findViewById<RecyclerView>(R.id.rvLogs).findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvStatus).currentTextColor }
        // Colours are in row order: Pending purple, Failed red, Sent fern green.
        assertEquals(listOf(R.color.colorPurple, R.color.colorRed, R.color.colorFernGreen).map { ContextCompat.getColor(main, it) }, statusColours)

        main.click(R.id.btManualRetry)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(main.getString(R.string.label_no_more_failed), latestDialogText())
        assertEquals(2, server.incidents.size)
        // rows is re-read on each check until every status has turned to Sent.
        idleUntil { main.rows(R.id.rvLogs, 3).map { it[2] } == listOf("Sent", "Sent", "Sent") }
    }

    @Test
    fun anExpiredLoginSendsNothingFromEitherListAndKeepsTheirStatus() {
        storeIncidents(incident(Status.FAIL, 2), incident(Status.COMPLETE, 3))
        val main = startMain<PersonsFragment>()
        // runBlocking waits for the account update to be written before the menu is read.
        runBlocking { DataBase.getInstance(main).accountDao().updateUserAccountAsync(Account(server.loginUrl, server.login()).apply { tokenExpireAt = 0 }).await() }
        idleUntil { main.menu().first() == main.getString(R.string.label_placeholder_pending_incidents, "1") }
        main.menu(main.getString(R.string.label_placeholder_pending_incidents, "1"))
        idleUntil { main.screen() is PendingFragment }
        main.click(R.id.btSendIncidents)
        // The progress bar going back to GONE marks the end of the send attempt.
        idleUntil { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(1, main.rows(R.id.rvPendingIncidents, 1).size)

        main.menu(main.getString(R.string.label_audit_log, "2"))
        idleUntil { main.screen() is AuditLogFragment }
        main.click(R.id.btManualRetry)
        idleUntil { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(listOf("Pending", "Failed"), main.rows(R.id.rvLogs, 2).map { it[2] })
        assertEquals(0, server.incidents.size)
    }

    /**
     * getDeclaredMethod only searches the exact class, so the method must be declared on each
     * fragment itself.
     */
    private fun Fragment.message(response: IncidentsResponse): String =
        javaClass.getDeclaredMethod("getResultDialogMessage", IncidentsResponse::class.java).apply { isAccessible = true }.invoke(this, response) as String

    @Test
    fun resultDialogsSayWhatWasSentWhatIsStillPendingAndWhatFailed() {
        val pending = PendingFragment()
        val audit = AuditLogFragment()
        val main = startMain<PersonsFragment>()
        // Adding the fragments without a container and committing now attaches them, so they can
        // resolve strings.
        main.supportFragmentManager.beginTransaction().add(pending, "p").add(audit, "a").commitNow()
        // IncidentsResponse takes its arguments as total, network status, sent, failed, and
        // pending left.
        fun response(total: Int, sent: Int, failed: Int, pendingLeft: Int = 0, net: IncidentResponseNetworkStatus = IncidentResponseNetworkStatus.SUCCESS) =
            IncidentsResponse(total, net, sent, failed, pendingLeft)

        assertEquals("Sent incidents: 3. There are no more pending incidents. ", pending.message(response(3, 3, 0)))
        // The pending message counts still pending as total − sent − failed (3 − 1 − 0 = 2),
        // whatever pendingLeft is; it is 0 in these cases.
        assertEquals("Sent incidents: 1. Still pending: 2. ", pending.message(response(3, 1, 0)))
        assertEquals("Sent incidents: 1. Still pending: 1. Errors: 1.", pending.message(response(3, 1, 1)))

        // NO_INTERNET gives the no-internet text whatever the counts are.
        assertEquals(main.getString(R.string.label_no_internet_access), audit.message(response(2, 1, 1, 0, IncidentResponseNetworkStatus.NO_INTERNET)))
        assertEquals(main.getString(R.string.label_no_more_failed), audit.message(response(2, 2, 0)))
        // The audit message uses pendingLeft (2). When failures exist, as in the next case, it
        // reports only "Still failed: 1." even with 2 still pending.
        assertEquals("Still pending: 2. ", audit.message(response(2, 0, 0, 2)))
        assertEquals("Still failed: 1.", audit.message(response(3, 0, 1, 2)))
    }
}
