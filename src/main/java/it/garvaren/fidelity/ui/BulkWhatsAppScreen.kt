/*
 * The WhatsApp promotion: template and text with placeholders, an optional attachment, progress,
 * reset and close, and one card per recipient through bulkWhatsAppItemContent. Each card opens
 * that recipient's chat with the filled message and records the outcome.
 */
package it.garvaren.fidelity.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import it.garvaren.fidelity.util.WhatsAppHelper

/** Verde degli invii riusciti, scuro abbastanza da restare leggibile sul bianco. */
val BulkWhatsAppGreen = Color(0xFF1E7E34)

/**
 * Nothing is sent in the background here. Each message goes out only when the user taps Invia on a
 * recipient's card, and only the recipients' outcomes are tracked in state.
 */
@Composable
fun BulkWhatsAppScreen(state: BulkWhatsAppState, senderName: String, viewModel: FidelityViewModel) {
    val context = LocalContext.current
    // The attachment's URI and MIME type are stored through setBulkAttachment. The cards then pass
    // them to openWhatsAppChat for every recipient.
    val pickAttachment = rememberFilePicker(viewModel::setBulkAttachment)

    ScreenColumn {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Invio WhatsApp", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.closeBulkScreen() }) { Text("Chiudi") }
            }
        }
        item {
            ChoiceChips(MessageTemplateType.entries, state.selectedTemplate, { it.label }, viewModel::selectWhatsAppTemplate)
        }
        item {
            OutlinedTextField(
                value = state.messageTemplate, onValueChange = viewModel::updateBulkMessageTemplate,
                label = { Text("Messaggio") }, modifier = Modifier.fillMaxWidth()
            )
        }
        // Placeholders stay as literal text in the template. They are filled in for each recipient
        // only when WhatsAppHelper.formatMessage runs at tap time.
        item { PlaceholderButtons(viewModel::appendPlaceholder) }
        item { AttachmentRow(state.attachmentName, pickAttachment, viewModel::clearBulkAttachment) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both counters are read from state as they are. This screen does not derive them
                // from the recipient statuses.
                Text(
                    "Completati ${state.completedCount} di ${state.recipients.size}, inviati ${state.sentCount}",
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { viewModel.resetBulkQueue() }) { Text("Ricomincia") }
            }
        }
        // The recipient rows are added through bulkWhatsAppItemContent, which receives the same
        // state, sender name, context and view model.
        bulkWhatsAppItemContent(state.recipients, state, senderName, context, viewModel)
    }
}

/**
 * The index is the recipient's position in bulkState.recipients. It is used both to compare with
 * currentIndex and to mark a recipient that is not the current one.
 */
@Composable
fun BulkRecipientCardContent(
    item: BulkRecipient,
    statusColor: Color,
    statusLabel: String,
    bulkState: BulkWhatsAppState,
    senderName: String,
    context: Context,
    viewModel: FidelityViewModel,
    index: Int
) {
    // Whether this card is the current one decides which view-model call records the outcome of a
    // tap.
    val isCurrent = index == bulkState.currentIndex
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.tessera.cliente, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text(statusLabel, color = statusColor)
        }
        Text("Tessera ${item.tessera.numeroTessera} - ${item.tessera.telefono}")
        item.failureReason?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The message is built at the moment of the tap from the current template, so edits to
            // the template apply to every later tap.
            Button(onClick = {
                val opened = WhatsAppHelper.openWhatsAppChat(
                    context = context,
                    rawPhone = item.tessera.telefono,
                    message = WhatsAppHelper.formatMessage(bulkState.messageTemplate, item.tessera, senderName),
                    attachmentUri = bulkState.attachmentUri,
                    attachmentMimeType = bulkState.attachmentMimeType
                )
                when {
                    // Only for the current recipient is the outcome always recorded, as SENT or
                    // FAILED, with markCurrentAndAdvance.
                    isCurrent -> viewModel.markCurrentAndAdvance(
                        if (opened) RecipientSendStatus.SENT else RecipientSendStatus.FAILED
                    )
                    // For any other card the outcome is recorded only when the chat opened. For
                    // example, with currentIndex 2, a successful tap on card 5 calls
                    // markRecipientSent(5), and a failed tap on card 5 records nothing.
                    opened -> viewModel.markRecipientSent(index)
                }
            }) { Text("Invia") }
            // Salta appears only on the current card, and only while that recipient is still
            // pending.
            if (isCurrent && item.status == RecipientSendStatus.PENDING) {
                OutlinedButton(onClick = { viewModel.markCurrentAndAdvance(RecipientSendStatus.SKIPPED) }) {
                    Text("Salta")
                }
            }
        }
    }
}
