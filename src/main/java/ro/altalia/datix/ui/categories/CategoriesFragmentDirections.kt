/*
 * Builds the navigation actions for the categories screen. It returns one local action to the
 * details screen and passes two global actions through to NavGraphDirections. The private
 * constructor leaves only the companion functions to use.
 */
package ro.altalia.datix.ui.categories

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

class CategoriesFragmentDirections private constructor() {
    companion object {
        fun actionCategoriesFragmentToDetailsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_categoriesFragment_to_detailsFragment)

        fun actionGlobalAuditLogFragment(): NavDirections = NavGraphDirections.actionGlobalAuditLogFragment()

        fun actionGlobalPendingFragment(): NavDirections = NavGraphDirections.actionGlobalPendingFragment()
    }
}
