/*
 * Exercises MainActivity's menu and navigation: switching between Arabic and English with a
 * restart through the splash screen, logging out, discarding the incident in progress, and back
 * navigation. restarted follows the restart chain and returns the new MainActivity.
 * addPersonAndGoToCategories supplies the one person the categories screen needs. The logout test
 * uses the local IncidentServer so that token revocation can be observed, and the server is closed
 * after each test.
 */
package ro.altalia.datix

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import incidentserver.IncidentServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.categories.CategoriesFragment
import ro.altalia.datix.ui.details.DetailsFragment
import ro.altalia.datix.ui.login.LoginFragment
import ro.altalia.datix.ui.persons.PersonsFragment
import ro.altalia.datix.ui.splash.SplashActivity

@RunWith(RobolectricTestRunner::class)
class MenuTest : AppTest() {
    private val server = IncidentServer()

    @After
    fun stop() = server.close()

    /** Follows a restart: the splash screen, then after 5 s the main screen. */
    private fun MainActivity.restarted(): MainActivity {
        // The activity must have started SplashActivity and be finishing; advancing the main
        // looper by five seconds lets the splash's delayed step run, and what it starts next is
        // launched as the new MainActivity.
        val splash = launch<SplashActivity>(shadowOf(this).nextStartedActivity.also {
            assertEquals(SplashActivity::class.java.name, it.component!!.className)
        })
        assertTrue(isFinishing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        return launch(shadowOf(splash).nextStartedActivity)
    }

    private fun MainActivity.addPersonAndGoToCategories() {
        findViewById<EditText>(R.id.etPersonName).setText("Ana")
        findViewById<RecyclerView>(R.id.rvTypeOfPerson).tap(0)
        click(R.id.btNext)
        idleUntil { screen() is CategoriesFragment }
    }

    @Test
    fun theLanguageSwitchesToArabicRightToLeftAndBack() {
        loggedIn()
        val english = startMain<PersonsFragment>()
        english.menu(english.getString(R.string.label_change_language))
        // The choice is stored under "language" in the "locale" preferences; the Arabic text and
        // layout direction are checked only on the activity made by the restart.
        assertEquals("ar", english.getSharedPreferences("locale", Context.MODE_PRIVATE).getString("language", null))

        val arabic = english.restarted().also { main -> idleUntil { main.screen() is PersonsFragment } }
        assertEquals("الأشخاص المعنيون", arabic.screen().requireView().findViewById<ViewGroup>(R.id.llContainerText).text(0))
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.window.decorView.layoutDirection)
        // With no incidents both counters read zero, and the language item now offers English.
        assertEquals(listOf("الحوادث المعلقة (0)", "سجل التدقيق (0)", "English", "تسجيل الخروج"), arabic.menu())

        arabic.menu("English")
        val back = arabic.restarted().also { main -> idleUntil { main.screen() is PersonsFragment } }
        assertEquals("Persons involved", back.screen().requireView().findViewById<ViewGroup>(R.id.llContainerText).text(0))
        assertEquals(View.LAYOUT_DIRECTION_LTR, back.window.decorView.layoutDirection)
    }

    @Test
    @Config(qualifiers = "fr")
    fun aDeviceInAnotherLanguageShowsArabicRightToLeftAndTheSwitchGoesToEnglish() {
        loggedIn()
        val main = startMain<PersonsFragment>()
        // With the device set to French the test expects right-to-left layout before any choice,
        // and the menu's switch then targets English and stores "en".
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.window.decorView.layoutDirection)
        main.menu("English")
        assertEquals("en", main.getSharedPreferences("locale", Context.MODE_PRIVATE).getString("language", null))
    }

    private fun ViewGroup.text(child: Int) = (getChildAt(child) as TextView).text.toString()

    @Test
    fun logoutRevokesTheTokenDeletesLocalDataAndRestartsAtLogin() {
        val token = server.login()
        loggedIn(server.loginUrl, token)
        val main = startMain<PersonsFragment>()
        // The logout confirmation warns that the device holds data; its right button confirms,
        // after which the server must report the token as no longer valid.
        main.menu(main.getString(R.string.label_logout))
        assertEquals(main.getString(R.string.label_device_contains_data_logged), latestDialogText())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btRight).performClick()
        idleUntil { !server.isValid(token) }

        val again = main.restarted()
        idleUntil { again.screen() is LoginFragment }
        // After the restart the app opens at login; the account row survives with its token
        // cleared, and its login URL is prefilled in the URL field.
        val account = runBlocking { DataBase.getInstance(again).accountDao().getUserAccountAsync().await()!! }
        assertNull(account.token)
        assertEquals(server.loginUrl, again.findViewById<EditText>(R.id.etLoginUrl).text.toString())
    }

    @Test
    fun discardClearsTheIncidentAfterConfirmAndGoesBackToPersons() {
        loggedIn()
        val main = startMain<PersonsFragment>()
        main.addPersonAndGoToCategories()
        // Discarding asks first; only after the right button does the app return to persons with
        // an incident holding no persons.
        main.click(R.id.ivDiscard)
        assertEquals(main.getString(R.string.label_data_delete_warning), latestDialogText())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btRight).performClick()
        idleUntil { main.screen() is PersonsFragment && main.current().persons.isEmpty() }
    }

    @Test
    fun backAsksTheScreenFirstAndKeepsWhatWasTyped() {
        loggedIn()
        val main = startMain<PersonsFragment>()
        // On the first screen back is consumed instead of finishing the activity, and the in-app
        // back icon is hidden.
        main.onBackPressed()
        idleUntil { true }
        assertFalse(main.isFinishing)
        assertTrue(main.screen() is PersonsFragment)
        assertFalse(main.findViewById<View>(R.id.ivBack).isShown)

        main.addPersonAndGoToCategories()
        main.findViewById<RecyclerView>(R.id.rvCategories).tap(2)
        main.click(R.id.btNext)
        idleUntil { main.screen() is DetailsFragment }
        main.findViewById<EditText>(R.id.etLocation).setText("Ward 5")
        main.findViewById<TextView>(R.id.tvDate).text = "01/02/2024 10:30"
        main.click(R.id.ivBack)
        // Leaving details through the in-app back icon must keep the typed location in the current
        // incident.
        idleUntil { main.screen() is CategoriesFragment && main.current().location == "Ward 5" }
        main.onBackPressed()
        idleUntil { main.screen() is PersonsFragment }
    }
}
