/*
 * A Realm-stored person type keyed by an Int id, whose init copies each constructor argument into
 * its field.
 */
package ro.altalia.datix.data.models.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PersonType(
    id: Int,
    type: String,
    icon: Int,
    text: String,
    selectedIcon: Int?,
    isSelected: Boolean = false
) : RealmObject() {

    @PrimaryKey
    var id: Int
    var type: String
    var icon: Int
    var text: String
    var selectedIcon: Int?
    var isSelected: Boolean

    init {
        this.id = id
        this.type = type
        this.icon = icon
        this.text = text
        this.selectedIcon = selectedIcon
        this.isSelected = isSelected
    }

    /**
     * The defaults give zeros, empty strings, selectedIcon 0 rather than null, and isSelected
     * false.
     */
    constructor() : this(0, "", 0, "", 0)
}
