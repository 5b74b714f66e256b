/*
 * A Realm-stored incident report holding a text or audio description, date, category, persons,
 * photos, location, server id and numeric harm score. Status and description type are kept as Int
 * ordinals in private fields and exposed as enums through accessors. For that reason the
 * companion's STATUS name points at "_status" rather than at the enum property. The init block
 * gives each new instance a random UUID key, empty lists, IN_PROGRESS and UNKNOWN.
 */
package ro.altalia.datix.data.models.database

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date
import java.util.UUID
import ro.altalia.datix.tools.HARM_SCORE_A
import ro.altalia.datix.tools.HARM_SCORE_B
import ro.altalia.datix.tools.HARM_SCORE_C
import ro.altalia.datix.tools.HARM_SCORE_CATASTROPHIC
import ro.altalia.datix.tools.HARM_SCORE_D
import ro.altalia.datix.tools.HARM_SCORE_E
import ro.altalia.datix.tools.HARM_SCORE_F
import ro.altalia.datix.tools.HARM_SCORE_G
import ro.altalia.datix.tools.HARM_SCORE_H
import ro.altalia.datix.tools.HARM_SCORE_I
import ro.altalia.datix.tools.HARM_SCORE_MAJOR
import ro.altalia.datix.tools.HARM_SCORE_MINOR
import ro.altalia.datix.tools.HARM_SCORE_MODERATE
import ro.altalia.datix.tools.HARM_SCORE_NEAR_MISS
import ro.altalia.datix.tools.HARM_SCORE_NONE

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


    enum class Status {
        IN_PROGRESS, COMPLETE, FAIL, SENT
    }

    enum class DescriptionType {
        AUDIO, TEXT, UNKNOWN
    }

    // Persisted as the enum's ordinal
    private var _status: Int
    /**
     * Finds the constant whose ordinal equals the stored Int, so 2 gives FAIL. An Int that matches
     * no constant makes first throw, and reordering Status changes what stored rows mean.
     */
    var status: Status
        get() = Status.values().first { it.ordinal == _status }
        set(value) {
            _status = value.ordinal
        }


    // Persisted as the enum's ordinal
    private var _descriptionType: Int
    /**
     * Uses the same ordinal lookup as status, so a stored 1 gives TEXT.
     */
    var descriptionType: DescriptionType
        get() = DescriptionType.values().first { it.ordinal == _descriptionType }
        set(value) {
            _descriptionType = value.ordinal
        }

    companion object {
        const val ID = "id"
        const val STATUS = "_status"
        const val DATE = "dateTime"
    }

    init {
        id = UUID.randomUUID().toString()
        persons = RealmList()
        photos = RealmList()
        _status = Status.IN_PROGRESS.ordinal
        _descriptionType = DescriptionType.UNKNOWN.ordinal
    }

    /**
     * Maps scores 0 to 14 to their label constants, so 7 gives HARM_SCORE_B. Null and any other
     * value fall back to HARM_SCORE_NONE, the same as 0.
     */
    fun getHarmScoreAsString(): String {
        return when (harmScore) {
            0 -> HARM_SCORE_NONE
            1 -> HARM_SCORE_NEAR_MISS
            2 -> HARM_SCORE_MINOR
            3 -> HARM_SCORE_MODERATE
            4 -> HARM_SCORE_MAJOR
            5 -> HARM_SCORE_CATASTROPHIC
            6 -> HARM_SCORE_A
            7 -> HARM_SCORE_B
            8 -> HARM_SCORE_C
            9 -> HARM_SCORE_D
            10 -> HARM_SCORE_E
            11 -> HARM_SCORE_F
            12 -> HARM_SCORE_G
            13 -> HARM_SCORE_H
            14 -> HARM_SCORE_I
            else -> HARM_SCORE_NONE
        }
    }
}
