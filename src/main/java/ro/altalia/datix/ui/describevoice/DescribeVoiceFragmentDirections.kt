/*
 * Gives NavDirections factories for leaving the describe-voice screen: one local action to photos
 * and two global actions handed to NavGraphDirections. The private constructor leaves only the
 * companion functions usable.
 */
package ro.altalia.datix.ui.describevoice

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

class DescribeVoiceFragmentDirections private constructor() {
    companion object {
        fun actionDescribeVoiceFragmentToPhotosFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_describeVoiceFragment_to_photosFragment)
        fun actionGlobalAuditLogFragment(): NavDirections = NavGraphDirections.actionGlobalAuditLogFragment()
        fun actionGlobalPendingFragment(): NavDirections = NavGraphDirections.actionGlobalPendingFragment()
    }
}
