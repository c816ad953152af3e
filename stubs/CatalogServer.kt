/*
 * Stand-in for the catalog service that the app reads through Api.kt, which is not available here.
 * A small server on the JDK's HTTP server, on this machine's loopback only, that computes every
 * /v1 answer from one data file (stubs/catalog.json), serves the art in stubs/art/ and, as every
 * stream, a PCM WAV that it builds itself. Unknown titles, seasons and episodes answer 404.
 * Start: CatalogServerKt <port> (0 takes a free port).
 */
package app.minenex.stubs

import app.minenex.Episode
import app.minenex.Episodes
import app.minenex.Home
import app.minenex.Movie
import app.minenex.Results
import app.minenex.Season
import app.minenex.Section
import app.minenex.Stream
import app.minenex.Streams
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Each title object in catalog.json is decoded twice, once as the app's Movie and once as an Entry
 * holding its sources and seasons, and both are kept by id. handle splits the request path into
 * decoded segments and matches them, by segment count and fixed segments, to one JSON answer; a
 * title of the wrong type gives no answer. Art and stream addresses are built from the request's
 * Host header, so they point back at whichever address the client used. Stream addresses carry a
 * source index and, for episodes, a season and episode tag, but every one serves the same tone.
 */
@Serializable
private data class Source(val provider: String, val name: String, val protocol: String = "http")

@Serializable
private data class StubSeason(val season_number: Int, val name: String = "", val episodes: List<Episode> = emptyList())

@Serializable
private data class Entry(val sources: List<Source> = emptyList(), val seasons: List<StubSeason> = emptyList())

@Serializable
private data class StubSection(val id: String, val title: String, val items: List<String>)

@Serializable
private data class Data(val featured: String, val sections: List<StubSection>, val titles: List<JsonObject>)

private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

class CatalogServer(private val dir: File, port: Int) {
    private val data = json.decodeFromString<Data>(File(dir, "catalog.json").readText())
    private val titles = data.titles.associate { json.decodeFromJsonElement(Movie.serializer(), it).let { m -> m.id to (m to json.decodeFromJsonElement(Entry.serializer(), it)) } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port get() = server.address.port
    val url get() = "http://localhost:$port"

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val base = "http://" + ex.requestHeaders.getFirst("Host")
        val path = ex.requestURI.path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        fun movie(id: String, series: Boolean) = titles[id]?.takeIf { (m) -> (m.type == "series") == series }?.let { (m, e) -> art(m, base) to e }
        fun season(e: Entry?, s: String) = e?.seasons?.firstOrNull { it.season_number.toString() == s }
        fun streams(id: String, sources: List<Source>, tag: String) =
            Streams(sources.mapIndexed { i, src -> Stream(src.provider, src.name, "$base/media/$id$tag-$i.wav", src.protocol) })
        val body: String? = when {
            path == listOf("v1", "home") -> json.encodeToString(
                Home(titles[data.featured]?.let { art(it.first, base) }, data.sections.map { s -> Section(s.id, s.title, s.items.mapNotNull { titles[it]?.let { (m) -> art(m, base) } }) })
            )
            path == listOf("v1", "search") -> {
                val q = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("q=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") }.orEmpty()
                json.encodeToString(Results(titles.values.map { it.first }.filter { it.title.contains(q.trim(), ignoreCase = true) }.map { art(it, base) }))
            }
            path.size == 3 && path[1] == "movies" -> movie(path[2], false)?.let { json.encodeToString(it.first) }
            path.size == 3 && path[1] == "series" -> movie(path[2], true)?.let { (m, e) ->
                json.encodeToString(JsonObject(json.encodeToJsonElement(m) as JsonObject + ("seasons" to json.encodeToJsonElement(e.seasons.map { Season(it.season_number, it.name) }))))
            }
            path.size == 5 && path[3] == "seasons" -> season(movie(path[2], true)?.second, path[4])?.let { json.encodeToString(Episodes(it.episodes)) }
            path.size == 4 && path[1] == "movies" && path[3] == "streams" -> movie(path[2], false)?.let { json.encodeToString(streams(path[2], it.second.sources, "")) }
            path.size == 7 && path[3] == "episodes" && path[6] == "streams" -> movie(path[2], true)?.second?.let { e ->
                season(e, path[4])?.episodes?.firstOrNull { it.episode_number.toString() == path[5] }?.let {
                    json.encodeToString(streams(path[2], e.sources, "-s${path[4]}e${path[5]}"))
                }
            }
            else -> null
        }
        val file = if (path.firstOrNull() == "art") File(dir, path.joinToString("/")).takeIf { path.size == 2 && it.isFile } else null
        when {
            body != null -> send(ex, 200, "application/json; charset=utf-8", body.toByteArray())
            file != null -> send(ex, 200, "image/png", file.readBytes())
            path.size == 2 && path[0] == "media" && path[1].endsWith(".wav") -> send(ex, 200, "audio/wav", wav)
            else -> send(ex, 404, "text/plain", "No encontrado".toByteArray())
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Art paths in the data file become addresses on this server. */
    private fun art(m: Movie, base: String) = m.copy(poster = m.poster?.let { "$base/$it" }, backdrop = m.backdrop?.let { "$base/$it" })

    /** Three minutes of a quiet 440 Hz tone: 16-bit mono PCM at 8 kHz, with its RIFF header. */
    private val wav: ByteArray by lazy {
        val rate = 8000
        val samples = rate * 180
        ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
            for (i in 0 until samples) putShort((2000 * sin(2 * Math.PI * 440 * i / rate)).toInt().toShort())
        }.array()
    }
}

fun main(args: Array<String>) {
    val server = CatalogServer(File("stubs"), args.firstOrNull()?.toInt() ?: 8099)
    println("Catalog stub: ${server.url}")
}
