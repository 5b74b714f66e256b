/*
 * Shows a full-screen, title-less dialog that lists categories and filters them through a search
 * field. The view model's categoriesList drives the screen: each emission replaces the list
 * adapter and shows or hides the no-match label. Each edit of the search text is sent to the view
 * model as a query, so the list updates through the same observer. Picking a category reports it
 * to callbacks, which onAttach takes from the parent fragment, and then closes the dialog. observe
 * and setControls need the inflated view, so they run from onActivityCreated, after onCreateView.
 */
package ro.altalia.datix.ui.categories

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ro.altalia.datix.R
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.forceAlignWithLayoutDirection
import ro.altalia.datix.ui.common.ViewModelFactory

class OtherCategorySelectDialogFragment : DialogFragment() {
    /**
     * Created on first use, so context is attached by then; if context were null, no factory would
     * be passed to the provider.
     */
    private val viewModel: OtherCategoriesFragmentViewModel by lazy {
        ViewModelProviders.of(
            this, context?.let {
                ViewModelFactory(DataBase.getInstance(it), it)
            }
        ).get(OtherCategoriesFragmentViewModel::class.java)
    }

    /**
     * Stays null when there is no parent fragment and nothing assigns it, and then a pick only
     * dismisses the dialog.
     */
    var callbacks: OtherCategorySelectDialogFragmentCallBack? = null

    companion object {
        fun newInstance(): OtherCategorySelectDialogFragment {
            return OtherCategorySelectDialogFragment().apply {
                arguments = Bundle().apply {}
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_other_category_select, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // dialog without a title bar
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * MATCH_PARENT in both directions with a transparent window background lets the inflated
     * layout draw the whole dialog area.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window?.setLayout(width, height)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * The cast throws ClassCastException if the parent fragment does not implement the callback
     * interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragment?.let {
            callbacks = it as OtherCategorySelectDialogFragmentCallBack
        }
    }

    /**
     * The back icon is aligned to the layout direction before listeners are set, and observing
     * starts before the search listener can send a query.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
        ivBack.forceAlignWithLayoutDirection()
        observe()
        setControls()
    }

    private fun showKeyboard() {
        val handler = Handler()
        // The 200 ms delay lets the dialog take window focus first. If the view is gone by then,
        // the exception is only printed.
        handler.postDelayed({
            try {
                requireView().findViewById<EditText>(R.id.etSearch).requestFocus()
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(requireView().findViewById<EditText>(R.id.etSearch), InputMethodManager.SHOW_IMPLICIT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, 200)
    }

    /**
     * Observing with the fragment as owner ties the subscription to the fragment's lifecycle; an
     * empty list shows tvNoMatch and hides nothing else.
     */
    private fun observe() {
        viewModel.categoriesList.observe( this, Observer { categories ->
            requireView().findViewById<TextView>(R.id.tvNoMatch).visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE

            requireView().findViewById<RecyclerView>(R.id.rvOther).adapter = OtherCategoriesAdapter(categories) {
                callbacks?.onOtherCategorySelected(it)
                dismiss()
            }
            requireView().findViewById<RecyclerView>(R.id.rvOther).layoutManager = LinearLayoutManager(context)


        })
    }

    private fun setControls() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            // The cancel label is shown only while the field has text, and the no-match message is
            // filled with the current query, for example "abc".
            override fun afterTextChanged(editable: Editable?) {
                editable?.let { viewModel.inputSearchQuery(it.toString())
                    requireView().findViewById<TextView>(R.id.tvCancel).visibility = if (editable.isEmpty()) View.GONE else View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvNoMatch).text = getString(R.string.label_no_matching_categories_found, editable.toString())
                }
            }
        })

        // Setting empty text fires afterTextChanged, which sends an empty query and hides this
        // cancel label.
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            requireView().findViewById<EditText>(R.id.etSearch).setText("")
            requireView().findViewById<EditText>(R.id.etSearch).clearFocus()
            hideSoftKeyboard()
        }
    }

    /**
     * Flags 0 means no special hiding conditions are requested.
     */
    private fun hideSoftKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.etSearch).windowToken, 0)
    }




}
