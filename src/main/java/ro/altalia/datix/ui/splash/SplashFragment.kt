package ro.altalia.datix.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import ro.altalia.datix.R
import ro.altalia.datix.ui.MainActivity

class SplashFragment : Fragment() {
  /**
   * The About click shares this handler so it can cancel the pending delayed start.
   */
  private var handler = Handler()
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_splash, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    setControls()

    // Opens the main screen after the splash delay unless the About screen was opened first
    handler.postDelayed({
      try {
        startActivity(Intent(context, MainActivity::class.java))
      } catch (_: Exception) {
      }
    }, 5000)
  }

  override fun onDestroyView() {
    // The delayed start belongs to this view: a view that is gone starts nothing
    handler.removeCallbacksAndMessages(null)
    super.onDestroyView()
  }

  private fun setControls() {
    requireView().findViewById<TextView>(R.id.tvAbout).setOnClickListener {
      // Clears every pending callback, including the 5000 ms (5 s) start; without this,
      // MainActivity would still open over the About screen.
      handler.removeCallbacksAndMessages(null)
      findNavController().navigate(R.id.action_splashFragment_to_aboutFragment)
    }
  }
}
