/*
 * Serializable viewing progress with values derived for a progress bar and a subtitle.
 */
package app.minenex

import kotlinx.serialization.Serializable

/**
 * How far someone has gotten through a title, with the season and
 * episode when it is a series.
 */
@Serializable
data class Progress(
    val movie: Movie,
    val position: Long,
    val duration: Long,
    val season: Int? = null,
    val episode: Int? = null,
) {
    /**
     * Clamped to 0..1, and 0 when duration is zero or negative; for example, 30 of 120 gives 0.25.
     */
    val fraction: Float
        get() = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f

    /**
     * Needs both parts, so season 2 and episode 5 give T2:E5.
     */
    val episodeLabel: String?
        get() = if (season != null && episode != null) "T$season:E$episode" else null

    /** The episode label, if any, and the time remaining, joined with a dot. */
    val subtitle: String
        get() = listOfNotNull(episodeLabel, formatRemaining(duration - position))
            .joinToString("  ·  ")
}
