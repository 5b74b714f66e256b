/*
 * Shows the about screen and makes its splash image and its three description texts act as one
 * button. Tapping any of them opens MainActivity and finishes the hosting activity, so pressing
 * back does not return to this screen.
 */
package ro.altalia.datix.ui.splash

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import ro.altalia.datix.R
import ro.altalia.datix.ui.MainActivity

class AboutFragment : Fragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_about, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Listeners are attached here because requireView works only once onCreateView has returned a
    // view.
    setControls()
  }

  private fun setControls() {
    val btnStart = requireView().findViewById<ImageView>(R.id.ivSplash)
    val tvDescription1 = requireView().findViewById<TextView>(R.id.tvAboutDescription1)
    val tvDescription2 = requireView().findViewById<TextView>(R.id.tvAboutDescription2)
    val tvDescription3 = requireView().findViewById<TextView>(R.id.tvAboutDescription3)

    arrayListOf<View>(btnStart, tvDescription1, tvDescription2, tvDescription3).forEach { v ->
      startMain(v)
    }
  }

  private fun startMain(target: View) {
    // The safe call on activity skips finish when the fragment is no longer attached at the time
    // of the tap.
    target.setOnClickListener {
      startActivity(Intent(target.context, MainActivity::class.java))
      activity?.finish()
    }
  }
}
