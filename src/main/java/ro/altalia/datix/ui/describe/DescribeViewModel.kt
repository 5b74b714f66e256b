/*
 * Exposes the description type of the current incident from the repository as observable data. It
 * writes a newly chosen type back through the repository on a coroutine.
 */
package ro.altalia.datix.ui.describe

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class DescribeViewModel(private val incidentRepository: IncidentRepository) : CoroutineViewModel() {

    private val _type: MediatorLiveData<Incident.DescriptionType> = MediatorLiveData()
    val type: LiveData<Incident.DescriptionType>
        get() = _type

    init {
        // Every emission of the current incident re-posts its type, so the UI follows repository
        // changes, including ones made by saveType.
        _type.addSource(incidentRepository.currentIncident) { incident ->
            _type.postValue(incident.descriptionType)
        }
    }

    fun saveType(type: Incident.DescriptionType) {
        // Choosing the type already shown skips the repository write entirely.
        if (_type.value == type) return
        launch(coroutineContext) {
            incidentRepository.saveTypeAsync(type).await()
        }
    }

}
