/*
 * Shows a time picker in a dialog, starting from a time in milliseconds held in the fragment
 * arguments. When OK is pressed, the picked hour and minute replace those of the starting
 * calendar, and its date is kept. If the result is later than the current moment, a toast is shown
 * and the dialog stays open. Otherwise the calendar goes to the onTimeSelected listener and the
 * dialog closes.
 */
package ro.altalia.datix.ui.details.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TimePicker
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import ro.altalia.datix.R
import ro.altalia.datix.tools.argTime

class TimeDialogFragment: DialogFragment() {

    //#region Companion
    companion object {
        fun newInstance(milliSeconds: Long = Calendar.getInstance().timeInMillis): TimeDialogFragment {
            val newFragment = TimeDialogFragment()

            val args = Bundle()
            args.putLong(argTime, milliSeconds)
            newFragment.arguments = args

            return newFragment
        }
    }
    //#endregion

    //#region Nested
    interface OnTimeSelected {
        fun onTimeSelected(cal: Calendar)
    }
    //#endregion

    //#region Properties
    var onTimeSelected: OnTimeSelected? = null

    /**
     * Created lazily from the argTime argument. It falls back to the current time when there are
     * no arguments, and to the epoch when the key is absent.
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
        return inflater.inflate(R.layout.dialog_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setControls()
    }
    //#endregion

    //#region Methods
    private fun setControls() {
        val btOk = requireView().findViewById<Button>(R.id.btOk)
        btOk.setOnClickListener {
            val hour = requireView().findViewById<TimePicker>(R.id.timePicker).currentHour
            val minute = requireView().findViewById<TimePicker>(R.id.timePicker).currentMinute

            // The picker reports the hour on a 0–23 scale, matching HOUR_OF_DAY, so 15 means 3 PM
            // whether the picker shows 12-hour or 24-hour time.
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)

            val selectedTimeInMillis = calendar.timeInMillis

            val currentDate = Calendar.getInstance()

            // For a starting value of today with the current time at 14:30, picking 15:00 gives a
            // later instant and shows the toast, while 09:00 is accepted. With a past starting
            // date, any hour passes.
            if (selectedTimeInMillis > currentDate.timeInMillis) {
                Toast.makeText(activity, R.string.label_no_future_hours, Toast.LENGTH_SHORT).show()
            } else {
                onTimeSelected?.onTimeSelected(calendar)
                dismiss()
            }
        }
    }

    //#endregion
}
