/*
 * Gives callers the stored endpoint list, seeding the table first when the DAO finds it empty.
 */
package ro.altalia.datix.data.repositories

import ro.altalia.datix.data.models.database.EndPoint
import ro.altalia.datix.data.sources.database.dao.EndPointDao

/**
 * @Description All methods for handling EndPoints
 */
class EndPointRepository(private val endPointDao: EndPointDao) {

    suspend fun endPoints(): List<EndPoint> {
        // Awaiting the seeding step before the query keeps the read from running ahead of it and
        // returning an empty list.
        endPointDao.insertIfEmptyAsync().await()
        return endPointDao.getEndPointsAsync().await()
    }
}
