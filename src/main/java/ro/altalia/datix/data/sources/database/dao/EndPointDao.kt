package ro.altalia.datix.data.sources.database.dao

import io.realm.Realm
import kotlinx.coroutines.Deferred
import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.EndPoint

/**
 * Data access object used to retrieve and populate end points
 */
class EndPointDao : BaseDao() {

    fun getEndPointsAsync(): Deferred<List<EndPoint>> {
        return findAllAsync {
            Realm.getDefaultInstance().where(EndPoint::class.java)
        }
    }

    /**
     * Removes every stored end point, then writes the six defaults.
     */
    fun insertIfEmptyAsync(): Deferred<Unit> {
        return executeTransactionAsync {
            Realm.Transaction { realm ->
            realm.run {
                // The results are live: the size check below re-runs the query after the delete,
                // so it is always 0 and the defaults are written on every start.
                val endPoints = where(EndPoint::class.java)
                    .findAll()

                // Delete old values
                delete(EndPoint::class.java)

                if (endPoints.size == 0) {
                    // Ids run 1 to 6. Each label is a string resource id, not text. Entry 6 has an
                    // empty URL.
                    copyToRealmOrUpdate(
                        mutableListOf(
                            EndPoint(1, R.string.label_saudi_patient_safety, "https://endpoint-1.example"),
                            EndPoint(2, R.string.label_ministry_of_health, "https://endpoint-2.example"),
                            EndPoint(3, R.string.label_almoosa_specialist_hospital, "https://endpoint-3.example"),
                            EndPoint(4, R.string.label_prince_sultan_humanitarian_city, "https://endpoint-4.example"),
                            EndPoint(5, R.string.label_saudi_german_hospital_in_riyadh, "https://endpoint-5.example"),
                            EndPoint(6, R.string.label_other, "")
                        )
                    )
                }
            }
            }
        }
    }
}
