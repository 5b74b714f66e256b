/*
 * Builds NavDirections for the photos screen: one local action to the review screen that takes no
 * arguments, and two global actions that delegate to NavGraphDirections. The private constructor
 * leaves the companion functions as the only entry points.
 */
package ro.altalia.datix.ui.photos

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

class PhotosFragmentDirections private constructor() {
  companion object {
    fun actionPhotosFragmentToReviewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_photosFragment_to_reviewFragment)

    fun actionGlobalAuditLogFragment(): NavDirections = NavGraphDirections.actionGlobalAuditLogFragment()

    fun actionGlobalPendingFragment(): NavDirections = NavGraphDirections.actionGlobalPendingFragment()
  }
}
