/*
 * Three Compose screens turn a list of Movie into a LazyColumn: explore (genre grid or search
 * results), catalog (one content type, by genre section or flat grid) and watchlist. Each screen
 * keeps its filters as remembered local state, and the string "all" means no filter. Tiles, chips
 * and headers write that state through callbacks, which causes recomposition and a fresh filtered
 * list. Opening a title is always handed to the caller's onOpen. Grids come from chunking lists
 * into fixed column counts, wider on TV.
 */
package app.minenex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Explore — browse by genre or search results.
// ---------------------------------------------------------------------------
@Composable
fun ExploreScreen(
    tv: Boolean, query: String, results: List<Movie>?, catalog: List<Movie>,
    onQueryChange: (String) -> Unit, onOpen: (Movie) -> Unit
) {
    // Holds "all" or a value compared with Movie.type. It is not reset when the query or genre
    // changes.
    var filter by remember { mutableStateOf("all") }
    var selectedGenre by remember { mutableStateOf<String?>(null) }
    val pad = screenPadding(tv)
    // Genres appear in first-seen order across the catalog and are recomputed only when the
    // catalog instance changes.
    val allGenres = remember(catalog) { catalog.flatMap { it.genres }.distinct() }
    // One cover per genre, preferring titles not already used for another genre.
    val genreCovers = remember(catalog, allGenres) {
        // taken is shared across all genres so covers spread out. If movies A and B both have
        // Drama and Comedy, Drama gets A and Comedy gets B. Once every match is taken, the
        // fallback reuses the genre's first match.
        val taken = mutableSetOf<Movie>()
        allGenres.mapNotNull { g ->
            val pick = catalog.filter { g in it.genres }.firstOrNull { it !in taken }
                ?: catalog.filter { g in it.genres }.firstOrNull()
            pick?.let { taken.add(it); g to it }
        }.toMap()
    }

    // A null raw means the genre grid is shown. A non-blank query wins over a selected genre. When
    // results is null, a case-insensitive match on the trimmed query against titles is used
    // instead.
    val raw = when {
        query.isNotBlank() -> results ?: catalog.filter { it.title.contains(query.trim(), true) }
        selectedGenre != null -> catalog.filter { selectedGenre in it.genres }
        else -> null
    }
    // The type filter stays null when raw is null, so it never hides the genre grid.
    val filtered = raw?.filter { filter == "all" || it.type == filter }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ExploreHeader(tv) }
        item { ExploreSearchBar(pad, query, onQueryChange, filter) { filter = it } }

        if (filtered == null) {
            item { ExploreGenreHeader(pad) }
            // Rows hold 4 genres on TV and 2 on phones, and the last row may be shorter.
            val rows = allGenres.chunked(if (tv) 4 else 2)
            items(rows) { row ->
                Row(
                    Modifier.padding(horizontal = pad).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    row.forEach { g ->
                        GenreTile(g, genreCovers[g], if (tv) Modifier.width(200.dp) else Modifier.weight(1f)) {
                            selectedGenre = g
                        }
                    }
                    // On phones a short last row is padded with weighted spacers so a lone tile
                    // keeps half the width. For example, 3 genres give rows [2] and [1], and the
                    // second row gets one spacer.
                    if (!tv) repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        } else {
            item {
                // The header gets a callback that writes selectedGenre, so changing the genre from
                // here swaps the listed results.
                ExploreResultsHeader(pad, filtered, query, selectedGenre) { selectedGenre = it }
            }
            if (filtered.isEmpty()) item { EmptyExplore() }
            // Keys must be unique within a LazyColumn, so two movies with the same id in filtered
            // would fail at runtime.
            items(filtered, key = { it.id }) { movie ->
                ResultRow(movie, Modifier.padding(horizontal = pad)) { onOpen(movie) }
            }
        }
    }
}

@Composable
private fun GenreTile(name: String, cover: Movie?, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.height(84.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
    ) {
        cover?.let { Artwork(it, Modifier.fillMaxSize(), small = true) }
        // The overlay runs from nearly opaque at the start edge to translucent, keeping the label
        // over the artwork readable.
        Box(Modifier.matchParentSize().background(
            Brush.horizontalGradient(listOf(Color(0xE6101010), Color(0x55101010)))
        ))
        Text(name, color = MinenexColors.Ivory, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp))
    }
}

@Composable
private fun ResultRow(movie: Movie, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Artwork(movie, Modifier.width(76.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(movie.title, color = MinenexColors.Ivory, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            MetaRow(movie, null)
            // isNullOrBlank carries a contract, so overview is smart-cast to non-null in the Text
            // call.
            if (!movie.overview.isNullOrBlank())
                Text(movie.overview, color = MinenexColors.Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ---------------------------------------------------------------------------
// Catalog — one section per genre, or a flat grid.
// ---------------------------------------------------------------------------
@Composable
fun CatalogScreen(
    title: String, type: String, tv: Boolean,
    catalog: List<Movie>, onOpen: (Movie) -> Unit
) {
    val pad = screenPadding(tv)
    // Only movies of this screen's type are listed, and the genre chips come from those movies
    // alone.
    val items = remember(catalog, type) { catalog.filter { it.type == type } }
    val genres = remember(items) { items.flatMap { it.genres }.distinct() }
    // Keyed on type, so switching screens resets the chip to "all" rather than keeping a genre
    // from another type.
    var activeGenre by remember(type) { mutableStateOf("all") }
    val cols = if (tv) 6 else 3

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)) {
        item { CatalogHeader(title, tv) }
        if (items.isEmpty()) item { EmptyCatalog(type, title) }
        else {
            item { GenreFilterRow(genres, activeGenre, pad) { activeGenre = it } }
            // Sections are used only for "all" when genres exist. If no item has a genre, the flat
            // branch lists every item because "all" passes all.
            if (activeGenre == "all" && genres.isNotEmpty()) {
                items(genres) { genre ->
                    GenreSection(genre, title, tv, pad, items, onOpen)
                }
            } else {
                val flat = items.filter { activeGenre == "all" || activeGenre in it.genres }
                val rows = flat.chunked(cols)
                items(rows) { row ->
                    MovieGridRow(row, pad, cols, tv) { onOpen(it) }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Watchlist
// ---------------------------------------------------------------------------
@Composable
fun WatchlistScreen(tv: Boolean, items: List<Movie>, onOpen: (Movie) -> Unit) {
    val pad = screenPadding(tv)
    // Unlike the catalog filter, this one is not keyed and persists while the screen stays
    // composed.
    var filter by remember { mutableStateOf("all") }
    val filtered = items.filter { filter == "all" || it.type == filter }
    val cols = if (tv) 6 else 3

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { WatchlistHeader(tv) }
        item { WatchlistFilterRow(pad, filter) { filter = it } }
        // When empty, chunked yields no rows, so the placeholder is the only content below the
        // filter row.
        if (filtered.isEmpty()) item { EmptyWatchlist() }
        val rows = filtered.chunked(cols)
        items(rows) { row -> MovieGridRow(row, pad, cols, tv) { onOpen(it) } }
    }
}

@Composable
private fun CatalogHeader(title: String, tv: Boolean) {
    Text(
        title,
        color = MinenexColors.Ivory,
        fontSize = if (tv) 30.sp else 26.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.statusBarsPadding().padding(horizontal = screenPadding(tv)).padding(top = 20.dp, bottom = 12.dp),
    )
}

@Composable
private fun ExploreHeader(tv: Boolean) = CatalogHeader("Explorar", tv)

@Composable
private fun WatchlistHeader(tv: Boolean) = CatalogHeader("Mi lista", tv)

@Composable
private fun ExploreSearchBar(pad: Dp, query: String, onQueryChange: (String) -> Unit, filter: String, onFilter: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = pad),
            placeholder = { Text("Buscar títulos", color = MinenexColors.Muted) },
            leadingIcon = { MinenexIcon(IconKind.Search, MinenexColors.Muted, 18.dp) },
            singleLine = true,
        )
        WatchlistFilterRow(pad, filter, onFilter)
    }
}

@Composable
private fun ExploreGenreHeader(pad: Dp) {
    Text(
        "GÉNEROS",
        color = MinenexColors.Muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 2.5.sp,
        modifier = Modifier.padding(horizontal = pad).padding(top = 20.dp, bottom = 12.dp),
    )
}

/** What is listed (the query wins over the genre) and the count; back passes null to clear the genre. */
@Composable
private fun ExploreResultsHeader(pad: Dp, results: List<Movie>, query: String, genre: String?, onGenre: (String?) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = pad).padding(top = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (genre != null) IconButton(onClick = { onGenre(null) }) { BackIcon() }
        Text(
            if (query.isNotBlank()) "“${query.trim()}”" else genre.orEmpty(),
            color = MinenexColors.Ivory,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        Text("${results.size} títulos", color = MinenexColors.Muted, fontSize = 12.sp)
    }
}

@Composable
private fun EmptyExplore() = EmptyText("Sin resultados.")

@Composable
private fun EmptyCatalog(type: String, title: String) =
    EmptyText(if (type == "series") "Aún no hay series en el catálogo." else "Aún no hay ${title.lowercase()} en el catálogo.")

@Composable
private fun EmptyWatchlist() = EmptyText("Tu lista está vacía.")

@Composable
private fun EmptyText(text: String) {
    Text(text, color = MinenexColors.Muted, fontSize = 13.sp, modifier = Modifier.padding(20.dp))
}

/** "Todo" ("all") and then each genre. */
@Composable
private fun GenreFilterRow(genres: List<String>, active: String, pad: Dp, onSelect: (String) -> Unit) =
    ChipRow(listOf("all" to "Todo") + genres.map { it to it }, active, pad, onSelect)

@Composable
private fun WatchlistFilterRow(pad: Dp, filter: String, onFilter: (String) -> Unit) = ChipRow(typeFilters, filter, pad, onFilter)

/** A scrolling row of chips, each a value and its label; the active one is gold. */
@Composable
private fun ChipRow(chips: List<Pair<String, String>>, active: String, pad: Dp, onSelect: (String) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(chips, key = { it.first }) { (value, label) ->
            val on = value == active
            Text(
                label,
                color = if (on) MinenexColors.Black else MinenexColors.Ivory,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (on) MinenexColors.Gold else MinenexColors.Surface)
                    .clickable { onSelect(value) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/** A Section with a row of the PosterCards of that genre. */
@Composable
private fun GenreSection(genre: String, title: String, tv: Boolean, pad: Dp, items: List<Movie>, onOpen: (Movie) -> Unit) {
    Section(kicker = title, title = genre, tv = tv) {
        LazyRow(contentPadding = PaddingValues(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(items.filter { genre in it.genres }, key = { it.id }) { movie -> PosterCard(movie, tv) { onOpen(movie) } }
        }
    }
}

/** One grid row of cols cards; weighted spacers keep a short row's cards as wide as the others. */
@Composable
private fun MovieGridRow(row: List<Movie>, pad: Dp, cols: Int, tv: Boolean, onOpen: (Movie) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = pad),
        horizontalArrangement = Arrangement.spacedBy(if (tv) 30.dp else 10.dp),
    ) {
        row.forEach { m -> PosterCard(m, false, Modifier.weight(1f), tv) { onOpen(m) } }
        repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
