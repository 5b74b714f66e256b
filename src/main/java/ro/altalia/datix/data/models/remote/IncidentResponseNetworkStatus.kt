/*
 * Marks whether an incident network pass ran or found no internet.
 */
package ro.altalia.datix.data.models.remote

enum class IncidentResponseNetworkStatus {
    SUCCESS, NO_INTERNET
}
