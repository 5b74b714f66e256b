/*
 * Keeps the list of completed incidents that are waiting to be sent, and uploads them for the
 * pending screen. The init block copies the repository's completed incidents into a mediator.
 * sendPendingIncidents reads that copied list, checks the stored account's token and login URL,
 * then sends each incident in turn and saves its new status. Each call returns a new LiveData that
 * carries Loading and then the tallied result. The create flow either asks to clear existing data
 * first or signals navigation straight away.
 */
package ro.altalia.datix.ui.pending

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.remote.IncidentResponseNetworkStatus
import ro.altalia.datix.data.models.remote.IncidentsResponse
import ro.altalia.datix.data.repositories.AccountRepository
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.no_internet_error_message
import ro.altalia.datix.ui.common.CoroutineViewModel

class PendingViewModel(
    private val incidentRepository: IncidentRepository,
    private val accountRepository: AccountRepository
) : CoroutineViewModel() {

    private val _loggedIncidents = MediatorLiveData<List<Incident>>()

    private val _askClearAll = MediatorLiveData<Boolean>()
    private val _navigateCreateIncident = MediatorLiveData<Boolean>()

    val pendingIncidents: LiveData<List<Incident>> get() = _loggedIncidents
    val askClearAll: LiveData<Boolean> get() = _askClearAll
    val navigateCreateIncident: LiveData<Boolean> get() = _navigateCreateIncident

    init {
        _loggedIncidents.addSource(incidentRepository.getCompletedIncidents()) {
            _loggedIncidents.postValue(it)
        }
    }

    fun sendPendingIncidents(language: String): LiveData<Resource<IncidentsResponse>> {
        val response = MutableLiveData<Resource<IncidentsResponse>>()

        launch(coroutineContext) {
            response.postValue(Resource.Loading())

            val userAccount = accountRepository.getUserAccountAsync().await()

            // A null account passes this check, because null == false is false. It is then caught
            // by the blank-token check below.
            if (userAccount?.hasValidToken() == false) {
                response.postValue(Resource.Error(null))
                return@launch
            }
            val token = userAccount?.token
            if (token.isNullOrBlank()) {
                response.postValue(Resource.Error(null))
                return@launch
            }
            // The token is non-null here only if userAccount is non-null, so Kotlin smart-casts
            // userAccount and no safe call is needed.
            val url = userAccount.loginUrl
            if (url.isNullOrBlank()) {
                response.postValue(Resource.Error(null))
                return@launch
            }
            // If the mirrored list has not been set yet, the coroutine ends here and the last
            // value posted to the caller stays Loading.
            val incidents = _loggedIncidents.value ?: return@launch
            // The result starts with the total count and SUCCESS, and the counters below fill it
            // in. For example, three incidents that end as one sent, one with no connection and
            // one failed give 1 successful, 1 pending and 1 failed, with status NO_INTERNET.
            val newResponse =
                IncidentsResponse(incidents.size, IncidentResponseNetworkStatus.SUCCESS)
            // Sends run one after another, because each await finishes before the next incident
            // starts.
            incidents.forEach { incident ->
                val serverResponse =
                    incidentRepository.sendIncidentAsync(
                        url,
                        token,
                        incident,
                        language
                    ).await()
                when (serverResponse) {
                    is Resource.Success -> {
                        newResponse.successfulIncidents++
                        incident.status = Incident.Status.SENT
                        incident.serverId = serverResponse.data.id
                    }
                    is Resource.Error -> {
                        // A failed host lookup means there is no connection,
                        // so the incident stays pending instead of failing.
                        if (serverResponse.error?.contains(no_internet_error_message) == true) {
                            newResponse.incidentResponseNetworkStatus =
                                IncidentResponseNetworkStatus.NO_INTERNET
                            incident.status = Incident.Status.COMPLETE
                            newResponse.pendingIncidents++
                        } else {
                            newResponse.failIncidents++
                            incident.status = Incident.Status.FAIL
                        }
                    }
                    else -> Unit
                }
                // Every incident is saved after its outcome, including the else branch, which
                // leaves its status unchanged.
                incidentRepository.insertOrUpdateIncidentAsync(incident).await()
            }

            response.postValue(Resource.Success(newResponse))
        }

        return response
    }

    /**
     * Existing data triggers the clear-all prompt instead of navigation.
     */
    fun createIncident() {
        launch(coroutineContext) {
            val hasData = incidentRepository.hasDataAsync().await()
            if (hasData) {
                _askClearAll.postValue(true)
            } else {
                _navigateCreateIncident.postValue(true)
            }
        }
    }

    fun clearDataAndNavigateCreateIncident() {
        launch(coroutineContext) {
            // Awaiting the clear before posting the navigation flag means the create screen opens
            // only after the old incident is gone.
            incidentRepository.clearCurrentIncidentAsync().await()
            _navigateCreateIncident.postValue(true)
        }
    }
}
