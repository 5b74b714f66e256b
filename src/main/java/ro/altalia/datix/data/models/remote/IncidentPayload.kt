/*
 * Holds one incident report for Gson, with each property written under its @SerializedName key;
 * every field carries @Expose, so a Gson set to exclude unexposed fields still writes them all.
 * The description type is generic, so one payload shape can carry different description objects.
 */
package ro.altalia.datix.data.models.remote

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.models.database.Photo

/**
 * Gson-serialized incident payload; the `description` field has the generic type `T`.
 */
class IncidentPayload<T> {
    @SerializedName("category")
    @Expose
    var category: String? = null

    @SerializedName("location")
    @Expose
    var location: String? = null

    @SerializedName("datetime")
    @Expose
    var datetime: String? = null

    @SerializedName("severity")
    @Expose
    var severity: String? = null

    @SerializedName("tenantId")
    @Expose
    var tenantId: String? = null

    @SerializedName("trackerId")
    @Expose
    var trackerId: String? = null

    @SerializedName("centrifyTenant")
    @Expose
    var centrifyTenant: String? = null

    @SerializedName("username")
    @Expose
    var username: String? = null

    @SerializedName("idpsamlresponse")
    @Expose
    var idpsamlresponse: String? = null

    @SerializedName("description")
    @Expose
    var description: T? = null

    @SerializedName("photos")
    @Expose
    var photoList: List<Photo>? = null

    @SerializedName("contacts")
    @Expose
    var contacts: List<Person>? = null

    /**
     * Empty rather than null, so the language key is always written.
     */
    @SerializedName("language")
    @Expose
    var language: String = ""

    /**
     * Sent as a number, starting at 1 until a caller changes it.
     */
    @SerializedName("anonymously")
    @Expose
    var anonymously: Int = 1

}
