/*
 * Checks the launch timing and the About path. The splash starts nothing at 4 s of virtual time
 * and starts MainActivity by 5 s. MainActivity's login spinner then fills with 7 entries. Opening
 * About suppresses the timed start, and its second description text opens MainActivity and
 * finishes the splash.
 */
package ro.altalia.datix

import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.splash.SplashActivity

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    @Test
    fun splashStartsMainAfterFiveSecondsAndMainShowsLoginWithStoredEndPoints() {
        val splash = launch<SplashActivity>()
        // peekNextStartedActivity does not consume the intent, so the later nextStartedActivity
        // still returns it.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        // Together with the 4 s above, this places the start between 4 s and 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)

        val main = launch<MainActivity>(started)
        val spinner = main.findViewById<Spinner>(R.id.spLoginUrl)
        // The 7 entries are a "select" placeholder first, the stored end points, and "other" last.
        idleUntil { spinner.adapter?.count == 7 }
        val items = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
        assertEquals(main.getString(R.string.label_select_option), items.first())
        assertEquals(main.getString(R.string.label_other), items.last())
        assertTrue(items.contains(main.getString(R.string.label_ministry_of_health)))
    }

    @Test
    fun aboutOpensFromSplashAndItsTextOpensMain() {
        val splash = launch<SplashActivity>()
        splash.findViewById<TextView>(R.id.tvAbout).performClick()
        // 6 s is past the 5 s at which the splash would otherwise start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())

        splash.findViewById<TextView>(R.id.tvAboutDescription2).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The splash finishes itself when opening MainActivity from About.
        assertTrue(splash.isFinishing)
    }
}
