/*
 * Lets the user choose between describing an incident by typed text or by recorded voice, stores
 * that choice in the view model and navigates to the matching screen. Tapping an option saves its
 * type, outlines it and navigates; the voice path first passes a runtime check for microphone and
 * storage permissions. The Next button navigates again for whichever type is stored, and the
 * observer clears both outlines when the stored type is neither text nor audio. The host must
 * implement IMenuDisplayController, which is captured in onAttach and used in onViewCreated.
 */
package ro.altalia.datix.ui.describe

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.forceAlignWithLayoutDirection
import ro.altalia.datix.ui.common.ViewModelFactory

/**
 * The permissions library generates navigateToAudioRecorderWithPermissionCheck and the
 * two-argument onRequestPermissionsResult from the annotated methods below.
 */
@RuntimePermissions
class DescribeFragment : Fragment(), OnBackPressedListener {

    /**
     * Set in onAttach before any view callback runs; because it is lateinit, reading it earlier
     * throws.
     */
    private lateinit var listener: IMenuDisplayController

    /**
     * Created on first access, which is the observe call in onViewCreated. The factory is only
     * built while the fragment has a context, and it gets the database through
     * DataBase.getInstance.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(
                this,
                context?.let {
                    ViewModelFactory(DataBase.getInstance(it), it)
                }
        )[DescribeViewModel::class.java]
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_describe, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listener.displayMenuOptions(true)
        requireView().findViewById<ImageView>(R.id.ivDescIcon).forceAlignWithLayoutDirection()
        setControls()
        observe()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
    }

    private fun initMenuDisplayListener(context: Context) {
        // Attaching to a host that lacks the interface throws at once, rather than failing later
        // when the menu is shown.
        if (context !is IMenuDisplayController) {
            throw IllegalArgumentException("$context not implement IMenuDisplayController")
        } else {
            listener = context
        }
    }

    private fun observe() {

        // TEXT and AUDIO leave the current outlines alone. Any other value, including null,
        // removes both option backgrounds so that no choice looks selected.
        viewModel.type.observe(viewLifecycleOwner, Observer {
            when (it) {
                Incident.DescriptionType.TEXT, Incident.DescriptionType.AUDIO -> {
                    // do nothing
                }

                else -> {
                    requireView().findViewById<LinearLayout>(R.id.llEnterText).background = null
                    requireView().findViewById<LinearLayout>(R.id.llRecordVoice).background = null
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // The generated handler then calls navigateToAudioRecorder, onPermissionsDenied or
        // onNeverAskAgain, depending on the grant results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(
                requestCode,
                grantResults
        )
    }

    private fun setControls() {

        // Saves the type, outlines this option, then goes straight to the text screen with no
        // permission step.
        requireView().findViewById<LinearLayout>(R.id.llEnterText).setOnClickListener {
            viewModel.saveType(Incident.DescriptionType.TEXT)
            select(it)
            findNavController().navigate(R.id.action_describeFragment_to_describeTextFragment)
        }

        requireView().findViewById<LinearLayout>(R.id.llRecordVoice).setOnClickListener {
            viewModel.saveType(Incident.DescriptionType.AUDIO)
            select(it)
            // Navigation happens only once both permissions are granted; otherwise the generated
            // code asks for them or routes to the denial handlers.
            navigateToAudioRecorderWithPermissionCheck()
        }

        requireView().findViewById<Button>(R.id.btNext).setOnClickListener {
            // Repeats the last stored choice. With none stored, a long toast asks the
            // user to pick one.
            when (viewModel.type.value) {
                Incident.DescriptionType.TEXT -> {
                    findNavController().navigate(R.id.action_describeFragment_to_describeTextFragment)
                }
                Incident.DescriptionType.AUDIO -> {
                    navigateToAudioRecorderWithPermissionCheck()
                }
                else -> {
                    Toast.makeText(context, getString(R.string.label_select_a_way_to_describe), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Compares the tapped view with the two option layouts by equality, outlines the match, clears
     * the other and stores the matching type. Any other view, or a call while the fragment has no
     * context, changes nothing.
     */
    private fun select(view: View) {
        context?.let {
            when (view) {
                requireView().findViewById<LinearLayout>(R.id.llEnterText) -> {
                    requireView().findViewById<LinearLayout>(R.id.llEnterText).background =
                            ContextCompat.getDrawable(
                                    it,
                                    R.drawable.background_transparent_stroke_sky_blue_rounded
                            )
                    requireView().findViewById<LinearLayout>(R.id.llRecordVoice).background =
                            null
                    viewModel.saveType(Incident.DescriptionType.TEXT)
                }
                requireView().findViewById<LinearLayout>(R.id.llRecordVoice) -> {
                    requireView().findViewById<LinearLayout>(R.id.llEnterText).background = null
                    requireView().findViewById<LinearLayout>(R.id.llRecordVoice).background =
                            ContextCompat.getDrawable(
                                    it,
                                    R.drawable.background_transparent_stroke_sky_blue_rounded
                            )
                    viewModel.saveType(Incident.DescriptionType.AUDIO)
                }
            }
        }
    }

    /**
     * Runs only when both the microphone and storage permissions are held, and is reached through
     * the generated check.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun navigateToAudioRecorder() {
        findNavController().navigate(R.id.action_describeFragment_to_describeVoiceFragment)
    }

    @OnPermissionDenied(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Both denial paths show the same short toast and keep the user on this screen.
     */
    fun onPermissionsDenied() {
        Toast.makeText(context,
                R.string.label_provide_voice_and_storage_permissions, Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun onNeverAskAgain() {
        Toast.makeText(context,
                R.string.label_provide_voice_and_storage_permissions, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns true for every back press, whatever the stored type or view state.
     */
    override fun onBackPressed() = true
}
