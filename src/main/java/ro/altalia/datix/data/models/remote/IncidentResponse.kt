/*
 * Holds one incident read from the server; only id is numeric, and even showDocument and anonymous
 * are strings.
 */
package ro.altalia.datix.data.models.remote

data class IncidentResponse(
    val id: Int,
    val severity: String,
    val category: String,
    val location: String,
    val datetime: String,
    val time: String,
    val initials: String,
    val showDocument: String,
    val anonymous: String
)
