/*
 * Navigation entry points from the text-description screen. These are the direct action to the
 * photos screen and two global destinations delegated to the app-wide graph directions.
 */
package ro.altalia.datix.ui.describetext

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

/**
 * The private constructor means only the companion's factory functions are reachable.
 */
class DescribeTextFragmentDirections private constructor() {
  companion object {
    fun actionDescribeTextFragmentToPhotosFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_describeTextFragment_to_photosFragment)

    /**
     * Global actions are forwarded so callers can reach them from this screen's directions as
     * well.
     */
    fun actionGlobalAuditLogFragment(): NavDirections =
        NavGraphDirections.actionGlobalAuditLogFragment()

    fun actionGlobalPendingFragment(): NavDirections =
        NavGraphDirections.actionGlobalPendingFragment()
  }
}
