/*
 * Renders a title's detail page as one lazy list: a full-bleed hero, a play button and a list
 * toggle, three underline tabs, and then the body of the selected tab. DetailScreen keeps only the
 * tab index itself. Seasons, episodes, streams, the active season and episode, and the busy flag
 * all come from the caller, and every choice goes back out through the callbacks. The caller must
 * therefore load new episodes or streams and recompose with them. Tab 0 shows a season picker and
 * episode rows for series, then the stream list once an episode is active (or straight away for
 * films); tab 1 shows a facts table; any other index lays out related titles in fixed-width rows.
 */
package app.minenex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

@Composable
fun DetailScreen(
    movie: Movie,
    tv: Boolean,
    inList: Boolean,
    seasons: List<Season>,
    episodes: List<Episode>,
    streams: List<Stream>,
    busy: Boolean,
    activeSeason: Int,
    activeEpisode: Int?,
    related: List<Movie>,
    playLabel: String,
    onBack: () -> Unit,
    onToggleList: () -> Unit,
    onPlayPrimary: () -> Unit,
    onSelectSeason: (Int) -> Unit,
    onSelectEpisode: (Int) -> Unit,
    onPlayStream: (Stream) -> Unit,
    onOpen: (Movie) -> Unit,
) {
    // Content branches only on the type string "series"; the tv flag changes layout and sizes,
    // never which sections appear.
    val isSeries = movie.type == "series"
    val gutter = screenPadding(tv)
    // Keyed on movie.id, so opening another title through onOpen starts again on the first tab
    // instead of keeping the previous page's index.
    var tab by remember(movie.id) { mutableIntStateOf(0) }
    // The label order must match the when branches below: index 0 is episodes or sources, 1 is
    // details, and anything else is related titles.
    val tabs = listOf(if (isSeries) "Episodios" else "Fuentes", "Detalles", "Relacionadas")

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        // Hero full-bleed (con back/logo dentro).
        item { DetailHeader(movie, tv, onBack) }

        // Play + volver a la lista, y debajo las pestañas.
        item {
            Column(
                modifier = Modifier
                    .padding(horizontal = gutter, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Both children take weight 1f, so the play button and the list toggle split
                    // the row width evenly.
                    GoldButton(playLabel, onPlayPrimary, modifier = Modifier.weight(1f))
                    // A Text styled as a button. Clip comes before clickable so the ripple stays
                    // inside the rounded border, and padding comes after it so the padded area is
                    // also tappable.
                    Text(
                        text = if (inList) "✓  En mi lista" else "＋  Volver a la Lista",
                        color = MinenexColors.Ivory,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(4.dp))
                            .border(1.dp, MinenexColors.Border, RoundedCornerShape(4.dp))
                            .clickable(onClick = onToggleList)
                            .padding(vertical = 13.dp),
                    )
                }
                // The tab setter is the only state change made in this screen; every other
                // interaction is handed to the caller.
                UnderlineTabs(tabs, tab, { tab = it })
            }
        }

        // Tab content is emitted straight into the LazyColumn scope, so switching tabs replaces
        // the list items below the header.
        when (tab) {
            0 -> {
                // A series with no seasons skips the picker and episode rows and falls through to
                // the stream section.
                if (isSeries && seasons.isNotEmpty()) {
                    item {
                        SeasonPicker(
                            seasons,
                            activeSeason,
                            onSelectSeason,
                            modifier = Modifier
                                .padding(horizontal = gutter)
                                .padding(top = 28.dp, bottom = 14.dp),
                        )
                    }
                    // Lazy list keys must be unique, so episode numbers must not repeat within the
                    // list passed in.
                    items(episodes, key = { "e${it.episode_number}" }) { ep ->
                        EpisodeRow(movie, ep, ep.episode_number == activeEpisode, Modifier.padding(horizontal = gutter), { onSelectEpisode(ep.episode_number) })
                    }
                }
                // Films always show sources; a series shows them only after an episode is chosen,
                // because a null activeEpisode means no stream section at all.
                if (!isSeries || activeEpisode != null) {
                    item {
                        Column(
                            modifier = Modifier
                                .padding(horizontal = gutter)
                                .padding(top = 16.dp, bottom = 10.dp),
                        ) {
                            // For example, a series on episode 3 with four streams reads "FUENTES
                            // · EPISODIO 3  ·  4", and a film with no streams reads just "FUENTES
                            // DISPONIBLES".
                            Text(
                                (if (isSeries) "FUENTES · EPISODIO $activeEpisode" else "FUENTES DISPONIBLES") +
                                    if (streams.isNotEmpty()) "  ·  ${streams.size}" else "",
                                color = MinenexColors.Muted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 2.5.sp,
                            )
                            // With no streams, busy picks between the loading text and the "none
                            // available" text, so the caller must clear busy once a lookup
                            // finishes.
                            if (streams.isEmpty()) {
                                Text(
                                    if (!busy) "Sin fuentes disponibles." else "Cargando fuentes…",
                                    color = MinenexColors.Muted,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(vertical = 18.dp),
                                )
                            }
                        }
                    }
                    // Keyed by URL, so two streams with the same url cannot appear in one list.
                    items(streams, key = { it.url }) { s ->
                        StreamRow(s, Modifier.padding(horizontal = gutter, vertical = 5.dp), { onPlayStream(s) })
                    }
                }
            }

            // The details tab is a single item holding the whole table.
            1 -> item { InfoTable(movie, Modifier.padding(horizontal = gutter, vertical = 18.dp)) }

            else -> {
                // The message covers the empty case; the items call below then receives no chunks
                // and adds nothing.
                if (related.isEmpty()) {
                    item { Text("Sin títulos relacionados.", color = MinenexColors.Muted, fontSize = 13.sp, modifier = Modifier.padding(20.dp)) }
                }
                // Related titles are split into rows of 6 on TV and 3 on phones. For example, 7
                // titles on a phone give rows of 3, 3 and 1.
                items(related.chunked(if (tv) 6 else 3)) { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = gutter, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (tv) 30.dp else 10.dp),
                    ) {
                        // Every card and every trailing spacer has weight 1f. A last row of 1 on a
                        // phone gets 2 spacers, so its card stays one third wide like the cards
                        // above it.
                        row.forEach { m ->
                            PosterCard(m, false, Modifier.weight(1f), tv) { onOpen(m) }
                        }
                        // completa la fila si sobran huecos
                        repeat(if (tv) 6 - row.size else 3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Builds the hero from layers drawn in order: artwork, a vertical fade, an extra left fade on TV,
 * a top bar, and the title block at the bottom. On TV the height is fixed at 460dp; on phones an
 * aspect ratio of 0.78 makes the box taller than it is wide.
 */
@Composable
private fun DetailHeader(movie: Movie, tv: Boolean, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (tv) Modifier.height(460.dp) else Modifier.aspectRatio(0.78f)) // móvil: full-bleed a lo alto
            .background(MinenexColors.SurfaceSoft),
    ) {
        // TV prefers the wide backdrop and phones prefer the poster, each falling back to the
        // other. When both are null, the SurfaceSoft background of the box is what shows.
        val art = if (tv) movie.backdrop ?: movie.poster else movie.poster ?: movie.backdrop
        // On TV the image is aligned CenterEnd, which keeps the right side of the crop visible
        // while the left side is darkened by the horizontal gradient.
        AsyncImage(
            model = art,
            contentDescription = movie.title,
            contentScale = ContentScale.Crop,
            alignment = if (tv) Alignment.CenterEnd else Alignment.TopCenter,
            modifier = Modifier.fillMaxSize(),
        )
        // fundido: arriba oscuro, medio translúcido, abajo el bloque
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color(0x99101010),
                    0.25f to Color.Transparent,
                    0.6f to Color(0x66101010),
                    1f to MinenexColors.Black,
                )
            )
        )
        // This layer is TV only: it is almost opaque at the left edge and clear by 85% of the
        // width, so the bottom-left text stays readable over wide art.
        if (tv) {
            Box(
                Modifier.matchParentSize().background(
                    Brush.horizontalGradient(
                        0f to Color(0xF2101010),
                        0.6f to Color(0x55101010),
                        0.85f to Color.Transparent,
                    )
                )
            )
        }

        // back + logo arriba
        Row(
            modifier = Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back action is passed straight to the caller; the header does no navigation of
            // its own.
            IconButton(onClick = onBack) { BackIcon() }
            // A weighted spacer pushes the logo to the far end of the row.
            Spacer(Modifier.weight(1f))
            MinenexLogo(modifier = Modifier.padding(end = 12.dp), size = 16.dp)
        }

        // Uses the same screenPadding(tv) as the list gutter, so the title lines up with the
        // buttons and tabs below it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = screenPadding(tv), vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                typeLabel(movie),
                color = MinenexColors.Ivory.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 3.sp,
            )
            HeroTitle(movie.title, tv)
            MetaRow(movie)
        }
    }
}

/**
 * Draws one label per entry with a fixed 44dp bar beneath it, gold for the selected index and
 * transparent for the others. Every tab keeps the same height whether or not it is selected, so
 * labels never shift when the selection moves. Taps report the position in labels, which the
 * caller stores as the index.
 */
@Composable
private fun UnderlineTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEachIndexed { i, l ->
                val active = i == selected
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { onSelect(i) }
                        .padding(top = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        l,
                        color = if (active) MinenexColors.Ivory else MinenexColors.Muted,
                        fontSize = 14.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Spacer(Modifier.height(10.dp))
                    Box(
                        Modifier
                            .width(44.dp)
                            .height(2.dp)
                            .background(if (active) MinenexColors.Gold else Color.Transparent),
                    )
                }
            }
        }
        HorizontalDivider(color = MinenexColors.Border, thickness = 0.5.dp)
    }
}

/**
 * Shows the active season as a tappable label that opens a dropdown of all seasons. The open flag
 * is local and is not keyed, so it is kept across recompositions of the same picker.
 */
@Composable
private fun SeasonPicker(seasons: List<Season>, active: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    // A blank name falls back to a numbered label, so every entry still has visible text.
    fun label(s: Season) = s.name.ifBlank { "Temporada ${s.season_number}" }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable { open = true }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Finds the active season by season_number, not by list position. If no season
            // matches, the label still shows "Temporada N" built from the active number.
            val cur = seasons.firstOrNull { it.season_number == active }
            Text(
                cur?.let { label(it) } ?: "Temporada $active",
                color = MinenexColors.Ivory,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            MinenexIcon(IconKind.ChevronDown, MinenexColors.Ivory, 16.dp)
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(MinenexColors.Surface),
        ) {
            // Each item closes the menu before reporting the season number; the current season is
            // tinted gold.
            seasons.forEach { s ->
                DropdownMenuItem(
                    text = {
                        Text(
                            label(s),
                            color = if (s.season_number == active) MinenexColors.Gold else MinenexColors.Ivory,
                            fontSize = 14.sp,
                        )
                    },
                    onClick = { open = false; onSelect(s.season_number) },
                )
            }
        }
    }
}

/**
 * The whole row is one click target. The thumbnail uses the title's artwork rather than anything
 * from the episode, with a dark overlay and a play ring on top.
 */
@Composable
private fun EpisodeRow(movie: Movie, episode: Episode, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // thumb 16:9 con badge play
        Box(
            modifier = Modifier.width(132.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Artwork(movie, Modifier.fillMaxSize(), fill = true)
            Box(Modifier.matchParentSize().background(Color(0x66101010)))
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .border(1.5.dp, MinenexColors.Ivory, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                MinenexIcon(IconKind.Play, MinenexColors.Ivory, 12.dp)
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A blank episode name falls back to the number, so episode 4 with no name reads "4.
            // Episodio 4". The title turns gold when it matches activeEpisode.
            Text(
                "${episode.episode_number}. ${episode.name.ifBlank { "Episodio ${episode.episode_number}" }}",
                color = if (active) MinenexColors.Gold else MinenexColors.Ivory,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The runtime line appears only when formatRuntime returns a value, and the overview
            // only when it is non-blank, so a bare episode shows just its title.
            formatRuntime(episode.runtime)?.let { Text(it, color = MinenexColors.Muted, fontSize = 12.sp) }
            episode.overview?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MinenexColors.Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Surface with onClick makes the entire card the tap target for playing this stream.
 */
@Composable
private fun StreamRow(stream: Stream, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MinenexColors.Surface,
        border = BorderStroke(0.5.dp, MinenexColors.Border),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(MinenexColors.Gold),
                contentAlignment = Alignment.Center,
            ) {
                MinenexIcon(IconKind.Play, MinenexColors.Black, 14.dp)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(stream.name, color = MinenexColors.Ivory, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(stream.provider, color = MinenexColors.Muted, fontSize = 12.sp)
            }
            // The badge shows the protocol in upper case, whatever case it arrives in.
            QualityBadge(stream.protocol.uppercase())
        }
    }
}

/**
 * Shows an optional italic tagline and then label–value rows. listOfNotNull drops every fact that
 * is missing, so only "Tipo" is always present.
 */
@Composable
private fun InfoTable(movie: Movie, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        movie.tagline?.takeIf { it.isNotBlank() }?.let {
            Text("“$it”", color = MinenexColors.Gold, fontSize = 16.sp, fontStyle = FontStyle.Italic, fontFamily = FontFamily.Serif)
        }
        // Genres are joined with commas, and the rating gets one decimal place in the default
        // locale. For example, 7.46 becomes "★ 7.5 / 10", and a Spanish locale writes 7,5.
        val rows = listOfNotNull(
            "Tipo" to (if (movie.type == "series") "Serie" else "Película"),
            movie.genres.takeIf { it.isNotEmpty() }?.let { "Género" to it.joinToString(", ") },
            movie.releaseDate?.takeIf { it.isNotBlank() }?.let { "Estreno" to it },
            formatRuntime(movie.runtime)?.let { "Duración" to it },
            movie.rating?.let { "Calificación" to "★ %.1f / 10".format(it) },
        )
        rows.forEach { (k, v) ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The fixed 112dp label column makes all values start at the same x position; long
                // values wrap within the weighted column.
                Text(k, color = MinenexColors.Muted, fontSize = 13.sp, modifier = Modifier.width(112.dp))
                Text(v, color = MinenexColors.Ivory, fontSize = 13.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}
