/*
 * Serves the details screen: harm score, location and date-time are mirrored from the
 * IncidentRepository through mediator LiveData, while the medication-error flag is held here.
 * Saving combines the caller's values with that flag and passes them to the repository.
 */
package ro.altalia.datix.ui.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.launch
import java.util.Date
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class DetailsViewModel(
        private val incidentRepository: IncidentRepository): CoroutineViewModel() {

    private val _medicationErrorSelected = MutableLiveData<Boolean>()
    private val _harmScore = MediatorLiveData<Int>()
    private val _location = MediatorLiveData<String>()
    private val _dateTime = MediatorLiveData<Date>()

    val medicationErrorSelected : LiveData<Boolean>
        get() = _medicationErrorSelected

    val harmScore : LiveData<Int>
        get() = _harmScore

    val location : LiveData<String>
        get() = _location

    val dateTime : LiveData<Date>
        get() = _dateTime

    init {
        // Each mediator re-posts every value its repository source emits, but it only observes
        // that source while it has active observers of its own.
        _harmScore.addSource(incidentRepository.harmScore) { _harmScore.postValue(it)}
        _location.addSource(incidentRepository.location) { _location.postValue(it)}
        _dateTime.addSource(incidentRepository.dateAndTime) { _dateTime.postValue(it)}
    }

    fun setMedicationError(medicationError: Boolean){
        _medicationErrorSelected.postValue(medicationError)
    }

    /**
     * harmCode turns the medication-error flag into the harm code that is stored, and gets false
     * when no flag has been set yet. The save is launched in the coroutine scope supplied by
     * CoroutineViewModel and waits on the deferred result from the repository.
     */
    fun saveDetails(dateTime: Date, harmCode: ((Boolean) -> Int), location: String) {
        launch{
            incidentRepository
                    .saveDetailsAsync(dateTime, harmCode.invoke(medicationErrorSelected.value ?: false), location)
                    .await()
        }
    }
}
