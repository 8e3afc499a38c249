/*
 * Immutable screen state for sending SMS in batches: recipients with per-recipient status, message
 * and landing-page content, batch settings kept as raw input text, and progress counters, with
 * totals derived from the recipient statuses.
 */
package it.garvaren.fidelity.ui

import android.net.Uri

data class BulkSmsState(
    val recipients: List<BulkRecipient> = emptyList(),
    val smsMode: SmsMode = SmsMode.SIMPLE,
    // Selected template + editable message text
    val selectedTemplate: MessageTemplateType = MessageTemplateType.VOLANTINO,
    val messageTemplate: String = MessageTemplateType.VOLANTINO.defaultBody,
    // Landing page fields
    val landingTitle: String = MessageTemplateType.VOLANTINO.landingTitle,
    val landingBody: String = MessageTemplateType.VOLANTINO.landingBody,
    val landingAttachmentUri: Uri? = null,
    val landingAttachmentName: String? = null,
    val landingAttachmentMimeType: String? = null,
    // Batch settings
    val smsBatchSize: String = "10",
    val smsDelayMinutes: String = "1",
    // Processing state
    val isRunning: Boolean = false,
    val currentBatch: Int = 0,
    val totalBatches: Int = 0,
    val secondsUntilNextBatch: Int = 0,
    val statusMessage: String? = null,
) {
    /**
     * Each count walks the whole list on every read, since these are getters rather than stored
     * fields.
     */
    val sentCount get() = recipients.count { it.status == RecipientSendStatus.SENT }
    val failedCount get() = recipients.count { it.status == RecipientSendStatus.FAILED }
    /**
     * Counts every status other than PENDING, so both sent and failed recipients are included.
     */
    val completedCount get() = recipients.count { it.status != RecipientSendStatus.PENDING }
    /**
     * Stays false when the list is empty, so a state with no recipients never shows as finished.
     */
    val isFinished get() = !isRunning && recipients.isNotEmpty() &&
            recipients.all { it.status != RecipientSendStatus.PENDING }
}
