/*
 * A Realm-stored category record, keyed by id, with its display icons, text and selection flags.
 */
package ro.altalia.datix.data.models.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Model for category object in database.
 */
open class Category(
    @PrimaryKey var id: Int,
    var category: String,
    var icon: Int,
    var text: String,
    var isSelected: Boolean = false,
    var isOther: Boolean = false,
    var selectedIcon: Int? = null
): RealmObject() {
    /**
     * No-argument constructor as Realm requires, filling id -1 and empty or zero fields.
     */
    constructor() : this(-1, "", 0, "")
}
