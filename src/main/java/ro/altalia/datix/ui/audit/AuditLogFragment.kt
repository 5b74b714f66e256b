/*
 * Shows the logged incidents in a list and lets the user resend failed ones. onAttach requires the
 * host activity to provide both menu and loading control. onViewCreated then sets up the list and
 * observes the view model's incident LiveData, whose every emission refills the adapter and
 * switches the retry button on or off. A retry click starts the view model's send and observes the
 * returned resource to show loading, then a summary dialog or an error toast.
 */
package ro.altalia.datix.ui.audit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_audit_log.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.contracts.OnShowLoadingListener
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.remote.IncidentResponseNetworkStatus
import ro.altalia.datix.data.models.remote.IncidentsResponse
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.getDisplayedLocale
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.tools.showDialog
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.review.DividerDecorator

class AuditLogFragment : Fragment(), OnBackPressedListener {
    /**
     * Built on first access, which happens in observe() after onViewCreated, so the fragment is
     * attached and the factory receives the database instance and context.
     */
    private val viewModel: AuditLogViewModel by lazy {
        ViewModelProviders.of(
            this,
            context?.run {
                ViewModelFactory(DataBase.getInstance(this), this)
            }
        ).get(AuditLogViewModel::class.java)
    }
    private val adapter: LogsAdapter by lazy {
        LogsAdapter()
    }
    /**
     * Both listeners are assigned in onAttach, which runs before onCreateView, so initView and
     * sendFailIncidents can use them without checks.
     */
    private lateinit var listener: IMenuDisplayController
    private lateinit var loadingListener: OnShowLoadingListener

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audit_log, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observe()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
        initLoadingListener(context)
    }

    private fun initMenuDisplayListener(context: Context) {
        // Attaching this fragment to an activity that lacks IMenuDisplayController fails
        // immediately with an exception instead of failing later in initView.
        listener = if (context is IMenuDisplayController) {
            context
        } else {
            throw IllegalArgumentException("$context not implement IMenuDisplayController")
        }
    }

    private fun initLoadingListener(context: Context) {
        loadingListener = if (context is OnShowLoadingListener) {
            context
        } else {
            throw IllegalArgumentException("$context not implement OnShowLoadingListener")
        }
    }

    private fun initView() {
        listener.displayMenuOptions(
            true
        )
        rvLogs.layoutManager = LinearLayoutManager(context)
        rvLogs.adapter = adapter
        context?.let { ContextCompat.getDrawable(it, R.drawable.item_divider) }?.let { drawable ->
            rvLogs.addItemDecoration(DividerDecorator(drawable))
        }
    }

    private fun observe() {
        // Tied to viewLifecycleOwner so the observer is dropped when the view is destroyed and
        // cannot touch rvLogs or btManualRetry afterwards.
        viewModel.loggedIncidents.observe(viewLifecycleOwner, Observer {
            adapter.list = it
            // The retry button is only active when there is a failed or completed incident
            if (null == it.firstOrNull { incident ->
                    incident.status == Incident.Status.FAIL || incident.status == Incident.Status.COMPLETE
                }) {
                // The empty click listener replaces any retry listener set by an earlier emission,
                // so an inactive button does nothing when tapped.
                btManualRetry.background = context?.getDrawable(R.drawable.button_inactive)
                btManualRetry.setOnClickListener { }
            } else {
                btManualRetry.background =
                    context?.getDrawable(R.drawable.button_sky_blue_corner_radius_small)
                // Reinstalled on every emission that still contains a FAIL or COMPLETE incident.
                btManualRetry.setOnClickListener {
                    sendFailIncidents()
                }
            }
        })
    }

    private fun sendFailIncidents() {
        // Each click creates a new LiveData observed with the fragment itself as owner, so the
        // observer outlives the view and stays until the fragment is destroyed.
        viewModel.sendFailIncidents(context.getDisplayedLocale())
            .observe(this, Observer { resource ->
                when (resource) {
                    is Resource.Loading -> {
                        loadingListener.showLoading()
                    }
                    is Resource.Success -> {
                        loadingListener.hideLoading()
                        displayResultDialog(resource.data)
                    }
                    is Resource.Error -> {
                        loadingListener.hideLoading()
                        // A failed send only shows a toast; the dialog appears only on success.
                        context?.shortToast(resource.error)
                    }
                }
            })
    }

    private fun displayResultDialog(data: IncidentsResponse) {
        context?.showDialog(
            message = getResultDialogMessage(data),
            title = getString(R.string.label_report),
            rightButtonText = getString(R.string.label_ok)
        )
    }

    /**
     * No internet takes precedence, then failed incidents, then pending ones: failIncidents 2 with
     * pendingIncidents 5 reports 2 still failed, while failIncidents 0 with pendingIncidents 3
     * reports 3 still pending, and both zero gives the no-more-failed message.
     */
    private fun getResultDialogMessage(data: IncidentsResponse): String {
        var message: String

        if (data.incidentResponseNetworkStatus == IncidentResponseNetworkStatus.NO_INTERNET) {
            message = getString(R.string.label_no_internet_access)
        } else {
            if (data.failIncidents == 0) {
                if (data.pendingIncidents == 0) {
                    message = getString(R.string.label_no_more_failed)
                } else {
                    message = String.format(
                        Locale.getDefault(),
                        getString(R.string.label_placeholder_still_pending_incidents),
                        data.pendingIncidents
                    )
                }
            } else {
                message = String.format(
                    Locale.getDefault(),
                    getString(R.string.label_placeholder_still_failed),
                    data.failIncidents
                )
            }
        }
        return message
    }

    /**
     * Returns true whatever the screen state.
     */
    override fun onBackPressed(): Boolean = true
}
