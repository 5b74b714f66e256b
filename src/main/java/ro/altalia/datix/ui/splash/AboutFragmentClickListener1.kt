/*
 * On any tap, opens MainActivity from the given AboutFragment and then finishes that fragment's
 * activity, if it has one.
 */
package ro.altalia.datix.ui.splash

import android.content.Intent
import android.view.View
import ro.altalia.datix.ui.MainActivity

internal class AboutFragmentClickListener1(private val fragment: AboutFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
      fragment.startActivity(Intent(fragment.context, MainActivity::class.java))
      fragment.activity?.finish()
    }
}
