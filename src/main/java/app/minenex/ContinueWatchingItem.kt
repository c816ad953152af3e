/*
 * Draws a section header and, below it, a sideways-scrolling row of resume cards built from the
 * progress list. The tv flag goes to both the header and the cards, and a tapped card passes its
 * own Progress entry to onResume.
 */
package app.minenex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// "Continue watching" block: section header followed by a horizontal row of progress entries.
private class ContinueWatchingItem(
    private val tv: Boolean,
    private val pad: Dp,
    private val progress: List<Progress>,
    private val onResume: (Progress) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("Continuar viendo", tv)
            LazyRow(
                contentPadding = PaddingValues(horizontal = pad),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys come from the movie id, so each movie may appear only once in progress,
                // because the lazy list rejects a repeated key.
                items(progress, key = { it.movie.id }) { entry ->
                    ContinueCard(entry, tv) { onResume(entry) }
                }
            }
        }
    }

}
