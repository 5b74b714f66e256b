package ro.altalia.datix.data.models.database

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date
import java.util.UUID

open class Incident : RealmObject() {

    @PrimaryKey
    var id: String

    var text: String? = null

    var dateTime: Date? = null

    var anonymously: Boolean = false

    var category: Category? = null

    var persons: RealmList<Person>

    var photos: RealmList<Photo>

    var location: String? = null

    var serverId: Int? = null
    var timeRecorded: Int = 0
    var audio: ByteArray? = null
    var harmScore: Int? = null


    /**
     * Stored by ordinal, so reordering or inserting constants changes the meaning of rows already
     * saved.
     */
    enum class Status {
        IN_PROGRESS, COMPLETE, FAIL, SENT
    }

    enum class DescriptionType {
        AUDIO, TEXT, UNKNOWN
    }

    // Persisted as the enum's ordinal
    private var _status: Int
    /**
     * Throws NoSuchElementException if the stored value matches no ordinal.
     */
    var status: Status
        get() = Status.values().first { it.ordinal == _status }
        set(value) {
            _status = value.ordinal
        }


    // Persisted as the enum's ordinal
    private var _descriptionType: Int
    var descriptionType: DescriptionType
        get() = DescriptionType.values().first { it.ordinal == _descriptionType }
        set(value) {
            _descriptionType = value.ordinal
        }

    companion object {
        const val ID = "id"
        /**
         * Refers to the backing field, so queries on status must use this name, not "status".
         */
        const val STATUS = "_status"
        const val DATE = "dateTime"
    }

    /**
     * Every new instance gets a fresh random id, starts IN_PROGRESS and has an UNKNOWN description
     * type.
     */
    init {
        id = UUID.randomUUID().toString()
        persons = RealmList()
        photos = RealmList()
        _status = Status.IN_PROGRESS.ordinal
        _descriptionType = DescriptionType.UNKNOWN.ordinal
    }

    /**
     * A null score or one outside 0..14 yields the same code as 0.
     */
    fun getHarmScoreAsString(): String {
        return when (harmScore) {
            0 -> "LOH015"
            1 -> "LOH010"
            2 -> "LOH011"
            3 -> "LOH012"
            4 -> "LOH013"
            5 -> "LOH014"
            6 -> "LOH001"
            7 -> "LOH002"
            8 -> "LOH003"
            9 -> "LOH004"
            10 -> "LOH005"
            11 -> "LOH006"
            12 -> "LOH007"
            13 -> "LOH008"
            14 -> "LOH009"
            else -> "LOH015"
        }
    }
}
