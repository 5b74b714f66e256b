/*
 * Gives the review screen its navigation actions by handing each one to the matching global action
 * in NavGraphDirections; the private constructor leaves only the companion functions.
 */
package ro.altalia.datix.ui.review

import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections

class ReviewFragmentDirections private constructor() {
    companion object {
        fun actionGlobalPendingFragment(): NavDirections {
            return NavGraphDirections.actionGlobalPendingFragment()
        }

        fun actionGlobalAuditLogFragment(): NavDirections {
            return NavGraphDirections.actionGlobalAuditLogFragment()
        }
    }
}
