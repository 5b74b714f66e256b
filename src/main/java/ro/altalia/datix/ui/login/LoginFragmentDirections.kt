/*
 * Builds NavDirections for the login screen: one local action to the persons screen and two global
 * actions delegated to NavGraphDirections, so callers need no raw action ids.
 */
package ro.altalia.datix.ui.login

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

class LoginFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToPersonsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_loginFragment_to_personsFragment)

        fun actionGlobalAuditLogFragment(): NavDirections =
            NavGraphDirections.actionGlobalAuditLogFragment()

        fun actionGlobalPendingFragment(): NavDirections =
            NavGraphDirections.actionGlobalPendingFragment()
    }
}
