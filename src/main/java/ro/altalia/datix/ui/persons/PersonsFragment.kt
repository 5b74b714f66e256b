/*
 * Screen where the user types a person's name, picks a type from a grid, sees the added persons in
 * a list and goes on to the categories screen. onAttach requires the host to implement both
 * listener contracts. onViewCreated then sets up the list, wires the buttons and subscribes to the
 * view model's LiveData. Adding and deleting go through the view model, and the list only changes
 * when its persons LiveData emits again.
 */
package ro.altalia.datix.ui.persons

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_persons.view.*

import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.models.database.PersonType
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.KeyboardManager
import ro.altalia.datix.tools.KeyboardStatus
import ro.altalia.datix.tools.showDialog
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.tools.hasAtLeast1AlphaNumeric
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.login.LoginFragment

class PersonsFragment : Fragment(), OnBackPressedListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_persons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setControls()
        observe()
    }

    /**
     * Created lazily the first time observe runs.
     */
    private val keyboardManager: KeyboardManager by lazy { KeyboardManager(activity) }
    /**
     * Built on first use, which needs an attached context for the factory's database and context
     * arguments.
     */
    private val viewModel: PersonsViewModel by lazy {
        val factory = context?.let { ViewModelFactory(DataBase.getInstance(it), it) }
        ViewModelProviders.of(this, factory).get(PersonsViewModel::class.java)
    }
    private val personsAdapter: PersonsListAdapter by lazy { PersonsListAdapter() }
    /**
     * Stays null until personTypes first emits, and addPerson treats null as no type chosen.
     */
    private var personsTypeAdapter: PersonsTypeAdapter? = null
    private lateinit var listener: IMenuDisplayController
    private var fragmentListener: LoginFragment.FragmentListener? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
    }

    /**
     * Throws IllegalArgumentException at attach time if the host lacks either interface. Without
     * this, the lateinit listener would fail later in initView.
     */
    private fun initMenuDisplayListener(context: Context) {
        if (context is LoginFragment.FragmentListener) {
            fragmentListener = context
        } else {
            throw IllegalArgumentException(context.toString() + " not implement LoginFragment.FragmentListener")
        }
        if (context is IMenuDisplayController) {
            listener = context
        } else {
            throw IllegalArgumentException(context.toString() + " not implement IMenuDisplayController")
        }
    }

    private fun initView() {
        listener.displayMenuOptions(true)
        requireView().findViewById<RecyclerView>(R.id.rvPersons).apply {
            adapter = personsAdapter
            layoutManager = LinearLayoutManager(context)
        }
    }

    private fun setControls() {
        personsAdapter.onDeleteItem = { person -> askForDeletePerson(person) }

        requireView().btAddAnotherPerson.setOnClickListener {
            addPerson(true)
        }

        // Next first tries to save whatever is typed, without toasts. It moves on if persons were
        // already saved or that save worked. With no saved persons and a blank name, it shows the
        // add-at-least-one toast instead.
        requireView().btNext.setOnClickListener {
            val anyPersonAdded = addPerson(false)

            if ((viewModel.persons.value?.size ?: 0) > 0 || anyPersonAdded) {
                findNavController().navigate(R.id.action_personsFragment_to_categoriesFragment)
                // Non-null here because onAttach throws unless the host implements
                // FragmentListener.
                fragmentListener!!.showBack()
            } else {
                context?.shortToast(getString(R.string.label_add_one_minimum_one_person))
            }
        }

        requireView().llContainer.setOnClickListener { hideSoftKeyboard() }

        requireView().llContainerText.setOnClickListener { hideSoftKeyboard() }
    }

    private fun hideSoftKeyboard() {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.let {
            // The token is null when no view has focus.
            val token = activity?.currentFocus?.windowToken
            imm.hideSoftInputFromWindow(token, 0)
        }
    }

    /**
     * Confirm is the left button and is the only one that deletes, by the person's id.
     */
    private fun askForDeletePerson(person: Person) {
        activity?.let {
            it.showDialog(
                message = getString(R.string.label_are_you_sure),
                title = getString(R.string.label_delete_person),
                rightButtonText = getString(R.string.label_cancel),
                leftButtonText = getString(R.string.label_confirm),
                leftButtonListener = { viewModel.deletePerson(person.id) })
        }
    }

    /**
     * Returns true only when a new person was sent to the view model. Name problems are reported
     * before a missing type, and toasts appear only when showWarnings is set.
     */
    private fun addPerson(showWarnings: Boolean): Boolean {
        val personName = requireView().etPersonName.text.toString()

        when {
            personName.isBlank() || !personName.hasAtLeast1AlphaNumeric() -> {
                if (showWarnings) {
                    context?.shortToast(getString(R.string.label_add_person_name))
                }
                return false
            }
            // Null when no adapter exists yet, nothing is selected or the selected id is null.
            personsTypeAdapter?.selectedItem?.id?.toString() == null -> {
                if (showWarnings) {
                    context?.shortToast(getString(R.string.label_add_person_type))
                }
                return false
            }
            else -> {
                viewModel.addPerson(Person(
                    personName,
                    personsTypeAdapter!!.selectedItem!!.id.toString()
                ))

                // Resets the inputs for the next entry. The new row appears once the persons
                // LiveData emits.
                personsTypeAdapter?.clearSelection()
                requireView().etPersonName.setText("")
                return true
            }
        }
    }

    private fun observe() {
        viewModel.personTypes.observe(viewLifecycleOwner) { list -> initPersonTypeAdapter(list) }
        viewModel.persons.observe(viewLifecycleOwner) { list ->
            personsAdapter.list = list
            // Hides the screen-level separator while there are no persons.
            requireView().vSeparator.visibility = if (list.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // While the keyboard is open, bottom padding lets the content scroll above it. 150dp is
        // converted to pixels with the display density, so density 3 gives 450px. Any exception is
        // ignored, such as requireView throwing once the view is gone.
        keyboardManager.onKeyboardChangedStatus = {
            try {
                when (it) {
                    KeyboardStatus.CLOSED -> {
                        requireView().nscContainer.setPadding(0, 0, 0, 0)
                    }
                    KeyboardStatus.OPEN -> {
                        // leave room below the content for the open keyboard
                        requireView().nscContainer.setPadding(0, 0, 0,
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics).toInt())
                    }
                    else -> Unit
                }
            } catch (ignore: java.lang.Exception) {
            }
        }
    }

    private fun initPersonTypeAdapter(personTypes: List<PersonType>) {
        // A new adapter is made on every emission, so any earlier type selection is dropped.
        personsTypeAdapter = PersonsTypeAdapter(personTypes)
        requireView().rvTypeOfPerson
            .apply {
                adapter = personsTypeAdapter
                // Types are laid out three per row, scrolling vertically.
                layoutManager = GridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false)
            }
    }

    override fun onResume() {
        super.onResume()
        // Back is hidden while this screen is shown, and Next shows it again before navigating
        // away.
        fragmentListener?.hideBack()
    }

    /**
     * Returns false, so this fragment never consumes the back press itself.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
