/*
 * Supplies argument-free NavDirections for this screen's two outgoing actions, built from their
 * action ids alone. It also re-exposes two global actions by delegating to NavGraphDirections.
 */
package ro.altalia.datix.ui.describe

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ro.altalia.datix.NavGraphDirections
import ro.altalia.datix.R

class DescribeFragmentDirections private constructor() {
  companion object {
    fun actionDescribeFragmentToDescribeTextFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_describeFragment_to_describeTextFragment)

    fun actionDescribeFragmentToDescribeVoiceFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_describeFragment_to_describeVoiceFragment)

    /**
     * The global actions come from the graph-wide directions, so they resolve to the same action
     * ids as from any other screen.
     */
    fun actionGlobalAuditLogFragment(): NavDirections = NavGraphDirections.actionGlobalAuditLogFragment()

    fun actionGlobalPendingFragment(): NavDirections = NavGraphDirections.actionGlobalPendingFragment()
  }
}
