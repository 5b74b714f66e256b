/*
 * Builds screen view models on demand, giving each one freshly made repositories wired to DAOs
 * from the given database. On each request, create first checks that a database was supplied. It
 * then takes the first branch whose class fits the requested type and constructs that model with
 * the repositories it needs. Every IncidentRepository built here reuses the factory's single FLAC
 * audio converter, while all other repositories are new on each call.
 */
package ro.altalia.datix.ui.common

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.model.AudioFormat
import ro.altalia.datix.data.repositories.AccountRepository
import ro.altalia.datix.data.repositories.CategoryRepository
import ro.altalia.datix.data.repositories.EndPointRepository
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.data.repositories.PersonRepository
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.ui.MainViewModel
import ro.altalia.datix.ui.audit.AuditLogViewModel
import ro.altalia.datix.ui.categories.CategoriesViewModel
import ro.altalia.datix.ui.categories.OtherCategoriesFragmentViewModel
import ro.altalia.datix.ui.describe.DescribeViewModel
import ro.altalia.datix.ui.describetext.DescribeTextViewModel
import ro.altalia.datix.ui.describevoice.DescribeVoiceViewModel
import ro.altalia.datix.ui.details.DetailsViewModel
import ro.altalia.datix.ui.login.viewmodels.LoginActivityViewModel
import ro.altalia.datix.ui.login.viewmodels.LoginFragmentViewModel
import ro.altalia.datix.ui.pending.PendingViewModel
import ro.altalia.datix.ui.persons.PersonsViewModel
import ro.altalia.datix.ui.photos.PhotosViewModel
import ro.altalia.datix.ui.review.ReviewViewModel

/**
 * The database may be null when the factory is built; the null check waits until a view model is
 * actually requested.
 */
class ViewModelFactory(private val dataBase: DataBase?, context: Context) : ViewModelProvider.Factory {

    /**
     * Built once per factory from the given context and passed to every IncidentRepository this
     * factory creates, so they all share one converter set to FLAC.
     */
    val audioConverter: AndroidAudioConverter = AndroidAudioConverter.with(context).setFormat(AudioFormat.FLAC)

    /**
     * Returns a new instance on every call, and repositories are not kept between calls, so two
     * view models built here hold separate repository objects.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {

        // Fails before any repository is built on top of a missing database.
        if (dataBase == null) {
            throw IllegalArgumentException("DataBase can not be null")
        }

        // isAssignableFrom is true when the listed class equals modelClass or extends it. Branches
        // are therefore tried top to bottom and the first match wins: a request for a supertype
        // shared by several view models gets the first one listed. The unchecked cast to T relies
        // on that match, and a class that matches no branch gets an IllegalArgumentException.
        return when {

            modelClass.isAssignableFrom(LoginActivityViewModel::class.java) -> {
                LoginActivityViewModel(
                        AccountRepository(dataBase.accountDao())
                ) as T
            }

            // Unlike the activity-level login model, the fragment also gets endpoint storage
            // alongside account storage.
            modelClass.isAssignableFrom(LoginFragmentViewModel::class.java) -> {
                LoginFragmentViewModel(
                        AccountRepository(dataBase.accountDao()),
                        EndPointRepository(dataBase.endPointDao())
                ) as T
            }

            modelClass.isAssignableFrom(PersonsViewModel::class.java) -> {
                PersonsViewModel(
                        PersonRepository(dataBase.personTypeDao()),
                        IncidentRepository(dataBase.incidentDao(), audioConverter)
                ) as T
            }

            modelClass.isAssignableFrom(CategoriesViewModel::class.java) -> {
                CategoriesViewModel(
                        CategoryRepository(dataBase.categoryDao()),
                        IncidentRepository(dataBase.incidentDao(), audioConverter)
                ) as T
            }

            modelClass.isAssignableFrom(DetailsViewModel::class.java) -> {
                DetailsViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter)
                ) as T
            }

            modelClass.isAssignableFrom(DescribeViewModel::class.java) -> {
                DescribeViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter)
                ) as T
            }

            modelClass.isAssignableFrom(PhotosViewModel::class.java) -> {
                PhotosViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter)
                ) as T
            }

            // The review, audit log and pending models take the same pair of incident and account
            // repositories.
            modelClass.isAssignableFrom(ReviewViewModel::class.java) -> {
                ReviewViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter),
                        AccountRepository(dataBase.accountDao())
                ) as T
            }

            modelClass.isAssignableFrom(AuditLogViewModel::class.java) -> {
                AuditLogViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter),
                        AccountRepository(dataBase.accountDao())
                ) as T
            }

            modelClass.isAssignableFrom(PendingViewModel::class.java) -> {
                PendingViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter),
                        AccountRepository(dataBase.accountDao())
                ) as T
            }

            // The main model is the only one given all four repository kinds.
            modelClass.isAssignableFrom(MainViewModel::class.java) -> {
                MainViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter),
                        AccountRepository(dataBase.accountDao()),
                        PersonRepository(dataBase.personTypeDao()),
                        CategoryRepository(dataBase.categoryDao())
                ) as T
            }

            modelClass.isAssignableFrom(DescribeTextViewModel::class.java) -> {
                DescribeTextViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter)
                ) as T
            }

            modelClass.isAssignableFrom(DescribeVoiceViewModel::class.java) -> {
                DescribeVoiceViewModel(
                        IncidentRepository(dataBase.incidentDao(), audioConverter)
                ) as T
            }

            // Gets category data only, unlike CategoriesViewModel, which also receives incident
            // data.
            modelClass.isAssignableFrom(OtherCategoriesFragmentViewModel::class.java) -> {
                OtherCategoriesFragmentViewModel(
                        CategoryRepository(dataBase.categoryDao())
                ) as T
            }

            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
