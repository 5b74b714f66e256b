/*
 * Walks the report screens in order (persons, categories, details) with a logged-in account set up
 * before each test. Helpers add a person by name and type index, move from persons to the
 * eight-tile category grid, and pick a category to reach details, so each test starts where its
 * screen needs input. Tests check the toast or dialog each missing input gives, what the current
 * incident stores, and that details come back unchanged after back navigation.
 */
package ro.altalia.datix

import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.categories.CategoriesFragment
import ro.altalia.datix.ui.categories.OtherCategorySelectDialogFragment
import ro.altalia.datix.ui.describe.DescribeFragment
import ro.altalia.datix.ui.details.DetailsFragment
import ro.altalia.datix.ui.persons.PersonsFragment

@RunWith(RobolectricTestRunner::class)
class ReportStepsTest : AppTest() {

    @Before
    fun fresh() {
        loggedIn()
    }

    /**
     * type is the row index in the person-type list; button defaults to adding another person,
     * while passing Next moves on once the person is taken.
     */
    private fun MainActivity.addPerson(name: String, type: Int, button: Int = R.id.btAddAnotherPerson) {
        findViewById<EditText>(R.id.etPersonName).setText(name)
        findViewById<RecyclerView>(R.id.rvTypeOfPerson).tap(type)
        click(button)
    }

    private fun MainActivity.persons() = findViewById<RecyclerView>(R.id.rvPersons)

    /** Persons screen with one patient, then Next to categories. */
    private fun toCategories(): MainActivity = startMain<PersonsFragment>().apply {
        addPerson("Ana", 0, R.id.btNext)
        // Waits for both the categories screen and all eight main categories, so later taps by
        // index hit real rows.
        idleUntil { screen() is CategoriesFragment && findViewById<RecyclerView>(R.id.rvCategories)?.adapter?.itemCount == 8 }
    }

    private fun MainActivity.toDetails(category: Int): MainActivity = apply {
        findViewById<RecyclerView>(R.id.rvCategories).tap(category)
        click(R.id.btNext)
        idleUntil { screen() is DetailsFragment }
    }

    @Test
    fun personsAreAddedListedDeletedAndNeededForNext() {
        val main = startMain<PersonsFragment>()
        main.click(R.id.btNext)
        assertEquals(main.getString(R.string.label_add_one_minimum_one_person), ShadowToast.getTextOfLatestToast())

        // A name of only punctuation and underscores has no letter or digit, so it is refused with
        // the name toast.
        main.addPerson("!! __", 0)
        assertEquals(main.getString(R.string.label_add_person_name), ShadowToast.getTextOfLatestToast())

        main.addPerson("Ana", 0)
        main.addPerson("أحمد", 1)
        idleUntil { main.persons().adapter?.itemCount == 2 }
        // Person types are stored as the type index in string form, and the Arabic name is kept as
        // typed.
        assertEquals(listOf("Ana" to "0", "أحمد" to "1"), main.current().persons.map { it.personName to it.personType })
        main.persons().tap(1)
        val row = main.persons().findViewHolderForAdapterPosition(1)!!.itemView
        // Type index 1 is expected to show as Staff in the row subtitle.
        assertEquals("Staff", row.findViewById<TextView>(R.id.tvSubtitle).text)

        main.persons().tap(0, R.id.ivDelete)
        assertEquals(main.getString(R.string.label_are_you_sure), latestDialogText())
        // In this delete confirmation the left button is the one that confirms; after it one
        // person remains.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btLeft).performClick()
        idleUntil { main.persons().adapter?.itemCount == 1 }
        assertEquals(listOf("أحمد"), main.current().persons.map { it.personName })

        main.click(R.id.btNext)
        idleUntil { main.screen() is CategoriesFragment }
    }

    @Test
    fun categoriesSelectOneMainOrOtherAndChooseTheDetailsScale() {
        val main = toCategories()
        main.click(R.id.btNext)
        assertEquals(main.getString(R.string.label_select_category), ShadowToast.getTextOfLatestToast())

        val grid = main.findViewById<RecyclerView>(R.id.rvCategories)
        // Indices 0 to 7 whose container has a background, that is, the highlighted tiles; after
        // each tap exactly one is expected.
        fun highlighted() = (0 until 8).filter { grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.llContainer).background != null }
        assertEquals(main.resources.getStringArray(R.array.main_categories).toList(),
            (0 until 8).map { grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvTitle).text.toString() })
        grid.tap(3)
        assertEquals(listOf(3), highlighted())
        grid.tap(4)
        // Tapping another tile moves the highlight, so only one main category is selected at a
        // time.
        assertEquals(listOf(4), highlighted())

        main.click(R.id.tvOther)
        val dialog = main.screen().childFragmentManager.fragments.filterIsInstance<OtherCategorySelectDialogFragment>().single()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.rvOther)
        // The other-category dialog starts with 28 entries; the search text filters them, and an
        // empty result shows the no-match label.
        idleUntil { list.adapter?.itemCount == 28 }
        dialog.requireView().findViewById<EditText>(R.id.etSearch).setText("laund")
        idleUntil { list.adapter?.itemCount == 1 }
        dialog.requireView().findViewById<EditText>(R.id.etSearch).setText("zzz")
        idleUntil { list.adapter?.itemCount == 0 }
        assertTrue(dialog.requireView().findViewById<TextView>(R.id.tvNoMatch).isShown)
        dialog.requireView().findViewById<EditText>(R.id.etSearch).setText("laund")
        idleUntil { list.adapter?.itemCount == 1 }
        list.tap(0)
        // Picking the entry closes the dialog, puts its name on the other field and clears any
        // main highlight, so a main and an other choice exclude each other.
        idleUntil { dialog.dialog == null || !dialog.dialog!!.isShowing }
        assertEquals("Laundry", main.findViewById<TextView>(R.id.tvOther).text)
        assertEquals(emptyList<Int>(), highlighted())

        main.click(R.id.btNext)
        idleUntil { main.screen() is DetailsFragment }
        idleUntil { main.current().category?.category == "CAT016" }
        // Category CAT016 uses the seek bar score, with the lettered spinner hidden.
        assertTrue(main.findViewById<SeekBar>(R.id.sbScore).isShown)
        assertTrue(!main.findViewById<Spinner>(R.id.spHarmScore).isShown)
    }

    @Test
    fun medicationErrorDetailsUseTheLetteredLevels() {
        val main = toCategories().toDetails(0)
        idleUntil { main.findViewById<Spinner>(R.id.spHarmScore).isShown }
        assertTrue(!main.findViewById<SeekBar>(R.id.sbScore).isShown)
        // Spinner position 3 is stored as harm score 9, which getHarmScoreAsString turns into
        // LOH004.
        main.findViewById<Spinner>(R.id.spHarmScore).setSelection(3)
        main.findViewById<EditText>(R.id.etLocation).setText("Ward 3")
        main.findViewById<TextView>(R.id.tvDate).text = "01/02/2024 10:30"
        main.click(R.id.btNext)
        idleUntil { main.current().harmScore == 9 }
        assertEquals("LOH004", main.current().getHarmScoreAsString())
    }

    @Test
    fun detailsTakeDateTimeLocationAndScoreAndKeepThem() {
        val main = toCategories().toDetails(2)
        // Clearing the date text makes Next refuse with the date toast even though a location is
        // set.
        main.findViewById<TextView>(R.id.tvDate).text = ""
        main.findViewById<EditText>(R.id.etLocation).setText("Ward 3")
        main.click(R.id.btNext)
        assertEquals("Please add date and time.", ShadowToast.getTextOfLatestToast())

        main.click(R.id.tvDate)
        val details = main.screen()
        // Looks up the latest dialog fragment on each call, since the date step and then the time
        // step are reached through the same lookup.
        fun dialog() = details.childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()
        // The month argument is zero-based, so 1 is the second month, matching the second field of
        // the expected text.
        dialog().findViewById<DatePicker>(R.id.datePicker).updateDate(2024, 1, 1)
        dialog().findViewById<Button>(R.id.btOk).performClick()
        idleUntil { dialog().findViewById<TimePicker>(R.id.timePicker) != null }
        val time = dialog().findViewById<TimePicker>(R.id.timePicker)
        time.hour = 10
        time.minute = 30
        dialog().findViewById<Button>(R.id.btOk).performClick()
        idleUntil { main.findViewById<TextView>(R.id.tvDate).text == "01/02/2024 10:30" }

        main.findViewById<EditText>(R.id.etLocation).setText("")
        main.click(R.id.btNext)
        assertEquals(main.getString(R.string.label_add_location), ShadowToast.getTextOfLatestToast())

        main.findViewById<EditText>(R.id.etLocation).setText("Ward 3")
        // Progress 3 is shown as the moderate harm label and saved as harm score 3.
        main.findViewById<SeekBar>(R.id.sbScore).progress = 3
        assertEquals(main.getString(R.string.label_harm_level_moderate), main.findViewById<TextView>(R.id.tvHarmScore).text)
        main.click(R.id.btNext)
        idleUntil { main.screen() is DescribeFragment }
        idleUntil { main.current().location == "Ward 3" }
        val saved = main.current()
        assertEquals(3, saved.harmScore)
        // The stored time has seconds and milliseconds at zero, matching a Calendar set to the
        // picked day, hour and minute.
        assertEquals(Calendar.getInstance().apply { set(2024, 1, 1, 10, 30, 0); set(Calendar.MILLISECOND, 0) }.time, saved.dateTime)

        main.onBackPressed()
        // Back from describe refills details with the saved location, score and date text.
        idleUntil { main.screen() is DetailsFragment && main.findViewById<EditText>(R.id.etLocation).text.toString() == "Ward 3" }
        assertEquals(3, main.findViewById<SeekBar>(R.id.sbScore).progress)
        assertEquals("01/02/2024 10:30", main.findViewById<TextView>(R.id.tvDate).text)
    }

    @Test
    fun aFutureTimeIsRefused() {
        val main = toCategories().toDetails(2)
        main.click(R.id.tvDate)
        val details = main.screen()
        fun dialog() = details.childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()
        val today = Calendar.getInstance()
        dialog().findViewById<DatePicker>(R.id.datePicker).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        dialog().findViewById<Button>(R.id.btOk).performClick()
        idleUntil { dialog().findViewById<TimePicker>(R.id.timePicker) != null }
        // Today at 23:59 is expected to be in the future; OK is refused with a toast and the time
        // picker stays open.
        dialog().findViewById<TimePicker>(R.id.timePicker).apply { hour = 23; minute = 59 }
        dialog().findViewById<Button>(R.id.btOk).performClick()
        assertEquals(main.getString(R.string.label_no_future_hours), ShadowToast.getTextOfLatestToast())
        assertNotNull(dialog().findViewById<TimePicker>(R.id.timePicker))
    }
}
