package it.garvaren.fidelity.ui

/** Stato di invio per destinatario durante un invio bulk. */
enum class RecipientSendStatus { PENDING, SENT, SKIPPED, FAILED }
