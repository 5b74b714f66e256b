/*
 * Holds the in-memory photo list for the photos screen. It loads the list once from the
 * repository, decoding the stored bodies to bitmaps, then edits that list in place and writes it
 * back when savePhotos is called.
 */
package ro.altalia.datix.ui.photos

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.contracts.PhotoContent
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.tools.decodeToBitmap
import ro.altalia.datix.ui.common.CoroutineViewModel

class PhotosViewModel(
    private val incidentRepository: IncidentRepository
) : CoroutineViewModel() {
    private val _photos = MediatorLiveData<ArrayList<PhotoContent>>()
    val photos: LiveData<ArrayList<PhotoContent>>
        get() = _photos

    init {
        val photoContents = incidentRepository.photos

        _photos.addSource(photoContents) {
            val decodedContent = it.map { photo ->
                PhotoContent(bitmap = photo.body.decodeToBitmap(), description = photo.description)
            }

            _photos.postValue(ArrayList(decodedContent))
            // Removing the source after its first emission means later repository updates never
            // overwrite the in-memory edits.
            _photos.removeSource(photoContents)
        }
    }

    fun addPhoto(photo: PhotoContent) {
        // The current list is mutated in place and posted again; if nothing has loaded yet, a new
        // list starts. With two photos already held, a third add is ignored.
        val list = _photos.value ?: arrayListOf()
        if (list.size == 2)
            return

        list.add(photo)

        _photos.postValue(list)
    }

    fun removePhoto(photo: PhotoContent) {
        val list = _photos.value ?: arrayListOf()
        if (list.isEmpty())
            return

        list.remove(photo)
        _photos.postValue(list)
    }

    fun savePhotos() {
        launch(coroutineContext) {
            // Nothing is saved before the first value arrives.
            val data = _photos.value ?: return@launch
            incidentRepository.updatePhotosAsync(list = data).await()
        }
    }
}
