/*
 * Loads the other categories once when the view model is created, drops the first entry, and
 * stores the result in two places: as a full list kept for searching and as the list shown to
 * observers. Search queries filter the full list into the shown list after a 300 ms delay. A query
 * sent before loading finishes does nothing, because the full list has no value yet.
 */
package ro.altalia.datix.ui.categories

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.Locale
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.repositories.CategoryRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class OtherCategoriesFragmentViewModel(
    private val categoriesRepository: CategoryRepository
) : CoroutineViewModel() {
    private val handler = Handler()

    private val _categoriesList = MutableLiveData<List<Category>>()
    val categoriesList: LiveData<List<Category>>
        get() = _categoriesList

    private val _allCategories = MutableLiveData<List<Category>>()

    init {
        launch(coroutineContext) {
            var list = categoriesRepository.getOtherCategoriesAsync().await()
            if (list.isNotEmpty()) {
                // Drop the first entry
                list = list.subList(1, list.size)
            }
            _allCategories.postValue(list)
            _categoriesList.postValue(list)
        }
    }

    fun inputSearchQuery(query: String) {
        _allCategories.value?.let {
            // Each new query cancels the filter still waiting to run, so only the last query typed
            // within 300 ms is applied.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                // Both texts are lowercased and trimmed, so a blank query matches every category
                // and brings back the full list.
                _categoriesList.postValue(it.filter { category ->
                    category.text!!.toLowerCase(Locale.getDefault()).trim().contains(
                        query.toLowerCase(Locale.getDefault()).trim()
                    )
                })
            }, 300)
        }
    }
}
