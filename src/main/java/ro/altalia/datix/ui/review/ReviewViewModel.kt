/*
 * Backs the incident review screen: it mirrors the current incident's anonymity flag, saves
 * changes to it and sends the incident to the server. submitIncident returns a LiveData at once
 * and fills it from a coroutine. That coroutine checks the account, token, login URL and current
 * incident in turn, and stops with an error at the first failure. After the server replies,
 * saveSubmissionResult writes the outcome to the incident and stores it under a new id.
 */
package ro.altalia.datix.ui.review

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.remote.IncidentResponse
import ro.altalia.datix.data.repositories.AccountRepository
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.ui.common.CoroutineViewModel
import java.util.UUID

class ReviewViewModel(
        private val incidentRepository: IncidentRepository,
        private val accountRepository: AccountRepository
) : CoroutineViewModel() {


    private val _anonymous: MediatorLiveData<Boolean> = MediatorLiveData()
    val anonymous: LiveData<Boolean>
        get() = _anonymous

    init {
        _anonymous.addSource(
                incidentRepository.currentIncident,
                Observer { incident ->
                    incident?.let {
                        // Only non-null incidents update the flag, so a cleared current incident
                        // keeps the last value.
                        _anonymous.postValue(it.anonymously)
                    }
                })
    }


    fun saveAnonymously(anonymously: Boolean) {
        launch {
            incidentRepository.saveAnonymouslyAsync(anonymously).await()
        }
    }

    @SuppressLint("LongLogTag")
    fun submitIncident(language: String): LiveData<Resource<IncidentResponse>> {
        val data = MutableLiveData<Resource<IncidentResponse>>()
        launch {
            // 1 - Mark request as loading
            data.postValue(Resource.Loading())
            // 2 - Fetch user account
            val account = accountRepository.getUserAccountAsync().await()
            // A null account fails here too, since the safe call yields null, which is not true.
            if (account?.hasValidToken() != true) {
                data.postValue(Resource.Error(null))
                return@launch
            }
            // 3 - Get user token and login url
            val token = account?.token
            if (token.isNullOrBlank()) {
                data.postValue(Resource.Error(null))
                return@launch
            }
            val loginUrl = account?.loginUrl
            if (loginUrl.isNullOrBlank()) {
                data.postValue(Resource.Error(null))
                return@launch
            }
            // 4 - Get the current incident
            val currentIncident = incidentRepository.currentIncidentAsync.await()
            if (currentIncident == null) {
                data.postValue(Resource.Error(null))
                return@launch
            }
            // 5 - Send the incident to server
            val response =
                incidentRepository.sendIncidentAsync(loginUrl, token, currentIncident, language).await()
            data.postValue(response)
            // Starts its own coroutine and is not awaited, so observers may see the response
            // before the incident is saved.
            saveSubmissionResult(response, currentIncident)
        }
        // Immediately return the mutable LiveData to the caller
        return data
    }

    /**
     * Success marks the incident SENT and stores the server id; Error marks it COMPLETE; any other
     * Resource leaves the status unchanged.
     */
    private fun saveSubmissionResult(response: Resource<IncidentResponse>, currentIncident: Incident) = launch {
        if (response is Resource.Success) {
            currentIncident.status = Incident.Status.SENT
            currentIncident.serverId = response.data?.id
        } else if (response is Resource.Error) {
            currentIncident.status = Incident.Status.COMPLETE
        }
        val incidentId = currentIncident.id
        // The incident is saved under a new random id, and the old id is then passed to
        // refreshIncidentAsync.
        currentIncident.id = UUID.randomUUID().toString()
        incidentRepository.insertOrUpdateIncidentAsync(currentIncident).await()
        incidentRepository.refreshIncidentAsync(incidentId).await()
    }

    /**
     * This is the same repository LiveData that feeds the anonymity source above.
     */
    val incidentReviewList = incidentRepository.currentIncident
}
