/*
 * Stand-in for the incident server, which cannot be reached from here: a small HTTP server on this
 * machine (JDK HttpServer + Gson) under a login URL that passes the app's URL check. It issues
 * tokens, accepts only the ones it issued and has not revoked, takes the incident POST, checks the
 * payload, stores it and answers an IncidentResponse built from it, and revokes a token on logout.
 */
package incidentserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class IncidentServer : Closeable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    private val tokens = mutableSetOf<String>()
    private val ids = AtomicInteger(1000)

    /** Every incident accepted, as posted. */
    val incidents = CopyOnWriteArrayList<JsonObject>()

    val loginUrl get() = "http://localhost:${http.address.port}/$PATH"

    companion object {
        const val PATH = "customer-portal.example"
        private val SEVERITY = Regex("LOH0(0[1-9]|1[0-5])")
    }

    init {
        http.createContext("/$PATH/auth/token") { exchange ->
            val token = "Bearer " + UUID.randomUUID()
            synchronized(tokens) { tokens.add(token) }
            exchange.answer(200, token)
        }
        http.createContext("/$PATH/auth/logout") { exchange ->
            val revoked = synchronized(tokens) { tokens.remove(exchange.requestHeaders.getFirst("Authorization")) }
            if (revoked) exchange.answer(200, "") else exchange.answer(401, "Invalid token")
        }
        http.createContext("/$PATH/capture/api/incidents/mobile/sawtak/v1") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")
            when {
                exchange.requestMethod != "POST" -> exchange.answer(405, "POST only")
                synchronized(tokens) { token !in tokens } -> exchange.answer(401, "Invalid token")
                else -> {
                    val incident = try {
                        gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    val problem = incident?.let { check(it) } ?: "The body is not a JSON object"
                    if (problem.isNotEmpty()) {
                        exchange.answer(400, problem)
                    } else {
                        incidents.add(incident)
                        exchange.answer(200, gson.toJson(response(incident!!)))
                    }
                }
            }
        }
        http.start()
    }

    /** A token as the portal's login page would hand it to the phone. */
    fun login(): String = URL("$loginUrl/auth/token").readText()

    fun isValid(token: String) = synchronized(tokens) { token in tokens }

    /** What is wrong with an incident payload, or "" when nothing is. */
    private fun check(incident: JsonObject): String {
        fun text(name: String) = incident.get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val date = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { isLenient = false }.parse(text("datetime"))
        } catch (e: Exception) {
            null
        }
        val contacts = incident.getAsJsonArray("contacts")
        val description = incident.getAsJsonObject("description")
        val voice = description?.getAsJsonObject("voice")?.get("body")?.asString
        return when {
            text("category").isBlank() -> "Missing category"
            !SEVERITY.matches(text("severity")) -> "Unknown severity"
            date == null -> "Bad datetime"
            contacts == null || contacts.size() == 0 -> "No contacts"
            contacts.any { it.asJsonObject.get("name")?.asString.isNullOrBlank() ||
                    it.asJsonObject.get("personType")?.asString !in listOf("Patient", "Staff", "Other") } -> "Bad contact"
            voice != null -> if (isFlac(voice)) "" else "The voice description is not FLAC"
            description?.get("text")?.asString.isNullOrBlank() -> "Missing description"
            else -> ""
        }
    }

    private fun isFlac(base64: String) = try {
        String(Base64.getDecoder().decode(base64).copyOf(4), Charsets.US_ASCII) == "fLaC"
    } catch (e: IllegalArgumentException) {
        false
    }

    private fun response(incident: JsonObject): Map<String, Any> {
        val (date, time) = incident.get("datetime").asString.split(" ")
        val initials = incident.getAsJsonArray("contacts").joinToString("") {
            it.asJsonObject.get("name").asString.take(1).uppercase()
        }
        return mapOf(
            "id" to ids.incrementAndGet(),
            "severity" to incident.get("severity").asString,
            "category" to incident.get("category").asString,
            "location" to (incident.get("location")?.asString ?: ""),
            "datetime" to date,
            "time" to time,
            "initials" to initials,
            "showDocument" to "false",
            "anonymous" to incident.get("anonymously").asInt.toString()
        )
    }

    private fun HttpExchange.answer(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
    }

    override fun close() = http.stop(0)
}
