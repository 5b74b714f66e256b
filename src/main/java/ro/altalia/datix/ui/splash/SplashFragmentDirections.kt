/*
 * Provides the navigation action from the splash screen to the about screen as a NavDirections
 * value that carries no arguments.
 */
package ro.altalia.datix.ui.splash

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ro.altalia.datix.R

class SplashFragmentDirections private constructor() {
  companion object {
    fun actionSplashFragmentToAboutFragment(): NavDirections =
      ActionOnlyNavDirections(R.id.action_splashFragment_to_aboutFragment)
  }
}
