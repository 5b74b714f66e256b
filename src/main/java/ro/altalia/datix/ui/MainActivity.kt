/*
 * Hosts the app's navigation graph in navHost, together with a toolbar of back, discard and menu
 * icons. The icons' visibility is set both by the hosted fragments, through the listener
 * callbacks, and by destination changes. onCreate sets up crash reporting, loads the audio
 * converter and resets view-model data, then wires the click handlers and observers. Back presses,
 * from either the hardware key or the back icon, are first offered to the fragment currently shown
 * in navHost, which can block them. Logout and language change both end by restarting through the
 * splash screen.
 */
package ro.altalia.datix.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView

import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController

import cafe.adriel.androidaudioconverter.AndroidAudioConverter

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_main.*

import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.contracts.OnNavigationChangeListener
import ro.altalia.datix.data.models.contracts.OnShowLoadingListener
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.AndroidAudioConverterCallback
import ro.altalia.datix.tools.forceAlignWithLayoutDirection
import ro.altalia.datix.tools.showDialog
import ro.altalia.datix.ui.audit.AuditLogFragment
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.login.LoginActivity
import ro.altalia.datix.ui.login.LoginFragment
import ro.altalia.datix.ui.pending.PendingFragment
import ro.altalia.datix.ui.splash.SplashActivity

class MainActivity : BaseLanguageActivity(), LoginFragment.FragmentListener, OnShowLoadingListener {

    /**
     * Built lazily on first use, which is the resetData call in onCreate; the factory receives the
     * database singleton and this activity.
     */
    private val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(
            this,
            ViewModelFactory(DataBase.getInstance(this), this)
        ).get(MainViewModel::class.java)
    }

    override fun showBack() {
        ivBack.visibility = View.VISIBLE
    }

    override fun hideBack() {
        ivBack.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ivBack.forceAlignWithLayoutDirection()
        Fabric.with(this, Crashlytics())
        AndroidAudioConverter.load(
            this,
            AndroidAudioConverterCallback()
        )
        viewModel.resetData(this)
        setControls()
        observe()
        observeNavigation()
    }

    /**
     * The back icon stays hidden while login is pending; onActivityResult shows it again, but only
     * when the current fragment is an OnNavigationChangeListener.
     */
    override fun startLoginActivity(loginUrl: String) {
        LoginActivity.startActivityForResult(this, loginUrl)
        ivBack.visibility = View.GONE
    }

    /**
     * A non-null all overrides both flags: true shows both icons and false hides both. With null,
     * each flag applies on its own, e.g. (null, true, false) shows discard and hides menu.
     */
    override fun displayMenuOptions(all: Boolean?, discard: Boolean, menu: Boolean) {
        if (all == null) {
            ivDiscard.visibility = if (discard) View.VISIBLE else View.GONE
            ivMenu.visibility = if (menu) View.VISIBLE else View.GONE
            return
        }
        if (all) {
            ivDiscard.visibility = View.VISIBLE
            ivMenu.visibility = View.VISIBLE
        } else {
            ivDiscard.visibility = View.GONE
            ivMenu.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the login screen
        if (requestCode == LoginActivity.REQUEST_CODE) {
            // The current screen is the first child of the
            // nav host, and only an OnNavigationChangeListener receives the result and gets the
            // back button back. The !! throws if the nav host is missing.
            with(supportFragmentManager.findFragmentById(R.id.navHost)!!) {
                with(childFragmentManager.fragments.first()) {
                    if (this is OnNavigationChangeListener) {
                        onLoginResult(resultCode == Activity.RESULT_OK)
                        this@MainActivity.ivBack.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun observe() {
        viewModel.loggedIncidents.observe(this, Observer {
        })
    }

    private fun observeNavigation() {
        // The back icon is hidden only on personsFragment and shown on every other destination,
        // which can undo an earlier showBack or hideBack call.
        findNavController(R.id.navHost).addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id != R.id.personsFragment) {
                ivBack.visibility = View.VISIBLE
            } else {
                ivBack.visibility = View.GONE
            }
        }
    }

    private fun setControls() {
        ivMenu.setOnClickListener {
            showPopupMenu()
        }
        // Discard asks for confirmation first; on confirm the view model refreshes the current
        // incident, and the stack is popped back to personsFragment, which itself stays on the
        // stack.
        ivDiscard.setOnClickListener {
            showDialog(
                message = getString(R.string.label_data_delete_warning),
                title = getString(R.string.label_delete_incident),
                rightButtonText = getString(R.string.label_confirm),
                leftButtonText = getString(R.string.label_cancel),
                rightButtonListener = {
                    viewModel.refreshCurrentIncident()
                    findNavController(R.id.navHost).popBackStack(R.id.personsFragment, false)
                })
        }

        ivBack.setOnClickListener {
            delegateBackPressedToFragment {
                findNavController(R.id.navHost).popBackStack()
            }
        }

    }

    /**
     * block runs only when the first child of navHost implements OnBackPressedListener and its
     * onBackPressed returns true; any other fragment swallows the press. The !! throws if navHost
     * is absent.
     */
    private fun delegateBackPressedToFragment(block: () -> Unit) {
        with(supportFragmentManager.findFragmentById(R.id.navHost)!!) {
            with(childFragmentManager.fragments.first()) {
                if (this is OnBackPressedListener) {
                    if (this.onBackPressed()) block()
                }
            }
        }
    }

    private fun showPopupMenu() {
        with(supportFragmentManager.findFragmentById(R.id.navHost)!!) {
            with(childFragmentManager.fragments.first()) {
                // The popup is anchored to ivMenu, using START gravity for English and CENTER
                // otherwise.
                PopupMenu(
                    this@MainActivity, this@MainActivity.ivMenu,
                    if (isEnglish()) Gravity.START else Gravity.CENTER
                ).apply {
                    menuInflater.inflate(R.menu.app_menu, menu)

                    menu.findItem(R.id.pendingIncidents).apply {
                        title = this@MainActivity.getString(
                            R.string.label_placeholder_pending_incidents,
                            viewModel.getPendingSize().toString()
                        )
                    }

                    // The audit count adds error entries to pending entries, e.g. 2 errors and 3
                    // pending give 5.
                    menu.findItem(R.id.auditLog).apply {
                        title = this@MainActivity.getString(
                            R.string.label_audit_log,
                            "${viewModel.getAuditLogErrorSize() + viewModel.getPendingSize()}"
                        )
                    }

                    // this@with is the fragment on screen, so the menu drops the entry that would
                    // navigate to the current screen.
                    when (this@with) {
                        is AuditLogFragment -> menu.removeItem(R.id.auditLog)
                        is PendingFragment -> menu.removeItem(R.id.pendingIncidents)
                    }

                    setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.auditLog -> findNavController(R.id.navHost).navigate(R.id.action_global_auditLogFragment)
                            // The app is restarted only through the callback passed to
                            // changeLanguage.
                            R.id.changeLanguage -> changeLanguage { restartApp() }
                            R.id.logout -> logout()
                            R.id.pendingIncidents -> findNavController(R.id.navHost).navigate(
                                R.id.action_global_pendingFragment
                            )
                        }

                        // Returning true marks every click as handled, even for ids not listed
                        // above.
                        true
                    }
                    show()
                }
            }
        }
    }

    private fun logout() {
        // The warning text depends on hasPersons; on confirm, logout, local deletion and restart
        // run in that order.
        showDialog(
            title = getString(R.string.label_logout),
            message = if (viewModel.hasPersons())
                getString(R.string.label_device_contains_data)
            else
                getString(R.string.label_device_contains_data_logged),
            rightButtonText = getString(R.string.label_continue),
            leftButtonText = getString(R.string.label_cancel),
            rightButtonListener = {
                viewModel.logout()
                deleteLocalData()
                restartApp()
            })
    }

    private fun restartApp() {
        // A WebView is created and destroyed right away before the splash screen starts.
        // finishAffinity then closes this activity and the ones below it in the task.
        WebView(this).destroy()
        startActivity(Intent(this, SplashActivity::class.java))
        finishAffinity()
    }

    private fun deleteLocalData() {
        // Loading shows the progress bar. Error only hides it. Success hides it and pops back to
        // loginFragment, keeping that destination.
        viewModel.deleteLocalData().observe(this, Observer {
            when (it) {
                is Resource.Loading -> showLoading()
                is Resource.Error -> hideLoading()
                is Resource.Success -> {
                    hideLoading()
                    findNavController(R.id.navHost).popBackStack(R.id.loginFragment, false)
                }
            }
        })
    }

    /**
     * Uses the same delegation as the back icon, but the fallback is the default activity back
     * behaviour rather than a nav-controller pop.
     */
    override fun onBackPressed() {
        delegateBackPressedToFragment {
            super.onBackPressed()
        }
    }

    /**
     * Both listener callbacks route to the private overload, which toggles progressBar between
     * VISIBLE and GONE.
     */
    override fun showLoading() = showLoading(true)

    override fun hideLoading() = showLoading(false)

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

}
