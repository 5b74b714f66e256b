/*
 * Gives the persons screen its navigation actions: a local action to the categories screen, plus
 * two global actions taken from NavGraphDirections.
 */
package ro.altalia.datix.ui.persons

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

/**
 * The private constructor leaves the companion functions as the only way to use it.
 */
class PersonsFragmentDirections private constructor() {
    companion object {
        fun actionPersonsFragmentToCategoriesFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_personsFragment_to_categoriesFragment)

        fun actionGlobalAuditLogFragment() = NavGraphDirections.actionGlobalAuditLogFragment()

        fun actionGlobalPendingFragment() = NavGraphDirections.actionGlobalPendingFragment()
    }
}
