/*
 * One recipient of a bulk send: the card, its send status and, after a failure, why it failed.
 */
package it.garvaren.fidelity.ui

import it.garvaren.fidelity.data.model.TesseraCartacea

data class BulkRecipient(
    val tessera: TesseraCartacea,
    val status: RecipientSendStatus = RecipientSendStatus.PENDING,
    val failureReason: String? = null
)
