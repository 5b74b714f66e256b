/*
 * Keeps a LiveData State holding the current category and two category lists whose items'
 * isSelected flags match it. Each time the incident repository's currentCategory emits, both lists
 * are loaded in a coroutine and the new State is posted through a Handler; updateState recomputes
 * from the last State, and saveState writes a choice to the repository.
 */
package ro.altalia.datix.ui.categories

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.repositories.CategoryRepository
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class CategoriesViewModel(
    private val categoryRepository: CategoryRepository,
    private val incidentRepository: IncidentRepository
) : CoroutineViewModel() {

    private val _state =
        MediatorLiveData<State>()
    val state: LiveData<State> get() = _state

    private val source = incidentRepository.currentCategory

    private val handler = Handler()

    init {
        // register for events that affect the state
        _state.addSource(source) { currentCategory ->
            // load the categories async, then compute the new state and 'post' it to the UI
            launch {
                // The two loads run one after another, since each is awaited before the next
                // starts.
                val categories = categoryRepository.getCategoriesAsync().await()
                val oldState = State(null, categories, categoryRepository.getOtherCategoriesAsync().await())
                // switch back to the handler's thread to compute and 'post' the new state
                handler.post { _state.postValue(computeNewState(currentCategory, oldState)) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        _state.removeSource(source)
        // Removes posts still queued on the handler, so none of them sets state after clearing.
        handler.removeCallbacksAndMessages(null)
    }

    fun saveState(newCategory: Category?) {
        launch {
            incidentRepository.saveCategoryAsync(newCategory).await()
        }
    }

    fun updateState(newCurrent: Category?) {
        // Does nothing before the first State arrives, because the value is only ever set through
        // postValue.
        _state.value?.let { oldState ->
            val newState = computeNewState(newCurrent, oldState)
            _state.postValue(newState)
        }
    }

    private fun computeNewState(
        newCurrent: Category?,
        oldState: State
    ): State {
        oldState.categories.forEach {
            // Flags are changed on the existing objects in place; a null newCurrent selects only
            // the items whose category is null.
            it.isSelected = it.category == newCurrent?.category
        }
        oldState.otherCategories.forEach {
            it.isSelected = it.category == newCurrent?.category
        }
        return State(newCurrent, oldState.categories, oldState.otherCategories)
    }

}
