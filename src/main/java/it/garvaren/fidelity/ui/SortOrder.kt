/*
 * Lists the sort orders for the card list, each with the label users see.
 */
package it.garvaren.fidelity.ui

/** Modalita' di ordinamento applicabili all'elenco tessere. */
enum class SortOrder(val label: String) {
    DEFAULT("Recenti"),
    NAME_ASC("Nominativo (A-Z)"),
    POINTS_DESC("Punti (decrescenti)")
}
