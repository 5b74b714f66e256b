/*
 * Exposes incident lists and account actions to the main screen, built on four repositories.
 * Incident lists come straight from repository LiveData, and the full date-ordered list is relayed
 * through a mediator. The counts read those lists' current values. Other actions launch coroutines
 * in the view model's context and await repository deferreds in order.
 */
package ro.altalia.datix.ui

import android.content.Context
import android.webkit.CookieManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.repositories.AccountRepository
import ro.altalia.datix.data.repositories.CategoryRepository
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.data.repositories.PersonRepository
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.ui.common.CoroutineViewModel

class MainViewModel(
        private val incidentRepository: IncidentRepository,
        private val accountRepository: AccountRepository,
        private val personRepository: PersonRepository,
        private val categoryRepository: CategoryRepository
) : CoroutineViewModel() {

    val loggedIncidents: LiveData<List<Incident>> = incidentRepository.getCompletedIncidents()
    private val failedIncidents: LiveData<List<Incident>> = incidentRepository.getFailedIncidents()

    private val _allIncidents = MediatorLiveData<List<Incident>>()

    val allIncidents: LiveData<List<Incident>> get() = _allIncidents

    init {
        // The mediator observes this source only while it has an active observer itself, and
        // forwards each list unchanged.
        _allIncidents.addSource(incidentRepository.getAllIncidentsOrderByDate()) { newData ->
            _allIncidents.postValue(newData)
        }
    }

    /**
     * Blocks the calling thread until the current incident loads; returns false when there is no
     * incident or its person list is null.
     */
    fun hasPersons() = runBlocking(coroutineContext) {
        val currentIncident = incidentRepository.currentIncidentAsync.await()
        currentIncident?.persons?.isNotEmpty() ?: false
    }

    fun logout() {
        launch(coroutineContext) {
            // Ends quietly when there is no stored account or no token; the logout address is
            // appended to the account's login URL.
            val userAccount = accountRepository.getUserAccountAsync().await() ?: return@launch

            val token = userAccount.token ?: return@launch
            val logoutUrl = "${userAccount.loginUrl}/auth/logout"

            accountRepository.logoutAsync(logoutUrl, token).await()
        }
    }

    fun getPendingSize(): Int {
        // Reads the cached value, so this is 0 until the repository LiveData has emitted.
        return loggedIncidents.value?.size ?: 0
    }

    fun getAuditLogErrorSize(): Int {
        return failedIncidents.value?.size ?: 0
    }

    fun resetData(context: Context) {
        launch(coroutineContext) {
            // Person types are reset and awaited before the category reset starts.
            personRepository.resetPersonTypesAsync(context).await()

            categoryRepository.resetCategoriesAsync(context).await()
        }
    }

    fun deleteLocalData(): LiveData<Resource<Unit>> {
        val processing = MutableLiveData<Resource<Unit>>()
        // Loading and Success are both posted before anyone can observe the result; postValue
        // dispatches only the latest pending value, so observers may see only Success.
        processing.postValue(Resource.Loading())
        CookieManager.getInstance().removeAllCookies { }
        accountRepository.deleteToken()
        incidentRepository.deleteAllData()
        processing.postValue(Resource.Success(Unit))
        return processing
    }

    fun refreshCurrentIncident() {
        launch(coroutineContext) {
            incidentRepository.clearCurrentIncidentAsync().await()
        }
    }
}
