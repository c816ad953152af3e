/*
 * Navigation tabs whose declaration order sets their ordinal and entries order, each pairing a
 * label with an icon.
 */
package app.minenex

/** Pestañas de navegación, cada una con su etiqueta e icono. */
enum class MinenexTab(val label: String, val icon: IconKind) {
    Home("Inicio", IconKind.Home),
    Explore("Explorar", IconKind.Compass),
    Series("Series", IconKind.Tv),
    Movies("Películas", IconKind.Film),
    Watchlist("Mi lista", IconKind.Bookmark),
}
