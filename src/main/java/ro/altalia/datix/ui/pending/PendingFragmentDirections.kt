/*
 * Exposes the graph-wide actions to pending and audit log screens, delegating to
 * NavGraphDirections.
 */
package ro.altalia.datix.ui.pending

import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections

class PendingFragmentDirections private constructor() {
  companion object {
    fun actionGlobalPendingFragment(): NavDirections =
        NavGraphDirections.actionGlobalPendingFragment()

    fun actionGlobalAuditLogFragment(): NavDirections =
        NavGraphDirections.actionGlobalAuditLogFragment()
  }
}
