/*
 * Exposes the person types and the current incident's persons as LiveData, and forwards add and
 * delete requests to IncidentRepository. The init block starts two independent coroutines. One
 * loads the types, and the other waits for the incident repository to initialise before it
 * observes that repository's persons.
 */
package ro.altalia.datix.ui.persons

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.models.database.PersonType
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.data.repositories.PersonRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class PersonsViewModel(private val personRepository: PersonRepository,
                       private val incidentRepository: IncidentRepository
) : CoroutineViewModel() {
    private val _personTypes = MutableLiveData<List<PersonType>>()
    private val _persons = MediatorLiveData<List<Person>>()

    init {
        launch(coroutineContext) {
            val types = personRepository.getPersonTypesAsync().await()
            _personTypes.postValue(types)
        }

        launch(Dispatchers.Main) {
            incidentRepository.initialiseAsync().await()
            // addSource is a main-thread call, which the Main dispatcher satisfies; persons stays
            // empty until initialiseAsync completes.
            _persons.addSource(incidentRepository.getPersonsForCurrentIncident()) { _persons.postValue(it) }
        }
    }

    val personTypes: LiveData<List<PersonType>> get() = _personTypes

    val persons: LiveData<List<Person>> get() = _persons

    /**
     * The caller gets no result, and persons is not touched here.
     */
    fun addPerson(person: Person) {
        launch(coroutineContext) {
            incidentRepository.addPersonToCurrentIncidentAsync(person).await()
        }
    }

    fun deletePerson(personId: String) {
        launch(coroutineContext) {
            incidentRepository.deletePersonFromCurrentIncidentAsync(personId).await()
        }
    }
}
