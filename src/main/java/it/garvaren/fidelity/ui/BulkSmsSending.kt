/*
 * Sends a bulk SMS campaign in timed batches and reports progress through the view model's UI
 * state. In landing-page mode it first creates a landing page on the server, attaching the
 * optional file, and keeps the returned per-recipient links. It then walks the batches in order,
 * building each message, sending it and marking that recipient SENT or FAILED. Between batches it
 * counts down second by second, and at the end it writes a summary.
 */
package it.garvaren.fidelity.ui

import android.content.Context
import android.util.Base64
import it.garvaren.fidelity.data.model.UserSession
import it.garvaren.fidelity.util.SmsHelper
import it.garvaren.fidelity.util.WhatsAppHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * pendingIndices and each batch hold positions in the bulk state's recipient list, and
 * totalBatches is expected to equal batches.size so the last batch gets no pause.
 */
internal suspend fun FidelityViewModel.runBulkSmsSending(
    currentSms: BulkSmsState,
    session: UserSession?,
    appContext: Context,
    pendingIndices: List<Int>,
    serverUrl: String,
    batches: List<List<Int>>,
    totalBatches: Int,
    delayMinutes: Int
) {
    var landingLinks: Map<String, String> = emptyMap()
    var landingUrl = ""

    // Se siamo in landing page, creiamo la landing pubblica PRIMA di inviare gli SMS
    if (currentSms.smsMode == SmsMode.LANDING_PAGE) {
        // Without a session it returns before isRunning is set, so the screen state is left
        // unchanged.
        if (session == null) return

        _uiState.update { st ->
            st.copy(
                bulkSmsState = st.bulkSmsState?.copy(
                    isRunning = true,
                    statusMessage = "Creazione Landing Page sul portale..."
                )
            )
        }

        // Leggi allegato se presente
        var attachmentBase64 = ""
        var attachmentExt = ""
        // A file that cannot be read or is over 5,242,880 bytes is dropped, and the landing is
        // created without an attachment. The extension comes from the MIME type, with jpg as the
        // fallback, so "image/png" gives png and an unknown type gives jpg.
        currentSms.landingAttachmentUri?.let { uri ->
            try {
                val bytes = appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null && bytes.size <= 5_242_880) {
                    attachmentBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    attachmentExt = when {
                        currentSms.landingAttachmentMimeType?.contains("pdf", ignoreCase = true) == true -> "pdf"
                        currentSms.landingAttachmentMimeType?.contains("png", ignoreCase = true) == true -> "png"
                        currentSms.landingAttachmentMimeType?.contains("webp", ignoreCase = true) == true -> "webp"
                        else -> "jpg"
                    }
                }
            } catch (_: Exception) {}
        }

        // Only recipients still pending are registered on the landing.
        val recipientIds = pendingIndices.map { currentSms.recipients[it].tessera.id }
        val landingResult = repository.createLanding(
            baseUrl = serverUrl,
            session = session,
            title = currentSms.landingTitle.trim(),
            body = currentSms.landingBody.trim(),
            tessereIds = recipientIds,
            attachmentBase64 = attachmentBase64,
            attachmentExt = attachmentExt
        )
        
        // On failure sending stops before any SMS goes out, and isRunning is cleared so the screen
        // can retry.
        landingResult.onFailure { err ->
            _uiState.update { st ->
                st.copy(
                    bulkSmsState = st.bulkSmsState?.copy(
                        isRunning = false,
                        statusMessage = "Errore Landing Page: ${err.message}"
                    )
                )
            }
            return
        }
        
        // This cannot throw, because the failure case has already returned.
        val landingData = landingResult.getOrThrow()
        landingUrl = landingData.landingUrl
        landingLinks = landingData.links
    }

    // Inizio invio SMS
    _uiState.update { st ->
        st.copy(
            bulkSmsState = st.bulkSmsState?.copy(
                isRunning = true,
                currentBatch = 1,
                totalBatches = totalBatches,
                secondsUntilNextBatch = 0,
                statusMessage = "Avvio invio blocco 1 di $totalBatches..."
            )
        )
    }

    for (batchIndex in batches.indices) {
        val currentBatchNum = batchIndex + 1
        _uiState.update { st ->
            st.copy(
                bulkSmsState = st.bulkSmsState?.copy(
                    currentBatch = currentBatchNum,
                    secondsUntilNextBatch = 0,
                    statusMessage = "Invio blocco $currentBatchNum di $totalBatches (${batches[batchIndex].size} SMS)..."
                )
            )
        }

        val batch = batches[batchIndex]
        for (index in batch) {
            // State is re-read for every recipient, so if the bulk state has been cleared the loop
            // stops at once and no summary is written.
            val st = _uiState.value.bulkSmsState ?: return
            val recipient = st.recipients.getOrNull(index) ?: continue

            // A blank sender name falls back to the session name, or to empty.
            val senderName = _uiState.value.senderName.let { if (it.isBlank()) session?.name ?: "" else it }

            val message = if (st.smsMode == SmsMode.LANDING_PAGE) {
                var msg = WhatsAppHelper.formatMessage(st.messageTemplate, recipient.tessera)
                // The per-recipient link is looked up by the card id as a string, and the shared
                // landing URL is used when there is none. The link and then the sender name are
                // each added on a new line.
                val link = landingLinks[recipient.tessera.id.toString()] ?: landingUrl
                if (link.isNotBlank()) {
                    msg += "\n$link"
                }
                if (senderName.isNotBlank()) {
                    msg += "\n$senderName"
                }
                msg
            } else {
                WhatsAppHelper.formatMessage(st.messageTemplate, recipient.tessera, senderName)
            }

            val result = SmsHelper.sendSms(appContext, recipient.tessera.telefono, message)

            // Only the entry at this index changes, and it is applied to fresh state so other
            // concurrent updates are kept.
            _uiState.update { freshState ->
                val currentSmsState = freshState.bulkSmsState ?: return@update freshState
                val updatedRecipients = currentSmsState.recipients.mapIndexed { i, r ->
                    if (i == index) {
                        if (result.isSuccess) r.copy(status = RecipientSendStatus.SENT, failureReason = null)
                        else r.copy(status = RecipientSendStatus.FAILED, failureReason = result.exceptionOrNull()?.message)
                    } else r
                }
                freshState.copy(bulkSmsState = currentSmsState.copy(recipients = updatedRecipients))
            }

            // A 400 ms gap separates consecutive sends.
            delay(400L)
        }

        // The pause runs only between batches, never after the last one. For example, with
        // delayMinutes 2 the loop runs 120 ticks, and at sec 119 it shows "1m 59s".
        if (batchIndex < totalBatches - 1 && delayMinutes > 0) {
            val delaySeconds = delayMinutes * 60
            for (sec in delaySeconds downTo 1) {
                _uiState.update { st ->
                    st.copy(
                        bulkSmsState = st.bulkSmsState?.copy(
                            secondsUntilNextBatch = sec,
                            statusMessage = "Pausa tra blocchi: prossimo blocco tra ${sec / 60}m ${sec % 60}s"
                        )
                    )
                }
                delay(1000L)
            }
        }
    }

    // The summary uses the sent and failed counts exposed by the final state.
    _uiState.update { st ->
        val finalSt = st.bulkSmsState ?: return@update st
        st.copy(
            bulkSmsState = finalSt.copy(
                isRunning = false,
                statusMessage = "Invio completato: ${finalSt.sentCount} inviati, ${finalSt.failedCount} errori.",
                secondsUntilNextBatch = 0
            )
        )
    }
}
