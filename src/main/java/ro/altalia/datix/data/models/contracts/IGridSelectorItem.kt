package ro.altalia.datix.data.models.contracts

/**
 * An item of a selectable grid: its icon, the icon shown when selected, and its label.
 */
interface IGridSelectorItem {
    val icon: Int
    val selectedIcon: Int?
    var isSelected: Boolean
    fun getText(): String
}
