/*
 * Fetches the other categories only when setOtherCategories is called, drops the first entry, and
 * posts the rest to observers. It has no search step. Each call fetches the list again.
 */
package ro.altalia.datix.ui.categories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.repositories.CategoryRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class OtherCategoryFragmentViewModel(
    private val categoriesRepository: CategoryRepository
) : CoroutineViewModel() {

    private val _categoriesList: MutableLiveData<List<Category>> = MutableLiveData()
    val categoriesList: LiveData<List<Category>>
        get() = _categoriesList

    fun setOtherCategories() {
        launch(coroutineContext) {
            var list = categoriesRepository.getOtherCategoriesAsync().await()
            // subList(1, size) would throw on an empty list, so it is skipped. For example, [A, B,
            // C] becomes [B, C], and [A] becomes an empty list.
            if (list.isNotEmpty()) {
                // Drop the first entry
                list = list.subList(1, list.size)
            }
            _categoriesList.postValue(list)
        }
    }
}
