/*
 * A Realm-stored record pairing a string-resource label with an endpoint value.
 */
package ro.altalia.datix.data.models.database

import androidx.annotation.StringRes
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Model for endpoint object in database.
 */
open class EndPoint(
        @PrimaryKey var id: Int,
        @StringRes var label: Int,
        var value: String
): RealmObject() {
    /**
     * No-argument constructor as Realm requires: id -1, label 0, empty value.
     */
    constructor() : this(-1, 0, "")
}
