/*
 * Fixed opaque ARGB colors for the dark gold theme; MinenexTheme's scheme maps most to Material
 * roles, but not GoldLight, GoldDeep or Subtle.
 */
package app.minenex

import androidx.compose.ui.graphics.Color

/** Paleta dorada oscura. */
object MinenexColors {
    val Black = Color(0xFF101010)
    val Surface = Color(0xFF202020)
    val SurfaceSoft = Color(0xFF171717)
    val Border = Color(0xFF2E2B26)
    val Gold = Color(0xFFD9BC8C)
    val GoldLight = Color(0xFFEAD9B8)
    val GoldDeep = Color(0xFFB0905F)
    val Ivory = Color(0xFFF5F2EB)
    val Muted = Color(0xFFA8A296)
    val Subtle = Color(0xFF6E6A61)
    val Danger = Color(0xFFE57373)
}
