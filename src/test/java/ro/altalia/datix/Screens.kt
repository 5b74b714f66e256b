package ro.altalia.datix

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
 * Runs the main looper until [done] holds: the data layer answers from its own writer thread.
 */
fun idleUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Empties the in-memory database, so each test starts as a fresh install. */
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
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main -> idleUntil { main.screen() is T } }

fun latestDialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()
