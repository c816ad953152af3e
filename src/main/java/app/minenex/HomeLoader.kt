/*
 * Suspends on api.home() and stores the result in the shared home state.
 */
package app.minenex

import androidx.compose.runtime.MutableState

suspend fun loadHome(api: Api, home: MutableState<Home>) { home.value = api.home() }
