/*
 * A plain, non-Realm snapshot of an Incident. The secondary constructor copies each field across
 * and turns the numeric harm score into a text label through harmLevelToText. The description type
 * is stored as an ordinal int behind a typed property. The random UUID id set at creation lasts
 * only until the copy constructor overwrites it with the incident's id.
 */
package ro.altalia.datix.data.models.database

import io.realm.RealmList
import java.util.Date
import java.util.UUID

/**
 * Model for incident data.
 */
class FinalIncident() {

    var id: String = UUID.randomUUID().toString()
    var persons = RealmList<Person>()
    var photos = RealmList<Photo>()
    /**
     * Stored as an ordinal; the getter maps it back, and first throws if no enum constant has that
     * ordinal.
     */
    private var _descriptionType: Int = Incident.DescriptionType.UNKNOWN.ordinal
    var descriptionType: Incident.DescriptionType
        get() = Incident.DescriptionType.values().first { _descriptionType == it.ordinal }
        set(value) {
            _descriptionType = value.ordinal
        }

    var category: Category? = null
    var harmScore: String? = null
    var location: String? = null
    var dateTime: Date? = null
    var text: String? = null
    var audio: ByteArray? = null
    var timeRecorded: Int = 0
    var anonymously: Boolean = false
    var serverId: Int? = null

    constructor(incident: Incident): this() {
        this.id = incident.id
        this.persons = incident.persons
        this.photos = incident.photos
        this.category = incident.category
        // For example, harm score 3 becomes "Moderate", while null or any value outside 0 to 14
        // becomes "None".
        this.harmScore = harmLevelToText(incident.harmScore)
        this.location = incident.location
        this.dateTime = incident.dateTime
        this.text = incident.text
        this.audio = incident.audio
        this.timeRecorded = incident.timeRecorded
        this.anonymously = incident.anonymously
        this.serverId = incident.serverId
        // Assigned through the setter, so only the ordinal is kept.
        this.descriptionType = incident.descriptionType
    }

    private fun harmLevelToText(harmLevelInt: Int?): String {
        return when(harmLevelInt) {
            0 -> "None"
            1 -> "Near Miss"
            2 -> "Minor"
            3 -> "Moderate"
            4 -> "Major"
            5 -> "Catastrophic"
            6 -> "Category A"
            7 -> "Category B"
            8 -> "Category C"
            9 -> "Category D"
            10 -> "Category E"
            11 -> "Category F"
            12 -> "Category G"
            13 -> "Category H"
            14 -> "Category I"
            else -> "None"
        }
    }
}
