/*
 * Exposes this screen's navigation actions by forwarding to the graph-wide global actions in
 * NavGraphDirections; the private constructor leaves only the companion functions usable.
 */
package ro.altalia.datix.ui.audit

import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections

class AuditLogFragmentDirections private constructor() {
    companion object {
        fun actionGlobalPendingFragment(): NavDirections =
            NavGraphDirections.actionGlobalPendingFragment()

        fun actionGlobalAuditLogFragment(): NavDirections =
            NavGraphDirections.actionGlobalAuditLogFragment()
    }
}
