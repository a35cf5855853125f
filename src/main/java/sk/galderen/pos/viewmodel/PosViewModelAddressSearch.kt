/*
 * Runs one debounced address autocomplete for a store, writing suggestions, the loading flag or an
 * error into view model state, and drops results once the query has changed.
 */
package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun PosViewModel.searchAddresses(
    query: String,
    storeId: String,
) {
    try {
        // Debounce typing; drop the search if the query changed meanwhile.
        delay(300)
        // The caller must pass an already trimmed query, since it is compared with the trimmed
        // state value.
        if (_state.value.addressSearchQuery.trim() != query) return
        // Without a token only the loading flag is cleared; old suggestions stay and no error is
        // set.
        if (!sessionManager.ensureAccessToken()) {
            _state.update {
                it.copy(
                    addressSearchLoading = false,
                )
            }
            return
        }

        val result = sessionManager.withOrderApi { api ->
            api.autocompletePlaces(storeId, query)
        }

        // Ignore stale results for a query that is no longer current.
        if (_state.value.addressSearchQuery.trim() != query) return

        result.onSuccess { response ->
            _state.update {
                it.copy(
                    addressSuggestions = response.suggestions,
                    addressSearchLoading = false,
                )
            }
        }
        result.exceptionOrNull()?.let { error ->
            if (error.shouldIgnoreAsCancellation()) {
                return
            }
            _state.update {
                it.copy(
                    error = error.message ?: "Vyhľadávanie adresy zlyhalo",
                    addressSuggestions = emptyList(),
                    addressSearchLoading = false,
                )
            }
        }
    } catch (error: CancellationException) {
        // Cancellation returns without touching state, so the loading flag is left as it was.
        return
    }
}
