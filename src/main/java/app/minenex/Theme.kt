/*
 * Applies a dark Material 3 color scheme built from the gold palette, and supplies formatters that
 * turn raw release dates, minute counts and millisecond positions into display strings. Missing or
 * non-positive values become null or placeholder text.
 */
package app.minenex

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Maps palette colors onto Material roles, with gold as the primary accent and ivory text on dark
 * surfaces.
 */
private val MinenexScheme = darkColorScheme(
    primary = MinenexColors.Gold,
    onPrimary = MinenexColors.Black,
    secondary = MinenexColors.Surface,
    onSecondary = MinenexColors.Ivory,
    background = MinenexColors.Black,
    onBackground = MinenexColors.Ivory,
    surface = MinenexColors.Surface,
    onSurface = MinenexColors.Ivory,
    surfaceVariant = MinenexColors.SurfaceSoft,
    onSurfaceVariant = MinenexColors.Muted,
    error = MinenexColors.Danger,
    outline = MinenexColors.Border,
)

@Composable
fun MinenexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MinenexScheme, content = content)
}

/** Los cuatro primeros caracteres de releaseDate si son un año de cuatro dígitos; si no, null. */
fun formatYear(releaseDate: String?): String? {
    // Strings shorter than four characters stay short and so give null.
    val y = releaseDate?.take(4)
    return y?.takeIf { it.length == 4 && it.all(Char::isDigit) }
}

/** "2h 21m" / "48m" a partir de minutos. */
fun formatRuntime(minutes: Int?): String? {
    // Zero or negative minutes yield null; for example, 141 gives 2h 21m and 48 gives 48m.
    if (minutes == null || minutes <= 0) return null
    val h = minutes / 60
    val m = minutes % 60
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}

/** Reloj 0:05 / 1:23:45 para ms. */
fun formatClock(ms: Long): String {
    // Negative positions clamp to zero; for example, 5025000 ms is 5025 s, giving 1:23:45.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Tiempo restante ("27m restantes" / "1h 5m restantes") a partir de ms restantes, redondeado hacia arriba al minuto. */
fun formatRemaining(ms: Long): String = formatRuntime(((ms + 59_999) / 60_000).toInt()).orEmpty()
    .let { if (it.isEmpty()) "Por terminar" else "$it restantes" }

/** Línea de metadatos de un título: "2021  ·  Ciencia ficción  ·  2h 21m". */
fun metaLine(movie: Movie): String = buildList {
    // Null parts are dropped before joining, so missing fields leave no stray separators.
    add(formatYear(movie.releaseDate))
    add(movie.genres.firstOrNull())
    add(formatRuntime(movie.runtime))
}.filterNotNull().joinToString("  ·  ")

/** Etiqueta de tipo: "SERIE" o "PELÍCULA". */
fun typeLabel(movie: Movie): String = if (movie.type == "series") "SERIE" else "PELÍCULA"
