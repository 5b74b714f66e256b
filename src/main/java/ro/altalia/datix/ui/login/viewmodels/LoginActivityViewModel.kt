/*
 * Saves the login URL and auth token as the user's account through the account repository.
 */
package ro.altalia.datix.ui.login.viewmodels

import kotlinx.coroutines.runBlocking
import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.repositories.AccountRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class LoginActivityViewModel(private val accountRepository: AccountRepository) : CoroutineViewModel() {

    fun saveLoginData(loginUrl: String, authToken: String) {
        // Blocks the calling thread until the repository update finishes, so the account is stored
        // when this method returns.
        runBlocking(coroutineContext) {
            val userAccount = Account(loginUrl, authToken)
            accountRepository.updateUserAccountAsync(userAccount).await()
        }
    }
}
