/*
 * Fetches JSON from a versioned HTTP service and decodes it into the app's model types. Each
 * suspend call builds a path under base plus "/v1/", sends a GET and lets content negotiation
 * decode the body, choosing series or movie paths from the Movie's type.
 */
package app.minenex

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Ignores unknown keys: /v1/series/{id} is read both as a Movie and as Details. */
val jsonCodec = Json { ignoreUnknownKeys = true }

class Api(private val base: String) {
    private val client = HttpClient {
        // Non-2xx responses throw instead of being decoded.
        expectSuccess = true
        install(ContentNegotiation) { json(jsonCodec) }
        install(HttpTimeout) { requestTimeoutMillis = 15_000 }
    }

    /**
     * Trimming keeps a base ending in "/" from giving "//v1/".
     */
    private fun url(path: String) = base.trimEnd('/') + "/v1/" + path

    suspend fun home(): Home =
        client.get(url("home")).body()

    suspend fun search(q: String): Results =
        client.get(url("search")) { parameter("q", q) }.body()

    suspend fun detail(m: Movie): Movie {
        val path = if (m.type == "series") "series" else "movies"
        return client.get(url("$path/${m.id}")).body()
    }

    suspend fun seasons(m: Movie): Details =
        client.get(url("series/${m.id}")).body()

    suspend fun episodes(m: Movie, s: Int): Episodes =
        client.get(url("series/${m.id}/seasons/$s")).body()

    /**
     * s and e default to 1, and are ignored unless the type is "series".
     */
    suspend fun streams(m: Movie, s: Int = 1, e: Int = 1): Streams {
        val path = if (m.type == "series") {
            "series/${m.id}/episodes/$s/$e/streams"
        } else {
            "movies/${m.id}/streams"
        }
        return client.get(url(path)).body()
    }

    fun close() = client.close()
}
