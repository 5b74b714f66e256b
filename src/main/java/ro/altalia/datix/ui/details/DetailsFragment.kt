/*
 * Collects an incident's location, date-time and harm score, passes them to DetailsViewModel, and
 * refills the views from its LiveData. The date is picked in two steps: a date dialog, then a time
 * dialog, and the result is written to tvDate as formatted text. The host activity must implement
 * IMenuDisplayController, which onAttach checks. Details are saved from two places: Next, which
 * shows a toast on blank input and then navigates, and back press, which skips the save without
 * notice. The harm score comes from the seek bar, or from the spinner when the medication-error
 * flag is set.
 */
package ro.altalia.datix.ui.details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_details.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.contracts.OnSeekBarChangeListener
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.BUNDLE_IS_MEDICAL_KEY
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.tools.tagDateDialog
import ro.altalia.datix.tools.tagTimeDialog
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.details.dialogs.DateDialogFragment
import ro.altalia.datix.ui.details.dialogs.TimeDialogFragment

class DetailsFragment : Fragment(), DateDialogFragment.OnDateSelected, TimeDialogFragment.OnTimeSelected, OnBackPressedListener {
    /**
     * The pattern comes from a string resource, and the lazy lookup means context is read only on
     * first use. tvDate is both formatted and parsed with this one formatter, so the stored text
     * can be parsed back.
     */
    private val formatter by lazy {
        SimpleDateFormat(context?.resources?.getString(R.string.date_pattern), Locale.getDefault())
    }

    /**
     * First used in onViewCreated, after onAttach, so context is normally non-null when the
     * factory is built.
     */
    private val viewModel by lazy {
        val factory = context?.let {
            ViewModelFactory(DataBase.getInstance(it), it)
        }
        ViewModelProviders.of(this, factory).get(DetailsViewModel::class.java)
    }

    /**
     * Assigned in onAttach; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: IMenuDisplayController

    /**
     * Dialogs that the child fragment manager recreates, for example after rotation, get their
     * callback set again here.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        when (childFragment) {
            is DateDialogFragment -> childFragment.onDateSelected = this
            is TimeDialogFragment -> childFragment.onTimeSelected = this
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or key gives false, which selects seek-bar scoring.
        viewModel.setMedicationError(arguments?.getBoolean(BUNDLE_IS_MEDICAL_KEY) ?: false)
        listener.displayMenuOptions(true)
        setControls()
        observe()
    }

    /**
     * Passing the chosen day's millis lets the time dialog start from the picked date.
     */
    override fun onDateSelected(cal: Calendar) {
        TimeDialogFragment.newInstance(cal.timeInMillis).show(childFragmentManager, tagTimeDialog)
    }

    /**
     * tvDate's text is the only record of the picked moment until one of the save paths parses it
     * back.
     */
    override fun onTimeSelected(cal: Calendar) {
        val dateTime = formatter.format(cal.time)
        tvDate.text = dateTime
    }

    /**
     * Returns true on every path; a blank location or date skips the save silently.
     */
    override fun onBackPressed(): Boolean {
        val location = etLocation.text.toString()
        if (location.isBlank()) {
            return true
        }
        if (tvDate.text.toString().isBlank()) {
            return true
        }
        val date = formatter.parse(tvDate.text.toString())

        viewModel.saveDetails(date, { isMedicalError -> getHarmScoreLevel(isMedicalError) }, location)
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
    }

    /**
     * Fails at attach time, instead of at the first listener call, when the host lacks the
     * interface.
     */
    private fun initMenuDisplayListener(context: Context) {
        if (context !is IMenuDisplayController) {
            throw IllegalArgumentException("$context not implement IMenuDisplayController")
        }
        listener = context
    }

    private fun setControls() {
        tvDate.setOnClickListener {
            DateDialogFragment.newInstance().show(childFragmentManager, tagDateDialog)
        }

        // fromUser is ignored, so programmatic progress changes from observe() also refresh the
        // label.
        sbScore.setOnSeekBarChangeListener(object :
                OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvHarmScore.text = harmLevelToText(progress)
            }
        })

        // Location is checked before the date, and only the first failing field gets a toast.
        btNext.setOnClickListener {
            val location = etLocation.text.toString()
            if (location.isBlank()) {
                context?.shortToast(getString(R.string.label_add_location))
                return@setOnClickListener
            }
            if (tvDate.text.toString().isBlank()) {
                context?.shortToast("Please add date and time.")
                return@setOnClickListener
            }

            val date = formatter.parse(tvDate.text.toString())
            // The view model decides the medical flag, and the lambda turns it into a level read
            // from the current widgets.
            viewModel.saveDetails(date, { getHarmScoreLevel(it) }, location)

            findNavController().navigate(R.id.action_detailsFragment_to_describeFragment)
        }
        llContainer.setOnClickListener {
            hideSoftKeyboard()
        }

        llContainerText.setOnClickListener {
            hideSoftKeyboard()
        }
    }

    private fun hideSoftKeyboard() {
        // With no activity, or a service of another type, imm is null and nothing happens.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
    }

    private fun observe() {
        // Setting progress fires onProgressChanged, which writes the same label again.
        viewModel.harmScore.observe(viewLifecycleOwner, Observer {
            tvHarmScore.text = harmLevelToText(it)
            sbScore.progress = it
        })
        viewModel.location.observe(viewLifecycleOwner, Observer {
            etLocation.setText(it)
        })
        viewModel.dateTime.observe(viewLifecycleOwner, Observer {
            tvDate.text = formatter.format(it)
        })
        // Null counts as false, so the seek bar shows until the flag is known.
        viewModel.medicationErrorSelected.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                spHarmScore.visibility = View.VISIBLE
                tvHarmScore.visibility = View.GONE
                sbScore.visibility = View.GONE
            } else {
                spHarmScore.visibility = View.GONE
                tvHarmScore.visibility = View.VISIBLE
                sbScore.visibility = View.VISIBLE
            }
        })
    }

    // Medication error levels are numbered after the seek bar's range
    private fun getHarmScoreLevel(isMedicalError: Boolean): Int {
        return if (isMedicalError) {
            // For example, with sbScore.max of 5, spinner position 2 gives 2 + 5 + 1 = 8, so no
            // level overlaps the seek-bar range.
            spHarmScore.selectedItemPosition + sbScore.max + 1
        } else {
            sbScore.progress
        }
    }

    /**
     * Any level outside 0 to 5, including the spinner-based medication levels, shows the "none"
     * label.
     */
    private fun harmLevelToText(level: Int): String {
        return when (level) {
            0 -> getString(R.string.label_harm_level_none)
            1 -> getString(R.string.label_harm_level_near_miss)
            2 -> getString(R.string.label_harm_level_minor)
            3 -> getString(R.string.label_harm_level_moderate)
            4 -> getString(R.string.label_harm_level_major)
            5 -> getString(R.string.label_harm_level_catastrophic)
            else -> getString(R.string.label_harm_level_none)
        }
    }
}
