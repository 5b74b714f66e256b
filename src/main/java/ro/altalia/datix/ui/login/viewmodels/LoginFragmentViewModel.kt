/*
 * Loads the saved account and the list of endpoints once, when the view model is created. It
 * exposes them to the login screen as two observable LiveData values.
 */
package ro.altalia.datix.ui.login.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.models.database.EndPoint
import ro.altalia.datix.data.repositories.AccountRepository
import ro.altalia.datix.data.repositories.EndPointRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class LoginFragmentViewModel(private val accountRepository: AccountRepository,
                             private val endPointRepository: EndPointRepository) : CoroutineViewModel() {

    private val _userAccount = MutableLiveData<Account>()
    val userAccount: LiveData<Account>
        get() = _userAccount

    private val _endPoints = MutableLiveData<LoginState>()
    val endPoints: LiveData<LoginState>
        get() = _endPoints

    init {
        // postValue lets the results be published from whatever thread this coroutine runs on.
        launch(coroutineContext) {
            val userAccount = accountRepository.getUserAccountAsync().await()
            val endPoints = endPointRepository.endPoints()
            // This is null when no account is saved, so no endpoint is preselected.
            val selectedEndPoint = userAccount?.loginUrl
            _userAccount.postValue(userAccount)
            _endPoints.postValue(LoginState(endPoints, selectedEndPoint))
        }
    }

    /**
     * Pairs the endpoint choices with the saved account's login URL, which the screen can match
     * against them.
     */
    data class LoginState(val endpoints: List<EndPoint>, val selectedEndPoint: String?)
}
