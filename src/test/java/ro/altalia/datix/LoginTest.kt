/*
 * Drives login end to end against a local IncidentServer. MainActivity's login screen takes an end
 * point URL and starts LoginActivity for a result. That activity's WebViewClient is then fed
 * requests and SSL errors by hand. The next helper is the shared first step, and each test checks
 * one outcome: a stored token, a cancelled certificate error, a rejected URL or the offline
 * dialog. Each test instance has its own server, closed by stop after the test.
 */
package ro.altalia.datix

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import incidentserver.IncidentServer
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.login.LoginActivity
import ro.altalia.datix.ui.login.LoginFragment
import ro.altalia.datix.ui.persons.PersonsFragment

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    private val server = IncidentServer()

    @After
    fun stop() = server.close()

    /** Picks "Other" in the end point list, types [url] and taps Next. */
    private fun MainActivity.next(url: String) {
        val spinner = findViewById<Spinner>(R.id.spLoginUrl)
        // The list must hold exactly seven entries; the wait lets the adapter fill before index 6
        // is picked, which brings up the free-text URL field.
        idleUntil { spinner.adapter?.count == 7 }
        spinner.setSelection(6)
        idleUntil { findViewById<EditText>(R.id.etLoginUrl).isShown }
        findViewById<EditText>(R.id.etLoginUrl).setText(url)
        findViewById<Button>(R.id.btNext).performClick()
        // The condition is already true, so this only lets work queued by the click run before the
        // caller checks dialogs or started activities.
        idleUntil { true }
    }

    @Test
    fun loginThroughOtherUrlStoresTheTokenAndAStoredTokenSkipsLogin() {
        val main = startMain<LoginFragment>()
        main.next(server.loginUrl)

        // Robolectric records the intent given to startActivityForResult; it must target
        // LoginActivity, and that same intent is launched so the activity sees exactly what
        // MainActivity sent.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, request.intent.component!!.className)
        val login = launch<LoginActivity>(request.intent)
        val webView = login.findViewById<WebView>(R.id.webView)
        assertEquals(server.loginUrl, shadowOf(webView).lastLoadedUrl)

        // The portal's page is the phone's: it sends a request carrying the token it issued.
        val token = server.login()
        // The request goes straight to shouldInterceptRequest, as WebView would call it for a page
        // under the login URL; an Authorization header with the issued token is what the test
        // expects to finish the login with RESULT_OK.
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.loginUrl + "/home")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Authorization" to token)
        })
        idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        // Passes LoginActivity's result back keyed by the original intent, so the request code
        // matches the one MainActivity asked with.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        idleUntil { main.screen() is PersonsFragment }

        val account = runBlocking { DataBase.getInstance(main).accountDao().getUserAccountAsync().await()!! }
        assertEquals(server.loginUrl, account.loginUrl)
        assertEquals(token, account.token)
        assertTrue(account.hasValidToken())

        // A new start with the stored account is expected to open directly on the persons screen.
        startMain<PersonsFragment>()
    }

    @Test
    fun aCertificateErrorCancelsTheLoginPageWhateverTheHost() {
        val main = startMain<LoginFragment>()
        main.next(server.loginUrl)
        val login = launch<LoginActivity>(shadowOf(main).nextStartedActivityForResult.intent)
        val webView = login.findViewById<WebView>(R.id.webView)
        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers.add("proceed") }
            override fun cancel() { answers.add("cancel") }
        }
        // Validity runs from the epoch to the far future, so the dates are not what is judged;
        // only the error kind and URL change.
        val certificate = SslCertificate("login", "unknown issuer", Date(0), Date(Long.MAX_VALUE / 2))
        // An unknown host with SSL_UNTRUSTED and the server's own URL with SSL_EXPIRED must both
        // be cancelled; a single proceed would break the final assertion.
        for ((kind, url) in listOf(SslError.SSL_UNTRUSTED to "https://login.customer.example/", SslError.SSL_EXPIRED to server.loginUrl)) {
            shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, SslError(kind, certificate, url))
        }
        assertEquals(listOf("cancel", "cancel"), answers)
    }

    @Test
    fun onlyHttpUrlsOfTheKnownPortalsPassTheCheck() {
        val main = startMain<LoginFragment>()
        // Rejected in turn: plain http, no scheme, and ftp. Robolectric's
        // nextStartedActivityForResult removes what it returns, so null on each pass means that
        // pass started nothing.
        for (url in listOf("http://localhost:1/portal", "customer-portal.example/login", "ftp://x.vendorcloud.example")) {
            main.next(url)
            assertEquals(main.getString(R.string.info_invalid_url), latestDialogText())
            assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        }
        main.next("https://x.vendorcloud.example")
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun offlineShowsTheNoConnectionDialog() {
        val main = startMain<LoginFragment>()
        // With no active network the app must show the no-connection dialog instead of opening the
        // login page.
        shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        main.next(server.loginUrl)
        assertEquals(main.getString(R.string.label_no_connected_to_internet), latestDialogText())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
