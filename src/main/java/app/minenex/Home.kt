/*
 * Home screen data: an optional featured movie and sections, both defaulting to empty.
 */
package app.minenex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable

@Serializable
data class Home(
    val featured: Movie? = null,
    val sections: List<Section> = emptyList(),
)

/*
 * Builds the home screen as a vertical list: a hero carousel of up to five featured titles, a
 * filter bar, a resume row and one horizontal poster row per section. HomeScreen derives the
 * carousel list and the filtered sections from Home, then hands them to child composables together
 * with the callbacks it receives. HeroPager owns the pager state, advances it on a timer and shows
 * the text and buttons for whichever page is current. HeroTitle and PagerDots are small display
 * helpers it uses. The screen holds no data state of its own: everything arrives as parameters,
 * and user actions leave through the callbacks.
 */
@Composable
fun HomeScreen(
    home: Home,
    tv: Boolean,
    filter: String,
    watchlist: List<Movie>,
    progress: List<Progress>,
    topBar: @Composable () -> Unit,
    onFilter: (String) -> Unit,
    onOpen: (Movie) -> Unit,
    onPlay: (Movie) -> Unit,
    onToggleList: (Movie) -> Unit,
    onResume: (Progress) -> Unit,
) {
    val pad = screenPadding(tv)
    // Recomputed only when home changes. The list is home.featured first (if present), then every
    // section item; distinctBy keeps the first copy of each id, then the first five are taken.
    // Example: featured id 3, sections [3,7] and [7,9,4,5,6] give [3,7,9,4,5].
    val featured = remember(home) {
        listOfNotNull(home.featured).plus(home.sections.flatMap { it.items }).distinctBy { it.id }.take(5)
    }
    // This is not remembered, so it is rebuilt on every recomposition. With "all" every item is
    // kept; otherwise items must have a type equal to the filter. Sections left empty are dropped
    // so no row appears without posters, and copy keeps each section's id for the list keys.
    val visibleSections = home.sections.mapNotNull { section ->
        val items = if (filter == "all") section.items else section.items.filter { it.type == filter }
        if (items.isEmpty()) null else section.copy(items = items)
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            item {
                // The top bar is drawn only inside HeroPager, so it appears only when there is at
                // least one featured title.
                if (featured.isNotEmpty()) {
                    HeroPager(
                        items = featured,
                        tv = tv,
                        watchlist = watchlist,
                        topBar = topBar,
                        onOpen = onOpen,
                        onPlay = onPlay,
                        onToggleList = onToggleList,
                    )
                }
            }
            item { TypeFilterBar(Modifier.padding(horizontal = pad), filter = filter, onCycle = onFilter) }
            // The key joins the movie id with episodeLabel so that two episodes of one show can both
            // appear; lazy list keys must be unique within the row.
            if (progress.isNotEmpty()) item {
                Section(kicker = "Tu progreso", title = "Para seguir viendo", tv = tv) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = pad),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) { items(progress, key = { "${it.movie.id}_${it.episodeLabel}" }) { entry -> ContinueCard(entry, tv) { onResume(entry) } } }
                }
            }
            // Section ids serve as item keys, so they must be unique across the home payload.
            items(visibleSections, key = { it.id }) { section ->
                Section(title = section.title, tv = tv, more = true) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = pad),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) { items(section.items, key = { it.id }) { movie -> PosterCard(movie, tv) { onOpen(movie) } } }
                }
            }
        }
        // Declared after the LazyColumn so it draws on top, tinting the status bar strip over
        // whatever has scrolled beneath it.
        Box(
            Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(Color(0x99101010))
        )
    }
}

@Composable
private fun HeroPager(
    items: List<Movie>,
    tv: Boolean,
    watchlist: List<Movie>,
    topBar: @Composable () -> Unit,
    onOpen: (Movie) -> Unit,
    onPlay: (Movie) -> Unit,
    onToggleList: (Movie) -> Unit,
) {
    // The page count is read through a lambda, so it follows items.size on each read.
    val pager = rememberPagerState(pageCount = { items.size })
    // Auto-advance the carousel every 8 seconds unless the user is scrolling.
    LaunchedEffect(pager, items.size) {
        while (items.size > 1) {
            delay(8_000)
            if (!pager.isScrollInProgress) {
                pager.animateScrollToPage((pager.currentPage + 1) % items.size)
            }
        }
    }
    // coerceIn keeps the index valid if the list shrinks while currentPage still points past the
    // end. It requires items to be non-empty, which HomeScreen ensures before calling.
    val current = items[pager.currentPage.coerceIn(0, items.lastIndex)]
    // Membership is decided by id, not by object equality.
    val inList = watchlist.any { it.id == current.id }
    Box(
        Modifier
            .fillMaxWidth()
            .then(if (tv) Modifier.height(460.dp) else Modifier.aspectRatio(0.68f))
    ) {
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            key = { items[it].id },
        ) { page ->
            val item = items[page]
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable { onOpen(item) }
            ) {
                // TV prefers the wide backdrop and falls back to the poster; the phone does the
                // reverse.
                AsyncImage(
                    model = if (tv) item.backdrop ?: item.poster else item.poster ?: item.backdrop,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = if (tv) Alignment.CenterEnd else Alignment.TopCenter,
                )
            }
        }
        // Drawn over the images: dark at the top behind the top bar, clear from 22%, then
        // deepening to solid black at the bottom behind the text column.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0xB3101010),
                        0.22f to Color.Transparent,
                        0.5f to Color(0x33101010),
                        0.82f to Color(0xE6101010),
                        1f to MinenexColors.Black,
                    )
                )
        )
        // On TV only, this darkens the left side where the title and buttons sit.
        if (tv) Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color(0xF2101010),
                        0.55f to Color(0x66101010),
                        0.8f to Color.Transparent,
                    )
                )
        )
        // Placed after both gradients so it draws above them; statusBarsPadding moves it below the
        // system status bar.
        Box(Modifier.statusBarsPadding()) { topBar() }

        // Shows the details of current, so the text changes whenever the page settles on another
        // item.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = screenPadding(tv))
                .padding(bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = typeLabel(current),
                color = MinenexColors.Ivory.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 3.sp,
            )
            HeroTitle(title = current.title, tv = tv)
            MetaRow(current)
            // The overview is shown only when it is non-null and not blank.
            current.overview?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = MinenexColors.Ivory.copy(alpha = 0.82f),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 520.dp),
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On the phone, fill = true stretches both buttons to equal halves of the row. On
                // TV the weight still shares out the space, but the buttons keep their natural
                // width.
                GoldButton(
                    text = "Reproducir",
                    onClick = { onPlay(current) },
                    modifier = Modifier.weight(1f, fill = !tv),
                )
                GhostButton(
                    text = if (inList) "En mi lista" else "Mi lista",
                    icon = if (inList) IconKind.Check else IconKind.Plus,
                    onClick = { onToggleList(current) },
                    modifier = Modifier.weight(1f, fill = !tv),
                    active = inList,
                )
                // The phone puts the dots beside the buttons, while TV puts them on a separate
                // line below. A single item shows no dots.
                if (!tv && items.size > 1) PagerDots(items.size, pager.currentPage)
            }
            if (tv && items.size > 1) {
                PagerDots(
                    count = items.size,
                    current = pager.currentPage,
                )
            }
        }
    }
}

/**
 * The size tiers are 40sp up to 10 characters, 32sp up to 18, and 24sp beyond that, plus 6 on TV.
 * For example, "Dune" on TV gets 46sp, a 52.9sp line height and 7.36sp letter spacing. Line height
 * and spacing both scale with the size.
 */
@Composable
fun HeroTitle(title: String, tv: Boolean, modifier: Modifier = Modifier) {
    // Shorter titles get a larger font; TV adds a few extra points.
    val base = (if (title.length <= 10) 40 else if (title.length <= 18) 32 else 24) + if (tv) 6 else 0
    Text(
        text = title.uppercase(),
        modifier = modifier.widthIn(max = 620.dp),
        color = MinenexColors.Ivory,
        fontSize = base.sp,
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.Normal,
        lineHeight = (base * 1.15f).sp,
        letterSpacing = (base * 0.16f).sp,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Draws count circles and highlights the one whose index equals current; the others are shown at
 * 30% alpha.
 */
@Composable
private fun PagerDots(count: Int, current: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) { index ->
            Box(
                Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(
                        if (index == current) MinenexColors.Ivory else MinenexColors.Ivory.copy(alpha = 0.3f)
                    )
            )
        }
    }
}

/** Shows the home type filter; a tap passes the next one in typeFilters' cycle to onCycle. */
@Composable
private fun TypeFilterBar(modifier: Modifier, filter: String, onCycle: (String) -> Unit) {
    val index = typeFilters.indexOfFirst { it.first == filter }
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .border(0.5.dp, MinenexColors.Border, RoundedCornerShape(6.dp))
            .clickable { onCycle(typeFilters[(index + 1) % typeFilters.size].first) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MinenexIcon(IconKind.Film, MinenexColors.Muted, 16.dp)
        Text("Mostrar", color = MinenexColors.Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(typeFilters.getOrNull(index)?.second ?: filter, color = MinenexColors.Gold, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        MinenexIcon(IconKind.ChevronDown, MinenexColors.Gold, 14.dp)
    }
}
