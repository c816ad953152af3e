/*
 * Serializable holder for a season list, which is empty when the input omits it.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Details(
    val seasons: List<Season> = emptyList()
)
