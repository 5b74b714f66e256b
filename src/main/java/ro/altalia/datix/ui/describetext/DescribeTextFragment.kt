/*
 * Screen where the user types the incident's text description. The host activity must implement
 * the menu-display contract, which is checked at attach and used once the view exists. The view
 * model supplies any stored text to fill the field. The field's content is saved back on each back
 * press and each Next tap. Next moves on to the photos screen only when the text is not blank;
 * otherwise a toast asks for a summary.
 */
package ro.altalia.datix.ui.describetext

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.forceAlignWithLayoutDirection
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.ui.common.ViewModelFactory

class DescribeTextFragment : Fragment(), OnBackPressedListener {

    private lateinit var listener: IMenuDisplayController

    /**
     * Built on first use, which happens in onViewCreated. The factory needs a context, so the
     * fragment must be attached by then.
     */
    private val viewModel by lazy {
        val factory = context?.let {
            ViewModelFactory(DataBase.getInstance(it), it)
        }
        ViewModelProviders.of(this, factory).get(DescribeTextViewModel::class.java)
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_describe_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Safe only because onAttach has already assigned the listener, and onAttach always runs
        // before the view is created.
        listener.displayMenuOptions(true)
        requireView().findViewById<ImageView>(R.id.ivIconDescribe).forceAlignWithLayoutDirection()
        setControls()
        observe()
    }


    /**
     * Saves whatever is in the field, even blank text, before reporting the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        saveText()
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
    }

    /**
     * Fails fast with an exception when the host activity lacks the contract, rather than failing
     * later at the lateinit access.
     */
    private fun initMenuDisplayListener(context: Context) {
        when (context) {
            is IMenuDisplayController -> listener = context
            else -> throw IllegalArgumentException("$context not implement IMenuDisplayController")
        }
    }

    private fun setControls() {
        requireView().findViewById<Button>(R.id.btNext).setOnClickListener {
            // Saving comes before validation, so blank text is still written even when navigation
            // is refused.
            saveText()
            if (checkText()) {
                findNavController().navigate(R.id.action_describeTextFragment_to_photosFragment)
            } else {
                context?.shortToast(getString(R.string.label_add_summary))
            }
        }
        // Tapping either container dismisses the soft keyboard. Both containers need a listener
        // because each one intercepts its own taps.
        requireView().findViewById<LinearLayout>(R.id.llContainer).setOnClickListener {
            hideSoftKeyboard()
        }

        requireView().findViewById<LinearLayout>(R.id.llContainerText).setOnClickListener {
            hideSoftKeyboard()
        }

    }

    /**
     * Flag 0 hides the keyboard unconditionally. If no view has focus, the token is null and the
     * call does nothing.
     */
    private fun hideSoftKeyboard() {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
    }

    private fun saveText() {
        val text: EditText = requireView().findViewById(R.id.etDescribe)
        viewModel.saveText(text.text.toString())
    }

    private fun checkText(): Boolean {
        val text: EditText = requireView().findViewById(R.id.etDescribe)
        return text.text.toString().isNotBlank()
    }

    private fun observe() {
        // Bound to the view lifecycle so updates stop when the view is destroyed. Each repository
        // emission overwrites the field and moves the cursor to its end; for example, "abc" places
        // it at 3.
        viewModel.textContent.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<EditText>(R.id.etDescribe).setText(it)
            requireView().findViewById<EditText>(R.id.etDescribe).setSelection(it?.length
                    ?: 0)
        })
    }

}
