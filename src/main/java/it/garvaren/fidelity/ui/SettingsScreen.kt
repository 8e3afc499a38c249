/*
 * Settings: the sender name and the default SMS batch size and pause, saved with saveSettings, and
 * the server address used for this session.
 */
package it.garvaren.fidelity.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * The sender name, batch size and pause are kept as local drafts until Salva. The server address
 * is different: every keystroke goes straight to the view model.
 */
@Composable
fun SettingsScreen(uiState: MainUiState, viewModel: FidelityViewModel) {
    // The drafts take their starting values from uiState only once. Later changes in uiState do
    // not update fields the user is already editing.
    var senderName by rememberSaveable { mutableStateOf(uiState.senderName) }
    var batchSize by rememberSaveable { mutableStateOf(uiState.defaultSmsBatchSize) }
    var delayMinutes by rememberSaveable { mutableStateOf(uiState.defaultSmsDelayMinutes) }
    // The numeric keyboard is only a hint. The batch size and pause reach saveSettings as the
    // strings the user typed.
    val numbers = KeyboardOptions(keyboardType = KeyboardType.Number)

    ScreenColumn {
        // Going back does not pass unsaved edits anywhere.
        item { TextButton(onClick = { viewModel.navigateTo(AppScreen.HOME) }) { Text("Indietro") } }
        item { Text("Impostazioni", style = MaterialTheme.typography.headlineSmall) }
        item {
            OutlinedTextField(
                value = senderName, onValueChange = { senderName = it }, singleLine = true,
                label = { Text("Nome mittente") }, modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = batchSize, onValueChange = { batchSize = it }, singleLine = true, keyboardOptions = numbers,
                label = { Text("SMS per blocco") }, modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = delayMinutes, onValueChange = { delayMinutes = it }, singleLine = true, keyboardOptions = numbers,
                label = { Text("Minuti di pausa tra blocchi") }, modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            // All three drafts are saved together in one call.
            Button(onClick = { viewModel.saveSettings(senderName, batchSize, delayMinutes) }) { Text("Salva") }
        }
        item {
            // This field is controlled by uiState rather than by a local draft, so what it shows
            // is whatever updateServerUrl leaves in the state.
            OutlinedTextField(
                value = uiState.serverUrl, onValueChange = viewModel::updateServerUrl, singleLine = true,
                label = { Text("Indirizzo server (solo questa sessione)") }, modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
