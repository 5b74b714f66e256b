/*
 * Drives the real launch path on the shared main looper. It builds SplashActivity, runs its queued
 * work, and advances virtual time past the splash delay. It then builds MainActivity from the
 * intent the splash started and polls until the login spinner has an adapter. Each screen's
 * visible texts are printed and its decor view is rendered to a PNG, so the two steps have to run
 * in this order.
 */
package ro.altalia.datix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.splash.SplashActivity

/**
 * Starts the app the way the phone does (here the phone is Robolectric): launches SplashActivity,
 * lets the 5 s splash pass, follows into MainActivity, prints the texts of each screen and writes a
 * screenshot of each to target/screens. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        // The app's posted work only runs when this looper is idled or advanced, so every wait
        // below goes through it.
        val looper = shadowOf(Looper.getMainLooper())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        looper.idle()
        show("splash", splash)
        // Advancing the virtual clock by 5 s runs the delayed tasks due in that span, including
        // the splash's start of MainActivity.
        looper.idleFor(5, TimeUnit.SECONDS)
        // nextStartedActivity consumes the splash's intent, so MainActivity receives the same
        // extras the splash put in it.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val spinner = main.findViewById<Spinner>(R.id.spLoginUrl)
        // The 10 s deadline is wall-clock time. Sleeping lets work on other threads finish, and
        // each idle runs what they posted back. If no adapter arrives, the screen is still
        // captured and no end points are listed.
        val end = System.currentTimeMillis() + 10000
        while (spinner.adapter == null && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(10)
        }
        show("login", main)
        // getItem is only reached when count is above 0, so the adapter is non-null inside the
        // lambda.
        println("  end points: " + (0 until (spinner.adapter?.count ?: 0)).joinToString(" | ") { "${spinner.adapter.getItem(it)}" })
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("[$name] ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // createBitmap throws for a zero width or height, so this relies on setup() having laid
        // out the decor view.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and a rerun overwrites the same file for
        // each name.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.path}")
    }

    /**
     * EditText is tested before TextView because it is a subclass; it shows its text, or its hint
     * when empty, in brackets. Hidden views and their whole subtree, and blank texts, are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
