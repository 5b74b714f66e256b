/*
 * Shows a read-only summary of the current incident in a list and lets the user submit it. When
 * attached, the host context is cast to a loading listener and a menu controller, and attachment
 * fails if either cast is impossible. Once the view exists, the list, the anonymous checkbox and
 * the next button are wired up, and then the view model's data is observed. Each incident emitted
 * by the view model is flattened into review rows for the adapter. Submitting shows or hides
 * loading on the host and ends in a dialog that navigates back to the persons screen.
 */
package ro.altalia.datix.ui.review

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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_review.view.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.MediaContent
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.contracts.OnShowLoadingListener
import ro.altalia.datix.data.models.contracts.PhotoContent
import ro.altalia.datix.data.models.contracts.review.AudioReviewItem
import ro.altalia.datix.data.models.contracts.review.IReviewItem
import ro.altalia.datix.data.models.contracts.review.ImagesReviewItem
import ro.altalia.datix.data.models.contracts.review.TextReviewItem
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.decodeToBitmap
import ro.altalia.datix.tools.getDisplayedLocale
import ro.altalia.datix.tools.no_internet_error_message
import ro.altalia.datix.tools.showDialog
import ro.altalia.datix.ui.common.ViewModelFactory
import ro.altalia.datix.ui.review.adapter.ReviewAdapter

class ReviewFragment : Fragment(), OnBackPressedListener {
  /**
   * Set in onAttach, so it is ready before initView uses it; reading it earlier throws because it
   * is lateinit.
   */
  private lateinit var listener: IMenuDisplayController

  private lateinit var loadingListener: OnShowLoadingListener

  /**
   * Built on first use, when the review rows are first converted, from the date_pattern resource
   * and the default locale; the same instance is reused afterwards.
   */
  private val formatter: SimpleDateFormat by lazy {
    SimpleDateFormat(context?.resources?.getString(R.string.date_pattern), Locale.getDefault())
  }

  /**
   * The factory is built only when a context is available; the model is scoped to this fragment
   * through ViewModelProviders.of(this, ...).
   */
  private val viewModel: ReviewViewModel by lazy {
    val factory = context?.let {
      ViewModelFactory(DataBase.getInstance(it), it)
    }
    ViewModelProviders.of(this, factory).get(ReviewViewModel::class.java)
  }

  private val adapter: ReviewAdapter by lazy {
    ReviewAdapter()
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_review, container, false)
  }

  override fun onViewCreated(
      view: View,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(
        view,
        savedInstanceState)
    // initView must run first so the adapter is attached before observe fills it. setControls runs
    // before observe, so when the observer restores the checkbox and changes its state, the change
    // listener also calls saveAnonymously with that value.
    initView()
    setControls()
    observe()
  }

  /**
   * Called when a fragment is first attached to its context.
   */
  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The loading listener is checked first, so a host lacking both interfaces fails on
    // OnShowLoadingListener.
    initLoadingListener(context)
    initMenuDisplayListener(context)
  }

  /**
   * Cast context to OnShowLoadingListener
   */
  private fun initLoadingListener(context: Context) {
    // Keeps the context itself as the listener, so its methods run on the host that attached this
    // fragment.
    loadingListener = if (context is OnShowLoadingListener) {
      context
    } else {
      throw IllegalArgumentException("$context not implement OnShowLoadingListener")
    }
  }

  /**
   * Cast context to IMenuDisplayController
   */
  private fun initMenuDisplayListener(context: Context) {
    listener = if (context is IMenuDisplayController) {
      context
    } else {
      throw IllegalArgumentException("$context not implement IMenuDisplayController")
    }
  }

  private fun initView() {
    // Runs on each view creation, so the menu options are shown again whenever the view is
    // rebuilt.
    listener.displayMenuOptions(
        true)

    requireView().rvReview.adapter = adapter
    requireView().rvReview.layoutManager = LinearLayoutManager(context)

    // The divider is added only when the drawable resolves; otherwise the list has no separators.
    context?.let {
      ContextCompat.getDrawable(it, R.drawable.item_divider)?.apply {
        val dividerItemDecoration = DividerDecorator(this)
        requireView().rvReview.addItemDecoration(dividerItemDecoration)
      }
    }
  }

  /**
   * Saves the anonymous choice and submits the incident when next is tapped
   */
  private fun setControls() {
    requireView().cbAnonymously.setOnCheckedChangeListener { _, isChecked ->
      viewModel.saveAnonymously(isChecked)
    }
    requireView().btNext.setOnClickListener {
      submitCurrentIncident()
    }
  }

  private fun submitCurrentIncident() { // TODO disable next button/publish button
    // Each tap calls submitIncident again and attaches a new observer to what it returns; that
    // observer uses the fragment, not the view, as owner.
    val locale = context.getDisplayedLocale()
    viewModel.submitIncident(locale)
        .observe(this, Observer { result ->
          when (result) {
            is Resource.Loading -> loadingListener.showLoading()
            is Resource.Success -> {
              loadingListener.hideLoading()
              // The dialog is shown only while the fragment still has a context.
              context?.let {
                val message = getString(R.string.label_dialog_submit_success_content)
                // Both buttons pop back to personsFragment and keep it (inclusive is false). The
                // right "finish" button then also opens the audit log, while the left one stays on
                // the persons screen.
                val okToCreateNew: () -> Unit = {
                  findNavController().popBackStack(R.id.personsFragment, false)
                  findNavController().navigate(R.id.action_global_auditLogFragment)
                }
                val noToCreateNew: () -> Unit = {
                  findNavController().popBackStack(R.id.personsFragment, false)
                }
                val positive = getString(R.string.label_finish)
                val negative = getString(R.string.label_dialog_create_new_incident)
                it.showDialog(
                    message,
                    rightButtonText = positive,
                    leftButtonText = negative,
                    rightButtonListener = okToCreateNew,
                    leftButtonListener = noToCreateNew,
                    cancelable = false)
              }
            }
            is Resource.Error -> {
              loadingListener.hideLoading()
              // This is a substring match on the error text. A null error counts as false and goes
              // to the general error branch.
              if (result.error?.contains(no_internet_error_message) == true) { // No internet
                context?.let {
                  val message = getString(R.string.label_error_no_internet_incident_stored_in_device)
                  val title = getString(R.string.label_failed)
                  val positive = getString(R.string.label_ok)
                  val okOnPendingDisposeOfIncident: () -> Unit = {
                    findNavController().popBackStack(R.id.personsFragment, false)
                    findNavController().navigate(R.id.action_global_pendingFragment)
                  }
                  // Both error branches navigate to the pending screen; only the message differs.
                  it.showDialog(
                      message,
                      title,
                      leftButtonText = positive,
                      leftButtonListener = okOnPendingDisposeOfIncident)
                }
              } else {
                context?.let {
                  val message = getString(R.string.label_error_submitting_incident)
                  val title = getString(R.string.label_failed)
                  val positive = getString(R.string.label_ok)
                  val okOnSubmitError: () -> Unit = {
                    findNavController().popBackStack(R.id.personsFragment, false)
                    findNavController().navigate(R.id.action_global_pendingFragment)
                  }
                  it.showDialog(
                      message,
                      title,
                      leftButtonText = positive,
                      leftButtonListener = okOnSubmitError)
                }
              }
            }
          }
        })
  }

  private fun observe() {
    // Observing with viewLifecycleOwner drops these observers when the view is destroyed, so
    // requireView is not reached without a view.
    viewModel.anonymous.observe(viewLifecycleOwner, Observer { isAnonymous ->
      requireView().cbAnonymously.isChecked = isAnonymous
    })

    // Every emission rebuilds the whole row list and replaces the adapter's list.
    viewModel.incidentReviewList.observe(viewLifecycleOwner, Observer { incident ->
      adapter.list = incident.convertToReviewItemList()
    })
  }

  /**
   * Rows are added in this order: name and type for each person, then category, harm, location,
   * date, one summary row, and one row per photo. A missing date is shown as the current time. For
   * example, an incident with 2 persons, TEXT description and 3 photos gives 4 + 4 + 1 + 3 = 12
   * rows. A null category gives the string "null", because toString on a null receiver returns
   * "null".
   */
  private fun Incident.convertToReviewItemList(): ArrayList<IReviewItem<*>> {
    val incident = this
    val reviewItems = ArrayList<IReviewItem<*>>()

    // Convert persons with name & type to display
    incident.persons.forEach { person ->
      reviewItems.add(
          TextReviewItem(
              getString(R.string.label_name_of_person),
              person.personName)
      )
      reviewItems.add(
          TextReviewItem(
              getString(R.string.label_type_of_person),
              resources.getStringArray(R.array.persons)[person.personType.toInt()])
      )
    }

    // Convert category to text
    reviewItems.add(
        TextReviewItem(
            getString(R.string.label_category),
            incident.category?.text.toString())
    )

    // Convert harm score to text
    reviewItems.add(
        TextReviewItem(
            getString(R.string.label_harm_score),
            harmLevelToText(incident.harmScore))
    )

    // Convert location to the location name
    reviewItems.add(
        TextReviewItem(
            getString(R.string.label_location),
            incident.location ?: "")
    )

    // Convert date-time to local formatted date
    reviewItems.add(
        TextReviewItem(
            getString(R.string.label_date_and_time),
            formatter.format(incident.dateTime ?: Calendar.getInstance().time))
    )

    // Display audio or text
    when (incident.descriptionType) {
      // A missing recording becomes an empty byte array, so an audio row is still added.
      Incident.DescriptionType.AUDIO -> {
        reviewItems.add(
            AudioReviewItem(
                getString(R.string.label_incident_summary),
                MediaContent(incident.audio ?: ByteArray(0), incident.timeRecorded)
            )
        )
      }
      // A missing text becomes an empty string. Any other description type adds no summary row.
      Incident.DescriptionType.TEXT -> {
        reviewItems.add(
            TextReviewItem(
                getString(R.string.label_incident_summary),
                incident.text ?: ""))
      }
      else -> Unit
    }

    // Convert images to bitmaps
    incident.photos.forEach { photo ->
      reviewItems.add(
          ImagesReviewItem(
              getString(R.string.label_attached_images),
              PhotoContent(photo.body.decodeToBitmap(), photo.description))
      )
    }
    return reviewItems
  }

  /**
   * Scores 1 to 5 map to the named severity labels and 6 to 14 map to the lettered labels A to I;
   * for example, 7 gives label_harm_level_B. A null score, or any other value, gives
   * label_harm_level_none.
   */
  private fun harmLevelToText(harmScore: Int?) = when (harmScore) {
    1 -> getString(R.string.label_harm_level_near_miss)
    2 -> getString(R.string.label_harm_level_minor)
    3 -> getString(R.string.label_harm_level_moderate)
    4 -> getString(R.string.label_harm_level_major)
    5 -> getString(R.string.label_harm_level_catastrophic)
    6 -> getString(R.string.label_harm_level_A)
    7 -> getString(R.string.label_harm_level_B)
    8 -> getString(R.string.label_harm_level_C)
    9 -> getString(R.string.label_harm_level_D)
    10 -> getString(R.string.label_harm_level_E)
    11 -> getString(R.string.label_harm_level_F)
    12 -> getString(R.string.label_harm_level_G)
    13 -> getString(R.string.label_harm_level_H)
    14 -> getString(R.string.label_harm_level_I)
    else -> getString(R.string.label_harm_level_none)
  }

  /**
   * Returns true for every back press, and this fragment does no navigation here.
   */
  override fun onBackPressed() = true

}
