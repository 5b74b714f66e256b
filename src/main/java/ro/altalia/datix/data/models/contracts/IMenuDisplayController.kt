package ro.altalia.datix.data.models.contracts

/**
 * Shows or hides the discard and menu icons of the host activity.
 */
interface IMenuDisplayController {
    fun displayMenuOptions(all: Boolean?, discard: Boolean = false, menu: Boolean = false)
}
