/*
 * The bars that switch tabs: TopBar (the logo, on TV every tab, and the profile button) and, on
 * phones, BottomNavBar (every tab with its icon, and the profile button).
 */
package app.minenex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The logo sits first and the profile button last. Tab labels are added only on TV, so on phones
 * this bar holds just the logo and the profile button.
 */
@Composable
fun TopBar(tv: Boolean, tab: MinenexTab, onProfile: () -> Unit, onSelect: (MinenexTab) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = screenPadding(tv), vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(if (tv) 24.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MinenexLogo(size = if (tv) 22.dp else 18.dp)
        // `entries` yields every tab in declaration order. The current tab is drawn gold and
        // semibold, and clicking any label, even the current one, passes that tab to `onSelect`.
        if (tv) MinenexTab.entries.forEach {
            Text(
                it.label,
                color = if (it == tab) MinenexColors.Gold else MinenexColors.Ivory,
                fontSize = 15.sp,
                fontWeight = if (it == tab) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { onSelect(it) }.padding(8.dp),
            )
        }
        // The weighted spacer takes all the leftover width, which pushes the profile button to the
        // end of the row.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onProfile) { MinenexIcon(IconKind.User, MinenexColors.Ivory, 22.dp) }
    }
}

@Composable
fun BottomNavBar(tab: MinenexTab, onProfile: () -> Unit, onSelect: (MinenexTab) -> Unit) {
    // `navigationBarsPadding` is applied after the background, so the bar's colour extends under
    // the system navigation bar while the items sit above it.
    Row(Modifier.fillMaxWidth().background(MinenexColors.SurfaceSoft).navigationBarsPadding().padding(vertical = 8.dp)) {
        // Every item shares the row width equally because `NavItem` weights itself by one. The
        // profile item comes after the tabs and is always drawn inactive.
        MinenexTab.entries.forEach { NavItem(it.label, it.icon, it == tab) { onSelect(it) } }
        NavItem("Perfil", IconKind.User, false, onProfile)
    }
}

/**
 * This is declared on `RowScope` so that it can use `weight`.
 */
@Composable
private fun RowScope.NavItem(label: String, icon: IconKind, active: Boolean, onClick: () -> Unit) {
    // The same tint colours both the icon and the label.
    val tint = if (active) MinenexColors.Gold else MinenexColors.Muted
    Column(
        Modifier.weight(1f).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MinenexIcon(icon, tint, 20.dp)
        Text(label, color = tint, fontSize = 10.sp, maxLines = 1)
    }
}
