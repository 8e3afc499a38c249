/*
 * Holds the recipients, the cursor and the chosen template and attachment for a bulk send.
 * Progress values are computed from recipient statuses on every read, so they always match the
 * list.
 */
package it.garvaren.fidelity.ui

import android.net.Uri

/** Stato del flusso invio massivo WhatsApp. */
data class BulkWhatsAppState(
    val recipients: List<BulkRecipient> = emptyList(),
    val currentIndex: Int = 0,
    val selectedTemplate: MessageTemplateType = MessageTemplateType.VOLANTINO,
    val messageTemplate: String = MessageTemplateType.VOLANTINO.defaultBody,
    val attachmentUri: Uri? = null,
    val attachmentName: String? = null,
    val attachmentMimeType: String? = null
) {
    /**
     * Null when currentIndex is out of range, such as index 3 in a three-item list.
     */
    val currentRecipient: BulkRecipient? get() = recipients.getOrNull(currentIndex)

    val sentCount: Int
        get() = recipients.count { it.status == RecipientSendStatus.SENT }

    val completedCount: Int
        get() = recipients.count { it.status != RecipientSendStatus.PENDING }

    /**
     * An empty list counts as unfinished, although all() would be vacuously true for it.
     */
    val isFinished: Boolean
        get() = recipients.isNotEmpty() &&
            recipients.all { it.status != RecipientSendStatus.PENDING }
}
