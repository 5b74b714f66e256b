package ro.altalia.datix

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The main graph's global actions, which every screen's directions forward to.
 */
class NavGraphDirections private constructor() {
    companion object {
        fun actionGlobalAuditLogFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_auditLogFragment)

        fun actionGlobalPendingFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_pendingFragment)
    }
}
