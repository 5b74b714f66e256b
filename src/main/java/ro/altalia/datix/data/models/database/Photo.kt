package ro.altalia.datix.data.models.database

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class Photo(body: String, description: String) : RealmObject() {

    @Expose
    @SerializedName("body")
    var body: String

    @Expose
    @SerializedName("content-type")
    var contentType: String

    @Expose
    @SerializedName("description")
    var description: String

    @PrimaryKey
    internal var id: String

    init {
        this.body = body
        this.description = description
        id = UUID.randomUUID().toString()
        // The body is a JPEG, labelled "image/jpeg" and serialized under "content-type".
        contentType = "image/jpeg"
    }

    constructor() : this("", "")

    /**
     * Photos are equal only when their ids match; body and description are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Photo) {
            return id == other.id
        }
        return false
    }

    override fun hashCode(): Int {
        // From the id alone, as equals compares: copies of one photo hash alike
        return id.hashCode()
    }
}
