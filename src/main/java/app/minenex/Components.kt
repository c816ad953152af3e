/*
 * Pieces that several screens share: the side gutter, the word mark, icons, artwork, the meta
 * line, buttons, badges, poster and resume cards, and section headers. Sizes grow with tv.
 */
package app.minenex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/** The type filter shared by Home, Explore and Mi lista: value and label, in cycle order. */
val typeFilters = listOf("all" to "Todo", "movie" to "Películas", "series" to "Series")

/** The side gutter, wider on TV. */
fun screenPadding(tv: Boolean): Dp = if (tv) 48.dp else 20.dp

@Composable
fun MinenexLogo(modifier: Modifier = Modifier, size: Dp = 18.dp) {
    Text(
        "MINENEX",
        modifier = modifier,
        color = MinenexColors.Gold,
        fontSize = size.value.sp,
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (size.value * 0.3f).sp,
    )
}

@Composable
fun BackIcon() = MinenexIcon(IconKind.Back, MinenexColors.Ivory, 22.dp)

@Composable
fun RewindIcon() = SeekIcon(false, MinenexColors.Ivory, 40.dp)

@Composable
fun ForwardIcon() = SeekIcon(true, MinenexColors.Ivory, 40.dp)

/**
 * The title's image, cropped; fill and small ask for a wide image (the backdrop first). The
 * SurfaceSoft box shows where a title has no art.
 */
@Composable
fun Artwork(movie: Movie, modifier: Modifier = Modifier, fill: Boolean = false, small: Boolean = false) {
    Box(modifier.background(MinenexColors.SurfaceSoft)) {
        AsyncImage(
            model = if (fill || small) movie.backdrop ?: movie.poster else movie.poster ?: movie.backdrop,
            contentDescription = movie.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/** metaLine as one muted line, then extra (by default the rating), e.g. "2021  ·  Drama  ·  ★ 7.5". */
@Composable
fun MetaRow(movie: Movie, extra: String? = movie.rating?.let { "★ %.1f".format(it) }) {
    Text(
        listOfNotNull(metaLine(movie).ifBlank { null }, extra).joinToString("  ·  "),
        color = MinenexColors.Muted,
        fontSize = 12.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun GoldButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    LabelButton(text, IconKind.Play, MinenexColors.Black, MinenexColors.Gold, onClick, modifier)

@Composable
fun GhostButton(text: String, icon: IconKind, onClick: () -> Unit, modifier: Modifier = Modifier, active: Boolean = false) =
    LabelButton(text, icon, if (active) MinenexColors.Gold else MinenexColors.Ivory, Color.Transparent, onClick, modifier)

/** A rounded button with an icon and a label; a transparent one gets an outline in its tint. */
@Composable
private fun LabelButton(text: String, icon: IconKind, tint: Color, fill: Color, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, if (fill == Color.Transparent) tint.copy(alpha = 0.6f) else fill, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MinenexIcon(icon, tint, 14.dp)
        Text(text, color = tint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
fun QualityBadge(text: String) {
    Text(
        text,
        color = MinenexColors.Gold,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        modifier = Modifier
            .border(0.5.dp, MinenexColors.Gold, RoundedCornerShape(3.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A 2:3 poster with the title under it; in a grid the caller's weight sets the width instead. */
@Composable
fun PosterCard(movie: Movie, large: Boolean, modifier: Modifier = Modifier, tv: Boolean = false, onClick: () -> Unit) {
    Column(
        modifier.width(if (large) 150.dp else 116.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Artwork(movie, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)))
        Text(movie.title, color = MinenexColors.Ivory, fontSize = if (tv) 14.sp else 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** An optional small kicker above the title, and a chevron after it when more. */
@Composable
fun SectionHeader(title: String, tv: Boolean, kicker: String? = null, more: Boolean = false) {
    Column(Modifier.padding(horizontal = screenPadding(tv))) {
        kicker?.let {
            Text(it.uppercase(), color = MinenexColors.Gold, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = MinenexColors.Ivory, fontSize = if (tv) 22.sp else 18.sp, fontWeight = FontWeight.Medium)
            if (more) {
                Spacer(Modifier.width(4.dp))
                MinenexIcon(IconKind.ChevronRight, MinenexColors.Muted, 16.dp)
            }
        }
    }
}

@Composable
fun Section(kicker: String? = null, title: String, tv: Boolean, more: Boolean = false, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(title, tv, kicker, more)
        content()
    }
}

/** Wide artwork with a bar at the saved fraction, then the title and the progress subtitle. */
@Composable
fun ContinueCard(progress: Progress, tv: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.width(if (tv) 300.dp else 240.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))) {
            Artwork(progress.movie, Modifier.fillMaxSize(), fill = true)
            ProgressLine(progress, Modifier.align(Alignment.BottomStart))
        }
        Text(progress.movie.title, color = MinenexColors.Ivory, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(progress.subtitle, color = MinenexColors.Muted, fontSize = 12.sp)
    }
}

/** A thin gold bar at progress.fraction. */
@Composable
fun ProgressLine(progress: Progress, modifier: Modifier = Modifier) {
    LinearProgressIndicator(
        progress = { progress.fraction },
        modifier = modifier.fillMaxWidth(),
        color = MinenexColors.Gold,
        trackColor = MinenexColors.Ivory.copy(alpha = 0.2f),
        drawStopIndicator = {},
    )
}
