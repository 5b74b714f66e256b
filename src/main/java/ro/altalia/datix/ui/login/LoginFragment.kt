/*
 * Shows a login screen where the user picks or types a server URL, checks it, and hands it to the
 * hosting activity to run the login. The host must implement FragmentListener, which onAttach
 * enforces, and it receives the back-button and menu-visibility calls. A lazily built view model
 * exposes the stored account and the endpoint state as LiveData, and loadViewData observes both. A
 * stored account with a valid token skips straight to the persons screen. The Next button checks
 * connectivity and the URL's form before calling startLoginActivity.
 */
package ro.altalia.datix.ui.login

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import kotlinx.android.synthetic.main.fragment_login.view.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnNavigationChangeListener
import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.models.database.EndPoint
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.tools.showDialog
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.login.viewmodels.LoginFragmentViewModel

class LoginFragment : Fragment(), OnNavigationChangeListener {

    /**
     * Callbacks the host activity gives this fragment; login itself runs in the host, started
     * through startLoginActivity.
     */
    interface FragmentListener : IMenuDisplayController {
        fun startLoginActivity(loginUrl: String)
        fun showBack()
        fun hideBack()
    }

    /**
     * Assigned in onAttach, which runs before onViewCreated and onResume, the places that read it.
     */
    private lateinit var listener: FragmentListener
    /**
     * Built on first access, in loadViewData, so the fragment is attached and context is normally
     * non-null by then.
     */
    private val viewModel by lazy {
        val factory = context?.let {
            ViewModelFactory(DataBase.getInstance(it), it)
        }
        ViewModelProviders.of(this, factory).get(LoginFragmentViewModel::class.java)
    }

    /**
     * Returns false when there is no context, no ConnectivityManager or no active network; a
     * network that is still connecting counts as online.
     */
    private fun isOnline(): Boolean {
        val connMgr =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo: NetworkInfo? = connMgr?.activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnectedOrConnecting)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host lacks the callbacks, since every later use of listener assumes
        // it.
        if (context is FragmentListener) {
            listener = context
        } else {
            throw IllegalArgumentException("$context not implement LoginFragment.FragmentListener")
        }
    }

    /**
     * On success it goes to the persons destination by id and shows the menu again; on failure it
     * only shows a toast.
     */
    override fun onLoginResult(loginSuccessFull: Boolean) {
        if (loginSuccessFull) {
            findNavController().navigate(R.id.personsFragment)
            listener.displayMenuOptions(true)
            context?.shortToast("Success")
        } else {
            context?.shortToast("Fail")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hidden on each view creation because setControls shows the back button when login
        // starts.
        listener.hideBack()
        loadViewData()
        setControls()
    }

    private fun loadViewData() {

        // The menu stays hidden until a valid token or a successful login shows it.
        listener.displayMenuOptions(false)

        viewModel.userAccount.observe(viewLifecycleOwner, object : Observer<Account> {
            override fun onChanged(account: Account?) {
                // A null account is ignored, and an account without a valid token keeps the user
                // on this screen.
                if (account == null) {
                    return
                }
                if (account.hasValidToken()) {
                    findNavController().navigate(R.id.action_loginFragment_to_personsFragment)
                    listener.displayMenuOptions(true)
                }
            }
        })
        viewModel.endPoints.observe(
            viewLifecycleOwner,
            {
                displayEndPoints(it)
            })
    }

    /**
     * With a selected endpoint, the URL is shown locked and the spinner is hidden; otherwise the
     * spinner offers each endpoint's label.
     */
    private fun displayEndPoints(state: LoginFragmentViewModel.LoginState) {
        state.selectedEndPoint?.let {
            displayLoginUrl(it, state.endpoints)
            requireView().spLoginUrl.visibility = View.GONE


        } ?: run {
            requireView().spLoginUrl.visibility = View.VISIBLE
            // The placeholder at index 0 shifts each endpoint down one row, so endpoints [A, B, C]
            // become rows [placeholder, A, B, C].
            val itemsList = state.endpoints.map { getString(it.label) }.toMutableList()
            itemsList.add(0, getString(R.string.label_select_option))

            val adapter =
                ArrayAdapter<String>(requireContext(), R.layout.rtl_dropdown_item, itemsList)
            requireView().spLoginUrl.adapter = adapter
            adapter.setDropDownViewResource(R.layout.rtl_dropdown_item)


            requireView().spLoginUrl.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {

                        // position 0 is the "select option" placeholder; the last endpoint allows a custom URL
                        with(position - 1) {
                            // With three endpoints, row 3 gives index 2, the last one, so the
                            // field opens empty for typing; row 2 gives index 1 and fills in B's
                            // value.
                            if (state.endpoints.size - 1 == this) {
                                requireView().etLoginUrl.visibility = View.VISIBLE
                                requireView().etLoginUrl.setText("")
                            } else if (this != -1) {
                                requireView().etLoginUrl.setText(state.endpoints[this].value)
                                requireView().etLoginUrl.visibility = View.GONE
                            } else {
                                requireView().etLoginUrl.visibility = View.GONE
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }
                }
        }
    }

    /**
     * Shows the label of the last endpoint whose value equals loginUrl, or the raw URL when none
     * matches, and disables the field so it cannot be edited.
     */
    private fun displayLoginUrl(loginUrl: String?, endpoints: List<EndPoint>) {
        requireView().etLoginUrl.visibility = View.VISIBLE

        loginUrl?.let {
            val label = endpoints.findLast { ep ->
                ep.value == loginUrl

            }?.label
            val labelEP = label?.let {
                getString(it)
            } ?: loginUrl
            requireView().etLoginUrl.setText(labelEP)
            // Puts the cursor after the last character of the shown text.
            requireView().etLoginUrl.setSelection(labelEP.length)
            requireView().etLoginUrl.alpha = 0.85f
            requireView().etLoginUrl.isEnabled = false
        } ?: run {
            requireView().etLoginUrl.setText(null)
            requireView().etLoginUrl.setSelection(0)
        }
    }

    private fun setControls() {
        requireView().btNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (!isOnline()) {
                    context?.let {
                        val title = getString(R.string.label_login)
                        val message = getString(R.string.label_no_connected_to_internet)
                        it.showDialog(
                            message = message,
                            title = title,
                            rightButtonText = getString(R.string.label_ok)
                        )
                    }
                    return
                }
                // A stored account's URL may be shown by its end point's label: its URL is what is sent
                val url = viewModel.endPoints.value?.selectedEndPoint ?: requireView().etLoginUrl.text.toString()
                if (url.isBlank()
                    || (!url.contains("vendorcloud")
                            && !url.contains("customer-portal.example"))
                    || (!url.startsWith("http://")
                            && !url.startsWith("https://"))
                ) {
                    val message = getString(R.string.info_invalid_url)
                    requireContext().showDialog(
                        message = message,
                        rightButtonText = getString(R.string.label_ok),
                        cancelable = true
                    )
                    return
                }
                // The host runs the login; the back button is shown so the user can leave that
                // flow.
                listener.startLoginActivity(url)
                listener.showBack()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // hide the back button
        listener.hideBack()
    }
}
