/*
 * Renders each TesseraCartacea in a lazy list. A card is marked selected when its id is in
 * uiState.selectedIds, and its toggle and single-send actions call the view model.
 */
package it.garvaren.fidelity.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import it.garvaren.fidelity.data.model.TesseraCartacea

fun LazyListScope.tessereItemContent(
    items: List<TesseraCartacea>,
    uiState: MainUiState,
    viewModel: FidelityViewModel,
    key: ((TesseraCartacea) -> Any)? = null
) {
    // Keys are supplied only when a key function is passed. Content type is always null, via
    // TessereItemNullContentType.
    items(
        count = items.size,
        key = if (key != null) TessereItemKeyMapper(key, items) else null,
        contentType = TessereItemContentTypeMapper(TessereItemNullContentType, items)
    ) { index ->
        val tessera = items[index]
        val isSelected = uiState.selectedIds.contains(tessera.id)
        // Callbacks are remembered per viewModel and tessera, so each lambda is rebuilt only when
        // one of them changes.
        TesseraCardItem(
            tessera = tessera,
            isSelected = isSelected,
            onToggle = remember(viewModel, tessera) {
                { viewModel.toggleSelection(tessera.id) }
            },
            onSendSingle = remember(viewModel, tessera) {
                { viewModel.openWhatsAppComposerForSingle(tessera) }
            }
        )
    }
}
