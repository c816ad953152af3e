/*
 * Serves as the content lambda of a LazyRow, and a tapped card passes its own movie to onOpen.
 */
package app.minenex

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Content of a section's LazyRow: one poster card per movie, keyed by movie id.
private class SectionRowContent(
    private val section: Section,
    private val tv: Boolean,
    private val onOpen: (Movie) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Movie ids must be unique within section.items, since they are used as lazy keys.
        lazyRow.items(section.items, key = { it.id }) { movie ->
            PosterCard(movie, tv) { onOpen(movie) }
        }
    }

}
