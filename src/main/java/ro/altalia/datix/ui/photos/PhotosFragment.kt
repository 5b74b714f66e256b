/*
 * Shows up to two photos in a list, lets the user add photos that arrive through onPhotoAvailable
 * and delete them after a confirm dialog, and saves the list through PhotosViewModel on Back or on
 * Next. onAttach must run before onViewCreated, because initView reads the listener captured
 * there. The view model is built lazily on first use with a factory that needs the context.
 * observe keeps the adapter, the take-photo button and the empty-state text in step with the view
 * model's list, and pads the list while the soft keyboard is open.
 */
package ro.altalia.datix.ui.photos

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_photos.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.contracts.PhotoContent
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.KeyboardManager
import ro.altalia.datix.tools.KeyboardStatus
import ro.altalia.datix.tools.showDialog
import ro.altalia.datix.ui.common.ViewModelFactory

class PhotosFragment : BasePhotoFragment(), OnBackPressedListener {
    private lateinit var listener: IMenuDisplayController
    private val keyboardManager by lazy { KeyboardManager(activity) }

    /**
     * Writes the in-memory list back, so edits survive leaving by Back as well as by Next.
     */
    override fun onBackPressed(): Boolean {
        viewModel.savePhotos()
        return true
    }

    private val viewModel: PhotosViewModel by lazy {
        // The factory needs a context, so the first access must happen while the fragment is
        // attached; here that first access is the call in observe during onViewCreated.
        val viewModelFactory = context?.let { ViewModelFactory(DataBase.getInstance(it), it) }
        ViewModelProviders.of(this, viewModelFactory).get(PhotosViewModel::class.java)
    }
    private val adapter: PhotoAdapter by lazy { PhotoAdapter() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_photos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setControls()
        observe()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
    }

    /**
     * Throws when the host does not implement IMenuDisplayController, so the lateinit listener is
     * set before initView reads it.
     */
    private fun initMenuDisplayListener(context: Context) {
        if (context is IMenuDisplayController)
            listener = context
        else
            throw IllegalArgumentException("$context not implement IMenuDisplayController")
    }

    private fun initView() {
        listener.displayMenuOptions(true)
        rvPhotos.layoutManager = LinearLayoutManager(context)
        rvPhotos.adapter = adapter
    }

    private fun setControls() {
        btTakePhoto.setOnClickListener {
            takePhotoWithPermissionCheck()
        }

        // Only the dialog's right button removes the photo; if the fragment has no context,
        // nothing is shown and nothing is removed.
        adapter.onDeleteItemClicked = { photo ->
            context?.let {
                val title = getString(R.string.label_delete_photo)
                val body = getString(R.string.label_reconfirm)

                it.showDialog(
                    body,
                    title,
                    getString(R.string.label_cancel),
                    getString(R.string.label_delete_photo),
                    rightButtonListener = { viewModel.removePhoto(photo) },
                    cancelable = true
                )
            }
        }
        adapter.onPhotoClicked = {
            hideSoftKeyboard()
        }

        btNext.setOnClickListener {
            findNavController().navigate(R.id.action_photosFragment_to_reviewFragment)
            // The save starts after the navigate call, so it uses whatever list the view model
            // holds at that moment.
            viewModel.savePhotos()
        }
        llContainer.setOnClickListener {
            hideSoftKeyboard()
        }
        llContainerText.setOnClickListener {
            hideSoftKeyboard()
        }
        rvPhotos.setOnClickListener {
            hideSoftKeyboard()
        }
    }

    /**
     * Hides the keyboard for whichever view in the activity currently has focus.
     */
    private fun hideSoftKeyboard() {
        (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
            val token = activity?.currentFocus?.windowToken
            hideSoftInputFromWindow(token, 0)
        }

    }

    override fun onPhotoAvailable(bitmap: Bitmap) {
        // Each new photo starts with an empty description; the view model ignores it once two
        // photos are held.
        viewModel.addPhoto(PhotoContent(bitmap, ""))
    }

    private fun observe() {
        viewModel.photos.observe(viewLifecycleOwner, Observer {
            adapter.list = it
            // At two photos the button hides, which matches the limit that addPhoto enforces.
            btTakePhoto.visibility =
                if (it.size == 2) View.GONE else View.VISIBLE
            tvMaxTwo.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        })

        keyboardManager.onKeyboardChangedStatus = { status ->
            try {
                // A null status makes !! throw, and the catch swallows that, so the padding stays
                // as it was; the catch also covers resources failing once the fragment is
                // detached.
                when (status!!) {
                    KeyboardStatus.CLOSED -> {
                        rvPhotos.setPadding(0, 0, 0, 0)
                    }
                    KeyboardStatus.OPEN -> {
                        // This converts 150 dp to pixels for the current screen, for example 300
                        // px at density 2.0, so the bottom of the list can scroll above the
                        // keyboard.
                        val padding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            150.0f, resources.displayMetrics
                        ).toInt()
                        rvPhotos.setPadding(0, 0, 0, padding)
                    }
                }
            } catch (exception: Exception) {
                //ignore it
            }
        }
    }
}
