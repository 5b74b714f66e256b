/*
 * Shows the incidents stored locally and still waiting to be uploaded, and lets the user send them
 * or start a new incident. The host activity must implement IMenuDisplayController and
 * OnShowLoadingListener. onAttach captures both before onViewCreated sets up the list, the create
 * button and the view model observers. Each emission of pendingIncidents redraws the counter, the
 * info texts and the send button. Sending watches a Resource stream, which drives the host's
 * loading indicator and ends in a summary dialog or a toast. Creating an incident may go through a
 * confirm-delete dialog and then pop back to personsFragment.
 */
package ro.altalia.datix.ui.pending

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_pending.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.contracts.OnShowLoadingListener
import ro.altalia.datix.data.models.remote.IncidentsResponse
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.getDisplayedLocale
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.tools.showDialog
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.review.DividerDecorator

class PendingFragment : Fragment(), OnBackPressedListener {

    private lateinit var listener: IMenuDisplayController
    private lateinit var loadingListener: OnShowLoadingListener

    /**
     * Created on first use. Its list is replaced whole each time pendingIncidents emits.
     */
    val adapter: PendingAdapter by lazy {
        PendingAdapter()
    }

    /**
     * Built on first access with a factory backed by the local database. If the fragment has no
     * context at that moment, the factory passed to the provider is null.
     */
    val viewModel: PendingViewModel by lazy {
        val factory = context?.let {
            val dataSource = DataBase.getInstance(it)
            ViewModelFactory(dataSource, it)
        }
        val provider = ViewModelProviders.of(this, factory)
        provider[PendingViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pending, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        setControls()
        observe()
    }

    /**
     * Both lateinit listeners must be set here, because initView and sendPendingIncidents use them
     * without checks. A host that lacks either interface makes attach fail with
     * IllegalArgumentException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        initMenuDisplayListener(context)
        initLoadingListener(context)
    }

    private fun initMenuDisplayListener(context: Context) {
        when (context) {
            is IMenuDisplayController -> listener = context
            else -> throw IllegalArgumentException("$context not implement IMenuDisplayController")
        }
    }

    private fun initLoadingListener(context: Context) {
        when (context) {
            is OnShowLoadingListener -> loadingListener = context
            else -> throw IllegalArgumentException("$context not implement OnShowLoadingListener")
        }
    }

    private fun initView() {
        listener.displayMenuOptions(true)
        rvPendingIncidents.adapter = adapter
        rvPendingIncidents.layoutManager = LinearLayoutManager(context)
        context?.let {
            // The divider decoration is added only when the drawable resolves, so a missing
            // resource leaves the list without separators rather than crashing.
            ContextCompat.getDrawable(it, R.drawable.item_divider)?.let {
                val itemDecorator = DividerDecorator(it)
                rvPendingIncidents.addItemDecoration(itemDecorator)
            }
        }
    }

    /**
     * The click only notifies the view model. Any confirm dialog or navigation that follows
     * arrives through the askClearAll and navigateCreateIncident observers.
     */
    private fun setControls() {
        btCreateIncident.setOnClickListener {
            viewModel.createIncident()
        }
    }

    fun sendPendingIncidents() {
        // Each call observes a new LiveData with the fragment, not the view, as lifecycle owner.
        // Loading shows the host indicator, and both Success and Error hide it again.
        viewModel.sendPendingIncidents(context.getDisplayedLocale()).observe(
            this,
            Observer { resource ->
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
                        context?.shortToast(resource.error)
                    }
                }
            }
        )
    }

    private fun observe() {
        viewModel.askClearAll.observe(
            viewLifecycleOwner,
            Observer { ask ->
                if (ask == true) {
                    // The data is cleared only when the right button is confirmed. Cancel leaves
                    // the stored incidents untouched.
                    context?.showDialog(
                        message = getString(R.string.label_data_delete_warning),
                        title = getString(R.string.label_delete_incident),
                        leftButtonText = getString(R.string.label_cancel),
                        rightButtonText = getString(R.string.label_confirm),
                        rightButtonListener = {
                            viewModel.clearDataAndNavigateCreateIncident()
                        }
                    )
                }
            }
        )

        viewModel.navigateCreateIncident.observe(
            viewLifecycleOwner,
            Observer { navigate ->
                if (navigate == true) {
                    // Passing false keeps personsFragment itself on the back stack, so it becomes
                    // the visible destination.
                    findNavController().popBackStack(R.id.personsFragment, false)
                }
            }
        )

        viewModel.pendingIncidents.observe(
            viewLifecycleOwner,
            Observer { incidents ->
                tvPendingIncidents.text =
                    getString(R.string.label_placeholder_pending_incidents, incidents.size.toString())
                // The send listener is replaced with a no-op here, so a list that turns empty
                // drops the send action installed by the non-empty branch.
                if (incidents.isNullOrEmpty()) {
                    tvPendingIncidentsInfo.text = getString(R.string.label_no_more_pending_incidents)
                    tvLabelIncidents.visibility = View.GONE
                    btSendIncidents.background = context?.getDrawable(R.drawable.button_inactive)
                    btSendIncidents.setOnClickListener {
                        //  Do nothing
                    }
                } else {
                    tvPendingIncidentsInfo.text = getString(R.string.label_connect_device_to_internet)
                    tvLabelIncidents.visibility = View.VISIBLE
                    btSendIncidents.background =
                        context?.getDrawable(R.drawable.button_sky_blue_corner_radius_small)
                    btSendIncidents.setOnClickListener {
                        sendPendingIncidents()
                    }
                }
                // The adapter is updated after the header and button, using the same emitted list.
                adapter.list = incidents
            }
        )
    }

    private fun displayResultDialog(data: IncidentsResponse) {
        context?.showDialog(
            message = getResultDialogMessage(data),
            title = getString(R.string.label_report),
            rightButtonText = getString(R.string.label_ok)
        )
    }

    /**
     * The message is built from up to three parts: sent count, remaining status, and failures. For
     * example, total 10, successful 7 and fail 2 yields the sent text with 7, the still-pending
     * text with 1, and the error text with 2.
     */
    private fun getResultDialogMessage(data: IncidentsResponse): String {
        val locale = Locale.getDefault()
        var message = StringBuilder(
            String.format(locale, getString(R.string.label_placeholder_sent_incidents), data.successfulIncidents)
        )
        // If every incident succeeded, the no-more-pending text is used. Otherwise the remainder
        // is total minus successful minus failed. With total 10, successful 8 and fail 2, that
        // remainder is 0, so the no-more-pending text is chosen again.
        message.append(
            if (data.totalIncidents == data.successfulIncidents)
                getString(R.string.label_no_more_pending_incidents)
            else
                String.format(
                    locale,
                    if ((data.totalIncidents - data.successfulIncidents - data.failIncidents) != 0)
                        getString(R.string.label_placeholder_still_pending_incidents)
                    else
                        getString(R.string.label_no_more_pending_incidents),
                    (data.totalIncidents - data.successfulIncidents - data.failIncidents)
                )
        )
        // The failure line is appended only for a positive fail count. With none failed, the
        // message ends at the pending status.
        if (data.failIncidents > 0) {
            message.append(
                String.format(
                    locale,
                    getString(R.string.label_placeholder_error_incidents),
                    data.failIncidents
                )
            )
        }
        return message.toString()
    }

    override fun onBackPressed(): Boolean {
        return true
    }
}
