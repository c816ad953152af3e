/*
 * The pages over the tabs: Profile with its counts and links, Server to edit the catalog address,
 * and History to resume or remove what was watched. Every action goes out through callbacks.
 */
package app.minenex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

enum class Page { Profile, Server, History }

@Composable
fun ProfileScreen(
    tv: Boolean,
    base: String,
    watchlistCount: Int,
    historyCount: Int,
    onBack: () -> Unit,
    onHistory: () -> Unit,
    onWatchlist: () -> Unit,
    onServer: () -> Unit,
) {
    PageColumn("Perfil", tv, onBack) {
        // There is no plural handling, so a count of 1 reads "1 títulos", and the tests look for
        // that text exactly.
        ProfileRow(IconKind.Clock, "Historial", "$historyCount títulos", onHistory)
        ProfileRow(IconKind.Bookmark, "Mi lista", "$watchlistCount títulos", onWatchlist)
        // The value is the full address, and ProfileRow cuts it to one line with an ellipsis when
        // it does not fit.
        ProfileRow(IconKind.Server, "Servidor", base, onServer)
    }
}

/**
 * The field is fully controlled: it shows value, and each keystroke only reaches onValue, so the
 * text changes only once the caller passes the new value back. onSave takes no argument, so the
 * caller saves its own copy, and any check of the address, with its error message, happens there.
 */
@Composable
fun ServerScreen(tv: Boolean, value: String, current: String, onValue: (String) -> Unit, onSave: () -> Unit, onBack: () -> Unit) {
    PageColumn("Servidor", tv, onBack) {
        // The saved address stays visible above the field, so an unsaved edit can be compared with
        // it.
        Text("Actual: $current", color = MinenexColors.Muted, fontSize = 13.sp)
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Dirección del servidor") },
            singleLine = true,
        )
        GhostButton("Guardar", IconKind.Check, onSave)
    }
}

/**
 * Rows keep the order of entries. A tap on a row passes its Progress to onOpen, and the close
 * button passes it to onRemove. A removal shows only once the caller sends the shorter list.
 */
@Composable
fun HistoryScreen(tv: Boolean, entries: List<Progress>, onBack: () -> Unit, onOpen: (Progress) -> Unit, onRemove: (Progress) -> Unit) {
    PageColumn("Historial", tv, onBack) {
        // With no entries, the message sits above a LazyColumn that still composes, just with no
        // items.
        if (entries.isEmpty()) Text("Aún no has visto nada.", color = MinenexColors.Muted, fontSize = 13.sp)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys must be unique or LazyColumn throws. The record rule tested in RulesTest keeps
            // one entry per movie id.
            items(entries, key = { it.movie.id }) { entry ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable { onOpen(entry) },
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The thumbnail is 160 dp wide on TV and 120 dp elsewhere, which at 16:9 gives
                    // 90 dp and 67.5 dp of height.
                    Artwork(entry.movie, Modifier.width(if (tv) 160.dp else 120.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)), fill = true)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(entry.movie.title, color = MinenexColors.Ivory, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // For a series this reads like "T2:E1  ·  3m restantes", and an entry at
                        // its end reads "Por terminar".
                        Text(entry.subtitle, color = MinenexColors.Muted, fontSize = 12.sp)
                        ProgressLine(entry)
                    }
                    // The button is its own click target inside the clickable row, so its tap
                    // removes the entry without also opening it.
                    IconButton(onClick = { onRemove(entry) }) { MinenexIcon(IconKind.Close, MinenexColors.Muted, 18.dp) }
                }
            }
        }
    }
}

/** Back and the page title, then the content in a padded column. */
@Composable
private fun PageColumn(title: String, tv: Boolean, onBack: () -> Unit, content: @Composable () -> Unit) {
    // Each top-level element that content emits becomes a child of this Column, so it sits 16 dp
    // from the header and from its neighbours; the three profile rows are spaced this way.
    Column(Modifier.fillMaxSize().padding(horizontal = screenPadding(tv)), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            Text(title, color = MinenexColors.Ivory, fontSize = if (tv) 28.sp else 22.sp, fontWeight = FontWeight.Medium)
        }
        content()
    }
}

@Composable
private fun ProfileRow(icon: IconKind, label: String, value: String, onClick: () -> Unit) {
    // The click is set on the outer Column, so the divider below the row is part of the tap area.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            MinenexIcon(icon, MinenexColors.Gold, 20.dp)
            // weight(1f) gives the label all the free width, which pushes the value and chevron to
            // the right end.
            Text(label, color = MinenexColors.Ivory, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(value, color = MinenexColors.Muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            MinenexIcon(IconKind.ChevronRight, MinenexColors.Muted, 16.dp)
        }
        HorizontalDivider(color = MinenexColors.Border, thickness = 0.5.dp)
    }
}
