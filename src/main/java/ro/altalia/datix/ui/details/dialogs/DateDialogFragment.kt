/*
 * Shows a date picker in a dialog, starting from a time in milliseconds passed through the
 * fragment arguments. The layout is inflated in onCreateView and wired up in onViewCreated. When
 * OK is pressed, the picked year, month and day are written into that starting calendar, which
 * keeps its original time of day. The calendar then goes to the onDateSelected listener, and the
 * dialog closes.
 */
package ro.altalia.datix.ui.details.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import ro.altalia.datix.R
import ro.altalia.datix.tools.argTime

class DateDialogFragment: DialogFragment() {

    //#region Companion
    companion object {
        /**
         * The default is taken when newInstance is called. The value is stored under argTime and
         * read back by calendar.
         */
        fun newInstance(milliSeconds: Long = Calendar.getInstance().timeInMillis): DateDialogFragment {
            val newFragment = DateDialogFragment()

            val args = Bundle()
            args.putLong(argTime, milliSeconds)
            newFragment.arguments = args

            return newFragment
        }
    }
    //#endregion

    //#region Nested
    interface OnDateSelected{
        /**
         * Receives the dialog's own calendar instance, holding the picked date and the time of day
         * from the starting value.
         */
        fun onDateSelected(cal: Calendar)
    }
    //#endregion

    //#region Properties
    var onDateSelected: OnDateSelected? = null

    /**
     * Built on first access, which happens after the arguments are set. With no arguments the
     * calendar keeps the current time, and a bundle without argTime gives 0, the epoch.
     */
    private val calendar : Calendar by lazy {
        val cal = Calendar.getInstance()

        arguments?.let {
            val milliSeconds = it.getLong(argTime, 0)
            cal.timeInMillis = milliSeconds
        }

        cal
    }
    //#endregion

    //#region Overrides
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setControls()
    }
    //#endregion

    //#region Methods
    private fun setControls() {
        val datePicker = requireView().findViewById<DatePicker>(R.id.datePicker)

        //Set max date for selection
        datePicker.maxDate = Calendar.getInstance().timeInMillis

        val btOk = requireView().findViewById<Button>(R.id.btOk)
        btOk.setOnClickListener {
            // DatePicker months are zero-based like Calendar.MONTH, so a picked March arrives as 2
            // and is copied across unchanged.
            val month = requireView().findViewById<DatePicker>(R.id.datePicker).month
            val day = requireView().findViewById<DatePicker>(R.id.datePicker).dayOfMonth
            val year = requireView().findViewById<DatePicker>(R.id.datePicker).year

            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            calendar.set(Calendar.YEAR, year)

            // When no listener is set, the date is simply dropped and the dialog still dismisses.
            onDateSelected?.onDateSelected(calendar)
            dismiss()
        }
    }
    //#endregion
}
