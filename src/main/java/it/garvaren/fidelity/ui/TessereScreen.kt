/*
 * The card list: search, the phone filter, the sort choice, selection, reload, errors, the
 * WhatsApp and SMS actions, and the cards themselves through tessereItemContent.
 */
package it.garvaren.fidelity.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import it.garvaren.fidelity.data.model.TesseraCartacea
import java.util.Locale

/**
 * The screen reads the already filtered and sorted list from uiState. It does no filtering or
 * sorting itself and sends every change back to the view model.
 */
@Composable
fun TessereScreen(uiState: MainUiState, viewModel: FidelityViewModel) {
    val shown = uiState.filteredTessere
    // This is true only when the list shown is not empty and every shown id is selected. For
    // example, shown ids 1, 2 and 3 with selection {1, 2, 3, 9} give true, and an empty list gives
    // false.
    val allShownSelected = shown.isNotEmpty() && uiState.selectedIds.containsAll(shown.map { it.id })

    ScreenColumn {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { viewModel.navigateTo(AppScreen.HOME) }) { Text("Indietro") }
                TextButton(onClick = { viewModel.loadTessere() }) { Text("Aggiorna") }
            }
        }
        item {
            OutlinedTextField(
                value = uiState.searchQuery, onValueChange = viewModel::updateSearchQuery, singleLine = true,
                label = { Text("Cerca cliente, tessera o telefono") }, modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            // The whole row toggles the filter. The switch's own handler is null so that one tap
            // toggles the filter only once.
            Row(
                modifier = Modifier.toggleable(
                    value = uiState.onlyWithPhone, role = Role.Switch, onValueChange = { viewModel.toggleOnlyWithPhone() }
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Switch(checked = uiState.onlyWithPhone, onCheckedChange = null)
                Text("Solo con telefono", modifier = Modifier.padding(start = 8.dp))
            }
        }
        item { ChoiceChips(SortOrder.entries, uiState.sortOrder, { it.label }, viewModel::setSortOrder) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both labels trigger the same call. The label only reflects allShownSelected, and
                // what the tap actually does is decided by selectAllFiltered.
                OutlinedButton(onClick = { viewModel.selectAllFiltered() }) {
                    Text(if (allShownSelected) "Deseleziona tutti" else "Seleziona tutti")
                }
                // The selection can include cards that the current filter hides, so a reading such
                // as "5 selezionate su 3" is possible.
                Text(
                    "${uiState.selectedIds.size} selezionate su ${shown.size}",
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
        item {
            WrapRow {
                // Each button only asks the view model to start its flow, and these buttons are
                // never disabled. An empty selection reaches the view model as it is.
                Button(onClick = { viewModel.openWhatsAppComposerForSelected() }) { Text("WhatsApp selezionate") }
                Button(onClick = { viewModel.openWhatsAppComposerForAll() }) { Text("WhatsApp a tutti") }
                Button(onClick = { viewModel.openBulkSmsForSelected() }) { Text("SMS selezionate") }
            }
        }
        if (uiState.isLoading) item { CircularProgressIndicator() }
        // The error stays on screen until the user dismisses it with clearError.
        uiState.errorMessage?.let { message ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.clearError() }) { Text("Chiudi") }
                }
            }
        }
        // Each card's id is passed as its item key.
        tessereItemContent(shown, uiState, viewModel, key = { it.id })
    }
}

/**
 * The card holds no state of its own. Its selection and both actions come entirely from the
 * caller.
 */
@Composable
fun TesseraCardItem(
    tessera: TesseraCartacea,
    isSelected: Boolean,
    onToggle: () -> Unit,
    onSendSingle: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // Tapping anywhere on the row toggles the selection. The checkbox's own handler is null so
        // that a tap is not handled twice.
        Row(
            modifier = Modifier
                .toggleable(value = isSelected, role = Role.Checkbox, onValueChange = { onToggle() })
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = isSelected, onCheckedChange = null)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(tessera.cliente, style = MaterialTheme.typography.titleMedium)
                // Locale.US keeps the decimal point whatever the device language is. For example,
                // 12.5 shows as "12.50", where an Italian locale would give "12,50".
                Text("Tessera ${tessera.numeroTessera} - ${String.format(Locale.US, "%.2f", tessera.punti)} punti")
                // Blank phone or place fields are left out rather than shown as empty lines.
                if (tessera.telefono.isNotBlank()) Text(tessera.telefono)
                if (tessera.localita.isNotBlank()) Text(tessera.localita)
            }
            // The button handles its own tap, so pressing WhatsApp calls onSendSingle without
            // toggling the row's selection.
            TextButton(onClick = onSendSingle) { Text("WhatsApp") }
        }
    }
}
