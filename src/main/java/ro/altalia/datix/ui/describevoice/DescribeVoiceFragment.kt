/*
 * Runs the voice-description screen. The host activity must implement IMenuDisplayController: this
 * is checked in onAttach and used once the view exists. The view model, built lazily with a
 * database-backed factory, pushes any stored recording into the vRecorder widget. The fragment
 * sends the recorder's content back for saving on Next and on back press. Next moves on to the
 * photos screen only when something was recorded; otherwise it shows a toast asking for a summary.
 */
package ro.altalia.datix.ui.describevoice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import kotlinx.android.synthetic.main.fragment_describe_voice.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IMenuDisplayController
import ro.altalia.datix.data.models.contracts.MediaContent
import ro.altalia.datix.data.models.contracts.OnBackPressedListener
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.tools.shortToast
import ro.altalia.datix.ui.common.ViewModelFactory

class DescribeVoiceFragment : Fragment(), OnBackPressedListener {
    private lateinit var listener: IMenuDisplayController
    /**
     * Built lazily so that context is read only on first use. The factory is null if the fragment
     * has no context at that moment.
     */
    private val viewModel by lazy {
        val factory = context?.let { context ->
            val dataSource = DataBase.getInstance(context)
            ViewModelFactory(dataSource, context)
        }
        ViewModelProviders
            .of(this, factory)
            .get(DescribeVoiceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_describe_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setControls()
        observe()
    }

    /**
     * Saves whatever the recorder currently holds on every back press without stopping it, then
     * reports true.
     */
    override fun onBackPressed(): Boolean {
        saveAudio(vRecorder.mediaContent)
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initMenuDisplayListener(context)
    }

    /**
     * Called from onAttach, so the listener is set before initView reads it in onViewCreated. A
     * host without the interface throws here.
     */
    private fun initMenuDisplayListener(context: Context) {
        if (context is IMenuDisplayController) {
            listener = context
        } else {
            throw IllegalArgumentException("$context not implement IMenuDisplayController")
        }
    }

    private fun initView() {
        listener.displayMenuOptions(true)
    }

    private fun setControls() {
        btNext.setOnClickListener {
            // The content is taken before stop(), and that same object is both saved and checked
            // for isRecorded below.
            val mediaContent = vRecorder.mediaContent
            vRecorder.stop()
            saveAudio(mediaContent)
            // Content is saved even when nothing was recorded. Only navigation depends on
            // isRecorded.
            if (mediaContent.isRecorded) {
                findNavController().navigate(R.id.action_describeVoiceFragment_to_photosFragment)
            } else context?.let { context ->
                context.shortToast(getString(R.string.label_add_summary))
            }
        }
    }

    private fun saveAudio(mediaContent: MediaContent) {
        viewModel.saveAudio(mediaContent)
    }

    private fun observe() {
        with(viewModel) {
            // Bound to the view lifecycle, so updates stop once the view is destroyed. Each
            // emission replaces the recorder's content.
            mediaContent.observe(viewLifecycleOwner) {
                vRecorder.mediaContent = it
            }
        }
    }
}
