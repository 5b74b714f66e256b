/*
 * Signs the user in through a web page and hands the resulting authorization header to storage.
 * The launcher passes a URL through the companion's `startActivityForResult`, and `onCreate` turns
 * it into a full address and loads it in the WebView. A WebViewClient watches outgoing requests.
 * The first request carrying an `Authorization` header makes it hide and pause the WebView on the
 * main thread, store the URL and header through the view model, and finish with `RESULT_OK`. If
 * there is no URL, the activity finishes at once with `RESULT_CANCELED`.
 */
package ro.altalia.datix.ui.login

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.lifecycle.ViewModelProviders

import ro.altalia.datix.R
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.forceAlignWithLayoutDirection
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.ui.BaseLanguageActivity
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.login.viewmodels.LoginActivityViewModel

class LoginActivity : BaseLanguageActivity() {

    /**
     * Built lazily on first use, which is inside `saveLoginData`, so the database and factory are
     * created only after a token arrives.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(
            this,
            ViewModelFactory(
                DataBase.getInstance(applicationContext),
                applicationContext
            )
        ).get(LoginActivityViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Null only when the launching intent has no URL extra.
        val baseUrl: String? = getLoginUrl()
        if (baseUrl == null) {
            shortToast(getString(R.string.label_invalid_url))
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        val ivBack = findViewById<ImageView>(R.id.ivBack)
        ivBack.forceAlignWithLayoutDirection()

        setControls()
        initWebView(baseUrl)
    }

    private fun setControls() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { this.onBackPressed() }
    }

    private fun getLoginUrl(): String? {
        val baseUrl = intent.getStringExtra(URL)
        if (baseUrl != null) {
            return if (!baseUrl.startsWith("http"))
                "https://$baseUrl"
            else
                baseUrl
        }
        return null
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(loginUrl: String) {
        // Made in `initWebView`, which runs from `onCreate` on the main thread, so anything posted
        // to it runs there. Setting it to null after the first use stops any later token from
        // being posted.
        var mHandler: Handler? = Handler()

        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        // Together with `clearCache` and `clearHistory` below, every login starts from a fresh
        // page load rather than a cached one.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.setAppCacheEnabled(true)

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // No certificate error is passed over, for any host: the load is cancelled
                handler.cancel()
            }


            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                return shouldOverrideUrlLoading(url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                webView: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                return shouldOverrideUrlLoading(url)
            }

            private fun shouldOverrideUrlLoading(url: String): Boolean {
                findViewById<WebView>(R.id.webView).loadUrl(url)
                return false
            }

            // Called on WebView background threads, so UI work must be posted through `mHandler`
            // rather than done here.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                if ((request?.requestHeaders != null) && request.requestHeaders.containsKey("Authorization")) {
                    // Requests come on several threads: only the first one to take the handler posts
                    synchronized(this) { mHandler.also { mHandler = null } }?.post(Runnable {
                        // Hiding the view and pausing it and its timers stops the page from doing
                        // more work while the result is stored.
                        findViewById<WebView>(R.id.webView).visibility = View.GONE
                        findViewById<WebView>(R.id.webView).onPause()
                        findViewById<WebView>(R.id.webView).pauseTimers()
                        saveLoginData(
                            loginUrl,
                            request.requestHeaders["Authorization"]
                        )
                    })
                    // Returning null lets the WebView carry out the request itself, so the
                    // intercepted request is still sent.
                    return null
                }
                return super.shouldInterceptRequest(view, request)
            }
        }

        // Remote debugging of the page is turned on only for builds whose application flags mark
        // them as debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        findViewById<WebView>(R.id.webView).clearCache(true)
        findViewById<WebView>(R.id.webView).clearHistory()

        findViewById<WebView>(R.id.webView).loadUrl(loginUrl)
    }

    /**
     * A null header only records a cancelled result. The activity stays open, and the view model
     * is never created.
     */
    internal fun saveLoginData(loginUrl: String, authToken: String?) {
        if (authToken == null) {
            setResult(Activity.RESULT_CANCELED)
            return
        }
        viewModel.saveLoginData(loginUrl, authToken)
        navigateToNextScreen()
    }

    private fun navigateToNextScreen() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        /**
         * Callers compare against this code in `onActivityResult` to recognize the login result.
         */
        const val REQUEST_CODE = 100
        private const val URL = "URL"

        fun startActivityForResult(activity: Activity, url: String) {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra(URL, url)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
