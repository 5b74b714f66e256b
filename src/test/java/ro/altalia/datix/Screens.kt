package ro.altalia.datix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import java.util.Calendar
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import ro.altalia.datix.data.sources.database.DataBase
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.models.database.EndPoint
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.models.database.PersonType
import ro.altalia.datix.data.models.database.Photo
import ro.altalia.datix.ui.MainActivity

/**
 * Runs the main looper, its clock going on by 50 ms a turn, until [done] holds: the data layer
 * answers from its own writer thread.
 */
fun idleUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

private val started = mutableListOf<ActivityController<*>>()

/** Starts [T] and keeps it to be closed when the test ends. */
inline fun <reified T : Activity> launch(intent: Intent? = null): T = track(Robolectric.buildActivity(T::class.java, intent)).setup().get()

fun <C : ActivityController<*>> track(controller: C): C = controller.also { started.add(it) }

/** Each test starts on an empty database, as a fresh install, and closes the activities it opened. */
abstract class AppTest {
    @Before
    fun emptyData() = clearData()

    @After
    fun closeActivities() {
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        started.clear()
        idleUntil { true }
    }
}

fun clearData() {
    Realm.getDefaultInstance().executeTransaction { realm ->
        listOf(Account::class.java, Incident::class.java, Person::class.java, Photo::class.java,
            Category::class.java, PersonType::class.java, EndPoint::class.java).forEach { realm.delete(it) }
    }
}

/** The screen the main nav host shows. */
fun MainActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.fragments.first()

/** Starts MainActivity and waits until it shows a [T]. */
inline fun <reified T : Fragment> startMain(): MainActivity =
    launch<MainActivity>().also { main -> idleUntil { main.screen() is T } }

fun latestDialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()

/** Stores an account with a fresh token, as a finished login does. */
fun loggedIn(url: String = "http://localhost:1/customer-portal.example", token: String = "Bearer test") = runBlocking {
    DataBase.getInstance(RuntimeEnvironment.getApplication()).accountDao().updateUserAccountAsync(Account(url, token)).await()
}

/** Taps the row at [position] once the list has laid it out. */
fun RecyclerView.tap(position: Int, child: Int = View.NO_ID) {
    idleUntil { findViewHolderForAdapterPosition(position) != null }
    val row = findViewHolderForAdapterPosition(position)!!.itemView
    (if (child == View.NO_ID) row else row.findViewById<View>(child)).performClick()
    idleUntil { true }
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idleUntil { true }
}

fun MainActivity.current(): Incident = runBlocking { DataBase.getInstance(this@current).incidentDao().getCurrentIncidentAsync().await()!! }

/** Opens the app menu, and taps the entry titled [entry] if given; gives the entries' titles. */
fun MainActivity.menu(entry: String? = null): List<String> {
    click(R.id.ivMenu)
    fun lists(v: View): List<ListView> = if (v is ListView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()
    val list = lists(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).single()
    val titles = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    entry?.let { list.performItemClick(null, titles.indexOf(it), 0) }
    idleUntil { true }
    return titles
}

/** Stores [incidents] as the app does once they left the flow. */
fun storeIncidents(vararg incidents: Incident) = runBlocking {
    incidents.forEach { DataBase.getInstance(RuntimeEnvironment.getApplication()).incidentDao().insertIncidentAsync(it).await() }
}

/** An incident the server takes, in [status]. */
fun incident(status: Incident.Status, day: Int, person: String? = "Ana") = Incident().apply {
    person?.let { persons.add(Person(it, "1")) }
    category = Category(1, "CAT011", R.drawable.ic_infection_control, "Infection control")
    harmScore = 2
    location = "Ward $day"
    dateTime = Calendar.getInstance().apply { set(2024, 2, day, 9, 0, 0) }.time
    descriptionType = Incident.DescriptionType.TEXT
    text = "Incident of day $day"
    this.status = status
}
