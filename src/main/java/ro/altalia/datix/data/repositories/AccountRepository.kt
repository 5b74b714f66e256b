/*
 * Exposes account operations to callers: local storage work goes through AccountDao, while logout
 * is sent to the remote API.
 */
package ro.altalia.datix.data.repositories

import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.sources.database.dao.AccountDao
import ro.altalia.datix.data.sources.remote.config.RestClient

/**
 * @Description All methods for handling the Account
 */

class AccountRepository(private val accountDao: AccountDao) {

    fun updateUserAccountAsync(userAccount: Account) = accountDao.updateUserAccountAsync(userAccount)

    fun getUserAccountAsync() = accountDao.getUserAccountAsync()

    fun deleteToken() {
        accountDao.deleteToken()
    }

    /**
     * Skips the DAO: the logout request goes to the shared RestClient API service with the
     * caller's URL and token, and clearing the stored token is the separate deleteToken call.
     */
    fun logoutAsync(url: String, token: String) = RestClient.apiService.logout(url, token)
}
