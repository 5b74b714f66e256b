/*
 * Tallies a batch of incidents; its three outcome counters start at zero and are mutable.
 */
package ro.altalia.datix.data.models.remote

data class IncidentsResponse(
    val totalIncidents: Int,
    var incidentResponseNetworkStatus: IncidentResponseNetworkStatus,
    var successfulIncidents: Int = 0,
    var failIncidents: Int = 0,
    var pendingIncidents: Int = 0
)
