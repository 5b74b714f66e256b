/*
 * Gives subclasses a coroutine scope that runs launched work on the IO dispatcher under one shared
 * job, and cancels that job when the view model is cleared.
 */
package ro.altalia.datix.ui.common

import androidx.lifecycle.ViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class CoroutineViewModel : ViewModel(), CoroutineScope {

    private val _job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + _job


    override fun onCleared() {
        super.onCleared()
        _job.cancel()
    }


}
