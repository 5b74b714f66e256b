/*
 * A Realm-stored person with a name and a type, which Gson writes under "name" and "personType".
 * The key is a random UUID set in init, and the no-argument constructor gives empty strings.
 */
package ro.altalia.datix.data.models.database

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class Person(personName: String, personType: String) : RealmObject() {

    @Expose
    @SerializedName("name")
    var personName: String = personName

    @Expose
    @SerializedName("personType")
    var personType: String = personType

    @PrimaryKey
    internal var id: String

    init {
        id = UUID.randomUUID().toString()
    }

    constructor() : this("", "")

    /**
     * Compares ids only, so two persons with the same name and type are still unequal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Person) {
            other.id == id
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // From the id alone, as equals compares: copies of one person hash alike
        return id.hashCode()
    }
}
