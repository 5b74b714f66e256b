/*
 * Builds NavDirections for leaving the details screen: a local action to the describe screen, plus
 * two global actions taken from NavGraphDirections.
 */
package ro.altalia.datix.ui.details

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

class DetailsFragmentDirections private constructor() {
    companion object {
        fun actionDetailsFragmentToDescribeFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_detailsFragment_to_describeFragment)

        fun actionGlobalAuditLogFragment() = NavGraphDirections.actionGlobalAuditLogFragment()

        fun actionGlobalPendingFragment() = NavGraphDirections.actionGlobalPendingFragment()
    }
}
