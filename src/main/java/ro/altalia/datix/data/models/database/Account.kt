package ro.altalia.datix.data.models.database

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Calendar

/**
 * User account data
 */
open class Account : RealmObject {
    /**
     * Set to 0 by both constructors, so only one account row exists.
     */
    @PrimaryKey
    private var id: Int = 0

    var userName: String
    var loginUrl: String? = null
    var token: String? = null
    var tokenExpireAt: Long = 0L

    constructor() {
        id = 0 // For store only one account
        userName = "Unknown user"

        val current = Calendar.getInstance()

        // Expiry is set to creation time, and with no token hasValidToken stays false.
        tokenExpireAt = current.timeInMillis
    }

    constructor(loginUrl: String, token: String) {
        id = 0 // For store only one account
        userName = "Unknown user"

        this.loginUrl = loginUrl
        this.token = token

        val current = Calendar.getInstance()

        // Token valid for 1 hour (3600 seconds), hence expires after...
        this.tokenExpireAt = current.timeInMillis + (3600 * 1000)
    }

    /**
     * Checks if the account has a valid api token by checking the expired time of the token
     * @return True if a token is present and has not expired yet
     */
    fun hasValidToken(): Boolean {
        if(token == null) {
            return false
        }

        val current = Calendar.getInstance()

        // Strictly later than now, so a token expiring this millisecond counts as expired.
        return tokenExpireAt > current.timeInMillis
    }
}
