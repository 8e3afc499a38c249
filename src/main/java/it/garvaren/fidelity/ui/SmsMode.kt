/*
 * Names the two bulk SMS sending modes, each with its display label.
 */
package it.garvaren.fidelity.ui

/**
 * Modalita' di invio degli SMS bulk.
 * SIMPLE: SMS semplice.
 * LANDING_PAGE: SMS con landing page.
 */
enum class SmsMode(val label: String) {
    SIMPLE("SMS Semplice"),
    LANDING_PAGE("SMS Landing Page")
}
