/*
 * Exposes the stored incidents as observable data and uploads the ones marked FAIL or COMPLETE,
 * reporting progress through a LiveData created for each call. The init block mirrors the
 * repository's date-ordered incident stream into a private mediator. sendFailIncidents reads that
 * mediator's current value, so an upload only sees incidents the stream has already delivered.
 * Each upload checks the stored account, then sends incidents and writes each back with its new
 * status.
 */
package ro.altalia.datix.ui.audit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.remote.IncidentResponseNetworkStatus
import ro.altalia.datix.data.models.remote.IncidentsResponse
import ro.altalia.datix.data.repositories.AccountRepository
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.no_internet_error_message
import ro.altalia.datix.ui.common.CoroutineViewModel

class AuditLogViewModel(private val incidentRepository: IncidentRepository,
                        private val accountRepository: AccountRepository) : CoroutineViewModel() {

    private val _loggedIncidents = MediatorLiveData<List<Incident>>()

    init {
        _loggedIncidents.addSource(incidentRepository.getAllIncidentsOrderByDate()) {
            _loggedIncidents.postValue(it)
        }
    }

    val loggedIncidents: LiveData<List<Incident>>
        get() = _loggedIncidents

    /**
     * Returns a new LiveData on every call; it moves from Loading to either Error with no message
     * or Success with the tallied counts.
     */
    fun sendFailIncidents(language: String): LiveData<Resource<IncidentsResponse>> = MutableLiveData<Resource<IncidentsResponse>>().also { logsStatus ->

        launch(coroutineContext) {
            logsStatus.postValue(Resource.Loading())
            var account: Account?
            accountRepository.getUserAccountAsync().await().let {
                account = it
                // A null account passes this check, but its null token fails the test below, so it
                // also ends in Error.
                if (it != null && !it.hasValidToken()) {
                    logsStatus.postValue(Resource.Error(null))
                    return@launch
                }
            }
            val token = account?.token
            if (token.isNullOrBlank()) {
                logsStatus.postValue(Resource.Error(null))
                return@launch
            }
            val loginUrl = account?.loginUrl
            if (loginUrl.isNullOrBlank()) {
                logsStatus.postValue(Resource.Error(null))
                return@launch
            }

            // If the mirrored list has not been delivered yet, value is null: nothing is sent and
            // the returned LiveData stays at Loading.
            val incidents = _loggedIncidents.value?.filter { it.status == Incident.Status.FAIL ||  it.status == Incident.Status.COMPLETE}
            incidents?.let { list ->
                val incidentsResponse = IncidentsResponse(list.size, IncidentResponseNetworkStatus.SUCCESS)
                list.forEach { incident ->
                    val resource = incidentRepository.sendIncidentAsync(loginUrl, token, incident, language).await()
                    when (resource) {
                        is Resource.Success -> {
                            incidentsResponse.successfulIncidents++
                            incident.status = Incident.Status.SENT
                            // The id returned by the server is kept on the incident and shown as
                            // its id in the log rows.
                            incident.serverId = resource.data.id
                        }
                        is Resource.Error -> {
                            val error = resource.error
                            // Without a connection, pending incidents stay pending instead of failing
                            if (error != null && error.contains(no_internet_error_message) && incident.status == Incident.Status.COMPLETE) {
                                incident.status = Incident.Status.COMPLETE
                                incidentsResponse.incidentResponseNetworkStatus = IncidentResponseNetworkStatus.NO_INTERNET
                                incidentsResponse.pendingIncidents++
                            } else {
                                incident.status = Incident.Status.FAIL
                                incidentsResponse.failIncidents++
                            }
                        }
                        else -> Unit
                    }
                    // Each incident is saved right after its own send, including in the unmatched
                    // branch, so results reached before a cancellation are already stored.
                    incidentRepository.insertOrUpdateIncidentAsync(incident).await()
                }
                logsStatus.postValue(Resource.Success(incidentsResponse))
            }
        }
    }
}
