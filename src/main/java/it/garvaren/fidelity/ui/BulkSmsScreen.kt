/*
 * The SMS promotion: mode, template and text with placeholders, the landing page's title, body
 * and attachment, this send's batch size and pause, start (after the SEND_SMS permission), stop,
 * reset and close, then progress, the countdown between batches and each recipient's status.
 */
package it.garvaren.fidelity.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Everything shown comes from the state passed in, and every edit goes straight back to the view
 * model. The only things the screen keeps itself are the two activity-result launchers, so the
 * values on screen are always the ones the view model last published.
 */
@Composable
fun BulkSmsScreen(state: BulkSmsState, senderName: String, viewModel: FidelityViewModel) {
    val context = LocalContext.current
    // The picker must be created during composition, not inside a click handler. The lambda it
    // returns opens the system document picker for any MIME type and hands the chosen URI, its
    // display name and its type to setLandingAttachment.
    val pickAttachment = rememberFilePicker(viewModel::setLandingAttachment)
    // Sending starts only after the user grants the permission. On a refusal the callback does
    // nothing and no message is shown.
    val requestSmsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startBulkSmsSending()
    }
    // The numeric keyboard is only a hint. Both fields still hold plain strings, so pasted or
    // non-digit text reaches the view model unchanged.
    val numbers = KeyboardOptions(keyboardType = KeyboardType.Number)

    ScreenColumn {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Invio SMS", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.closeBulkSmsScreen() }) { Text("Chiudi") }
            }
        }
        if (senderName.isNotBlank()) item { Text("Mittente: $senderName") }
        // Each chip is marked selected by comparing its entry with state.smsMode. Tapping the chip
        // that is already selected calls setSmsMode again with the same value.
        item { ChoiceChips(SmsMode.entries, state.smsMode, { it.label }, viewModel::setSmsMode) }
        item { ChoiceChips(MessageTemplateType.entries, state.selectedTemplate, { it.label }, viewModel::selectSmsTemplate) }
        item {
            OutlinedTextField(
                value = state.messageTemplate, onValueChange = viewModel::updateSmsTemplate,
                label = { Text("Testo SMS") }, modifier = Modifier.fillMaxWidth()
            )
        }
        item { PlaceholderButtons(viewModel::appendSmsPlaceholder) }
        // The landing-page fields are composed only in LANDING_PAGE mode. Switching mode hides
        // them, and this screen does not clear their values in state.
        if (state.smsMode == SmsMode.LANDING_PAGE) {
            item {
                OutlinedTextField(
                    value = state.landingTitle, onValueChange = viewModel::updateLandingTitle,
                    label = { Text("Titolo Landing Page") }, modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                OutlinedTextField(
                    value = state.landingBody, onValueChange = viewModel::updateLandingBody,
                    label = { Text("Contenuto Landing Page") }, modifier = Modifier.fillMaxWidth()
                )
            }
            item { AttachmentRow(state.landingAttachmentName, pickAttachment, viewModel::clearLandingAttachment) }
        }
        // These are this send's batch size and pause, edited as raw text and not the defaults from
        // settings.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.smsBatchSize, onValueChange = viewModel::updateSmsBatchSize, singleLine = true,
                    keyboardOptions = numbers, label = { Text("SMS per blocco") }, modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = state.smsDelayMinutes, onValueChange = viewModel::updateSmsDelayMinutes, singleLine = true,
                    keyboardOptions = numbers, label = { Text("Minuti di pausa") }, modifier = Modifier.weight(1f)
                )
            }
        }
        item {
            WrapRow {
                // The button is disabled while a run is in progress, so a second start can't be
                // tapped. The permission is checked again on every tap because the user can revoke
                // it between runs.
                Button(enabled = !state.isRunning, onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                        viewModel.startBulkSmsSending()
                    } else {
                        // The answer arrives in the launcher callback above, which starts the send
                        // only if the permission was granted.
                        requestSmsPermission.launch(Manifest.permission.SEND_SMS)
                    }
                }) { Text("Avvia invio") }
                // Stop appears only while a run is in progress. Reset stays available at all
                // times, even during a run.
                if (state.isRunning) OutlinedButton(onClick = { viewModel.stopBulkSmsSending() }) { Text("Interrompi") }
                OutlinedButton(onClick = { viewModel.resetBulkSmsQueue() }) { Text("Ricomincia") }
            }
        }
        state.statusMessage?.let { item { Text(it) } }
        // A totalBatches of 0 hides the batch line completely.
        if (state.totalBatches > 0) item { Text("Blocco ${state.currentBatch} di ${state.totalBatches}") }
        if (state.secondsUntilNextBatch > 0) {
            // With a whole-number count, 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, so the
            // line reads "2m 5s".
            item { Text("Prossimo blocco tra ${state.secondsUntilNextBatch / 60}m ${state.secondsUntilNextBatch % 60}s") }
        }
        // The total is the size of the whole recipient list, which also counts pending and skipped
        // recipients. Sent plus errors can therefore be lower than the total.
        item { Text("Inviati: ${state.sentCount} - Errori: ${state.failedCount} - Totale: ${state.recipients.size}") }
        // The rows have no keys, so each one is identified by its position in the list.
        items(state.recipients) { recipient ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row {
                        Text(recipient.tessera.cliente, modifier = Modifier.weight(1f))
                        Text(
                            when (recipient.status) {
                                RecipientSendStatus.PENDING -> "In attesa"
                                RecipientSendStatus.SENT -> "Inviato"
                                RecipientSendStatus.FAILED -> "Errore"
                                RecipientSendStatus.SKIPPED -> "Saltato"
                            }
                        )
                    }
                    Text(recipient.tessera.telefono)
                    // A failure reason appears only when the recipient has one.
                    recipient.failureReason?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}
