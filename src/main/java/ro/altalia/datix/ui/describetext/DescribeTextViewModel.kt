/*
 * Mirrors the current incident's text into observable data. It persists edited text through the
 * repository on a coroutine.
 */
package ro.altalia.datix.ui.describetext

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class DescribeTextViewModel(private val incidentRepository: IncidentRepository) : CoroutineViewModel() {

    private val _textContent: MediatorLiveData<String> = MediatorLiveData()
    val textContent: LiveData<String>
        get() = _textContent


    init {
        _textContent.addSource(incidentRepository.currentIncident) { incident ->
            incident.text?.let {
                _textContent.postValue(it)
            }
        }
    }

    /**
     * Unlike the type save, there is no equality check, so identical text is written again on
     * every call.
     */
    fun saveText(text: String) {
        launch(coroutineContext) {
            incidentRepository.saveTextAsync(text).await()
        }
    }


}
