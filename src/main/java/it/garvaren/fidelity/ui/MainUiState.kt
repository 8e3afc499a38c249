/*
 * Holds the immutable state of the main screen: credentials, session, card list, filters,
 * selection and bulk send progress. From this state it computes the filtered and sorted card list
 * that the UI shows, anew on every read.
 */
package it.garvaren.fidelity.ui

import it.garvaren.fidelity.data.SessionPreferences
import it.garvaren.fidelity.data.model.TesseraCartacea
import it.garvaren.fidelity.data.model.UserSession
import it.garvaren.fidelity.util.WhatsAppHelper

data class MainUiState(
    val serverUrl: String = SessionPreferences.DEFAULT_SERVER_URL,
    val rememberedEmail: String = "",
    val rememberedPassword: String = "",
    val rememberCredentialsEnabled: Boolean = false,
    val session: UserSession? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    /** Se valorizzato, link per il rinnovo dell'abbonamento scaduto. */
    val renewUrl: String? = null,
    val tessere: List<TesseraCartacea> = emptyList(),
    val currentScreen: AppScreen = AppScreen.HOME,
    /** Mittente dei messaggi promozionali. */
    val senderName: String = "",
    /** Default UI per invio SMS promozionale bulk: dimensione lotto. */
    val defaultSmsBatchSize: String = "10",
    /** Default UI per invio SMS promozionale bulk: minuti di attesa tra lotti. */
    val defaultSmsDelayMinutes: String = "1",
    /** Filtro testuale tessere (cliente / n° tessera / telefono), client-side. */
    val searchQuery: String = "",
    /** Mostra solo clienti con telefono WhatsApp normalizzabile. */
    val onlyWithPhone: Boolean = false,
    /** Ordinamento elenco clienti. */
    val sortOrder: SortOrder = SortOrder.DEFAULT,
    /** ID tessere selezionate. */
    val selectedIds: Set<Int> = emptySet(),
    val bulkState: BulkWhatsAppState? = null,
    /** Stato dell'invio SMS promozionali (null quando non c'è invio attivo). */
    val bulkSmsState: BulkSmsState? = null,
) {
    /** Lista filtrata e ordinata. */
    val filteredTessere: List<TesseraCartacea>
        get() {
            // The query is trimmed and lowercased, and each field is lowercased too, so " Rossi "
            // matches the client "ROSSI Mario". A blank query keeps every card.
            val q = searchQuery.trim().lowercase()
            val base = tessere.filter { t ->
                val matchesSearch = q.isEmpty() ||
                    t.cliente.lowercase().contains(q) ||
                    t.numeroTessera.lowercase().contains(q) ||
                    t.telefono.lowercase().contains(q)
                // When onlyWithPhone is set, a card passes only if its phone normalizes to a
                // non-null WhatsApp number. Both filters must hold.
                val matchesPhone = !onlyWithPhone ||
                    WhatsAppHelper.normalizePhoneForWhatsApp(t.telefono) != null
                matchesSearch && matchesPhone
            }
            // DEFAULT keeps the incoming order of tessere, while the other options return new
            // sorted lists.
            return when (sortOrder) {
                SortOrder.DEFAULT -> base
                // The name sort ignores case and surrounding spaces. The sort is stable, so equal
                // names keep their filtered order.
                SortOrder.NAME_ASC -> base.sortedBy { it.cliente.trim().lowercase() }
                // Highest points come first, and ties keep their filtered order.
                SortOrder.POINTS_DESC -> base.sortedByDescending { it.punti }
            }
        }
}
