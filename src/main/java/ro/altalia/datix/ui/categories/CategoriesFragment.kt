/*
 * Screen for choosing a category from a grid or from OtherCategorySelectDialogFragment. Both paths
 * report the choice to viewModel.updateState. Each state emission rebuilds the grid adapter from
 * the state's categories and shows an "other" choice in tvOther. The Next button saves the
 * selected category and navigates to details with a medical flag. The host must implement
 * IMenuDisplayController, which is checked in onAttach before the view exists.
 */
package ro.altalia.datix.ui.categories

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.android.synthetic.main.fragment_categories.view.*

import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.BUNDLE_IS_MEDICAL_KEY
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.ui.common.ViewModelFactory

class CategoriesFragment : Fragment(), OnBackPressedListener,
    OtherCategorySelectDialogFragmentCallBack {

    private lateinit var listener: IMenuDisplayController
    /**
     * Created on first access, which is observe() inside onViewCreated, once a context is
     * attached.
     */
    private val viewModel: CategoriesViewModel by lazy {
        ViewModelProviders.of(
            this, context?.let {
                val dataBase = DataBase.getInstance(it)
                ViewModelFactory(dataBase, it)
            }
        ).get(CategoriesViewModel::class.java)
    }
    private var categoryAdapter: CategoriesAdapter? = null

    /**
     * Clears the grid highlight so only the dialog's choice counts as selected.
     */
    override fun onOtherCategorySelected(category: Category) {
        categoryAdapter?.clearSelection()
        viewModel.updateState(category)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_categories, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setControls()
        observe()
        // Puts the placeholder label back. A later state whose selection is an "other" category
        // replaces it with that category's text.
        this.view!!.tvOther.text = resources.getStringArray(R.array.categories)[0]
        listener.displayMenuOptions(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
    }

    override fun onBackPressed(): Boolean {
        // Clears the saved selection before reporting true to the caller.
        viewModel.saveState(null)
        return true
    }


    private fun initMenuDisplayListener(context: Context?) {
        // A host without the interface makes attaching fail at once, so listener is set before
        // onViewCreated uses it.
        listener = when (context) {
            is IMenuDisplayController -> {
                context
            }
            else -> throw IllegalArgumentException("$context not implement IMenuDisplayController")
        }
    }

    fun setControls() {
        // If there is no state or no selection yet, a toast asks for a category instead.
        view!!.btNext.setOnClickListener {
            viewModel.state.value?.selected?.let {
                sendCategoryAndNavigate(it)
            }
                ?: context?.shortToast(getString(R.string.label_select_category))
        }
        view!!.tvOther.setOnClickListener {
            OtherCategorySelectDialogFragment.newInstance()
                .show(childFragmentManager, "")
        }
    }

    private fun sendCategoryAndNavigate(category: Category) {
        viewModel.saveState(category)
        // The flag is true only for the category with id 0.
        val bundle = Bundle().apply { putBoolean(BUNDLE_IS_MEDICAL_KEY, isMedicationCategory(category)) }
        findNavController().navigate(R.id.action_categoriesFragment_to_detailsFragment, bundle)
    }

    private fun isMedicationCategory(category: Category) = category.id == 0

    private fun observe() {
        viewModel.state.observe(viewLifecycleOwner) { state ->
            initCategoryAdapter(state.categories)
            state.selected?.let {
                if (it.isOther)
                    view!!.tvOther.text = it.text
            }
        }
    }

    private fun initCategoryAdapter(categories: List<Category>) {
        categoryAdapter = CategoriesAdapter(categories)
        view!!.rvCategories.apply {
            adapter = categoryAdapter
            layoutManager = GridLayoutManager(context, 2)
        }
        // A grid click resets tvOther to the placeholder, so an earlier "other" choice no longer
        // shows.
        categoryAdapter?.onSelectedItem = {
            viewModel.updateState(it)
            view!!.tvOther.text = resources.getStringArray(R.array.categories)[0]
        }
    }
}
