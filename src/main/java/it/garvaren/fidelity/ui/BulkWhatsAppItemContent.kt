/*
 * Renders each bulk WhatsApp recipient as a card in a lazy list. Its label, color, border and
 * elevation come from the recipient's send status and from how its position compares with the
 * shared BulkWhatsAppState cursor. The card body goes to BulkRecipientCardContent, which gets the
 * same state, view model and row index.
 */
package it.garvaren.fidelity.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun LazyListScope.bulkWhatsAppItemContent(
    items: List<BulkRecipient>,
    bulkState: BulkWhatsAppState,
    senderName: String,
    context: Context,
    viewModel: FidelityViewModel
) {
    itemsIndexed(items) { index, item ->
        // Il destinatario corrente viene evidenziato finché l'invio non è concluso
        val isNext = !bulkState.isFinished && index == bulkState.currentIndex
        // Only PENDING depends on isNext. For example, with currentIndex 2, a pending item at
        // index 2 reads "Prossimo" and a pending item at index 3 reads "In attesa". The other
        // statuses have fixed labels.
        val (statusLabel, statusColor) = when (item.status) {
            RecipientSendStatus.PENDING -> {
                Pair(if (isNext) "Prossimo" else "In attesa", MaterialTheme.colorScheme.primary)
            }

            RecipientSendStatus.SENT -> {
                Pair("Inviato", BulkWhatsAppGreen)
            }

            RecipientSendStatus.FAILED -> {
                Pair("Errore", MaterialTheme.colorScheme.error)
            }

            RecipientSendStatus.SKIPPED -> {
                Pair("Saltato", MaterialTheme.colorScheme.outline)
            }
        }
        // The green border and the 3.dp elevation both follow isNext. Once isFinished is true, no
        // card is emphasized, even the one at currentIndex.
        val cardBorder = if (isNext) {
            BorderStroke(2.dp, BulkWhatsAppGreen)
        } else {
            null
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(
                defaultElevation = if (isNext) 3.dp else 1.dp
            ),
            border = cardBorder
        ) {
            BulkRecipientCardContent(
                item = item,
                statusColor = statusColor,
                statusLabel = statusLabel,
                bulkState = bulkState,
                senderName = senderName,
                context = context,
                viewModel = viewModel,
                index = index
            )
        }
    }
}
