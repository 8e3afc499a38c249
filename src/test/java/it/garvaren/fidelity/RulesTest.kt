/*
 * Checks the helpers and the view model rules that the end-to-end tests rely on, one rule at a
 * time and without driving any screen. Pure functions such as phone normalisation, message
 * formatting and list filtering are called directly. The view model tests first sign in with
 * signedIn() and then call the same methods the screens call. Work the view model starts off the
 * main thread is awaited with waitUntil(), which pumps the paused main looper between checks, and
 * timed SMS batches are run forward with idleFor. The repository is called directly to check its
 * error messages.
 */
package it.garvaren.fidelity

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import it.garvaren.fidelity.data.AccountExpiredException
import it.garvaren.fidelity.data.FidelityRepository
import it.garvaren.fidelity.data.SessionPreferences
import it.garvaren.fidelity.data.model.TesseraCartacea
import it.garvaren.fidelity.ui.FidelityViewModel
import it.garvaren.fidelity.ui.MainUiState
import it.garvaren.fidelity.ui.MessageTemplateType
import it.garvaren.fidelity.ui.RecipientSendStatus
import it.garvaren.fidelity.ui.SmsMode
import it.garvaren.fidelity.ui.SortOrder
import it.garvaren.fidelity.util.SmsHelper
import it.garvaren.fidelity.util.WhatsAppHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The rules that the jobs rest on, through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Reading TestServer.url forces that object to initialise before any test makes a request.
     */
    init {
        TestServer.url
    }

    /**
     * Only id, number, holder, points and phone matter here; the other three fields are left
     * empty, and the number defaults to T followed by the id.
     */
    private fun card(id: Int, cliente: String, punti: Double, telefono: String, numero: String = "T$id") =
        TesseraCartacea(id, numero, cliente, punti, telefono, "", "", "")

    /**
     * Polls for up to ten seconds, running the posted main-looper tasks and sleeping 5 ms each
     * round so results from background work can arrive; check throws IllegalStateException once
     * the deadline passes.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Signed in to the stand-in as the first shop, with its five cards loaded. */
    private fun signedIn(): FidelityViewModel {
        val viewModel = FidelityViewModel(ApplicationProvider.getApplicationContext())
        viewModel.login("mario@alimentari-rossi.test", "segreto1", false)
        // The cards load asynchronously after login, so the wait is on the five cards rather than
        // on the session.
        waitUntil { viewModel.uiState.value.tessere.size == 5 }
        return viewModel
    }

    @Test
    fun smsPhoneNormalisation() {
        // Brackets, dashes, dots and spaces are dropped, and a leading 0039 becomes +39; a number
        // that already has + keeps its own country code.
        assertEquals("+393331234567", SmsHelper.normalizePhoneForSms("(0039) 333-123.4567"))
        assertEquals("+442079460958", SmsHelper.normalizePhoneForSms("+44 20 7946 0958"))
        // A ten-digit number gets +39 even when it starts with 39, as in the 392 case, while a
        // twelve-digit one starting 39 only gains the plus.
        assertEquals("+393331234567", SmsHelper.normalizePhoneForSms("333 1234567"))
        assertEquals("+393331234567", SmsHelper.normalizePhoneForSms("393331234567"))
        assertEquals("+393921234567", SmsHelper.normalizePhoneForSms("392 1234567"))
        // An eleven-digit number starting with 1 only gains the plus; too few digits or only
        // spaces give null.
        assertEquals("+12025550123", SmsHelper.normalizePhoneForSms("12025550123"))
        assertNull(SmsHelper.normalizePhoneForSms("12-34"))
        assertNull(SmsHelper.normalizePhoneForSms("   "))
    }

    @Test
    fun whatsAppPhoneNormalisation() {
        // WhatsApp gets digits only: the plus and a leading 00 are removed, and a ten-digit
        // Italian number gains 39 in front.
        assertEquals("393331234567", WhatsAppHelper.normalizePhoneForWhatsApp("+39 333 1234567"))
        assertEquals("442079460958", WhatsAppHelper.normalizePhoneForWhatsApp("0044 20 7946 0958"))
        assertEquals("393331234567", WhatsAppHelper.normalizePhoneForWhatsApp("333-123.4567"))
        assertEquals("393921234567", WhatsAppHelper.normalizePhoneForWhatsApp("392 1234567"))
        // A short number with a foreign code is kept as is, while 0039 followed by too few digits,
        // or an empty string, gives null.
        assertEquals("12025550", WhatsAppHelper.normalizePhoneForWhatsApp("+1 202 5550"))
        assertNull(WhatsAppHelper.normalizePhoneForWhatsApp("0039 333"))
        assertNull(WhatsAppHelper.normalizePhoneForWhatsApp(""))
    }

    @Test
    fun formatMessageFillsEveryPlaceholderAndTheSenderLine() {
        // With an Italian default locale, locale-dependent formatting would print a decimal comma,
        // so 12.50 shows that points are printed with a point; finally restores the default for
        // later tests.
        val default = Locale.getDefault()
        Locale.setDefault(Locale.ITALY)
        try {
            // A blank holder name becomes Cliente at every occurrence; the template's trailing
            // spaces and newline are trimmed before the sender line, and the sender name is
            // trimmed too.
            val tessera = card(1, " ", 12.5, "")
            assertEquals(
                "Cliente e Cliente: T1, 12.50 punti\nNegozio",
                WhatsAppHelper.formatMessage("{nome} e {nome}: {tessera}, {punti} punti \n", tessera, " Negozio ")
            )
            // A sender name of only spaces adds no sender line.
            assertEquals("T1", WhatsAppHelper.formatMessage("{tessera}", tessera, "  "))
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun filteredTessereSearchesFiltersAndSorts() {
        val state = MainUiState(
            tessere = listOf(
                card(1, "zeta", 5.0, "347 1112223"),
                card(2, " alfa", 9.0, ""),
                card(3, "Beta", 5.0, "12-34", numero = "X-77"),
                card(4, "ALFA", 1.0, "0039 320 5556677")
            )
        )
        // Search matches part of a phone after the query is trimmed, a card number regardless of
        // case, and a holder name regardless of case and leading spaces.
        assertEquals(listOf(1), state.copy(searchQuery = " 1112 ").filteredTessere.map { it.id })
        assertEquals(listOf(3), state.copy(searchQuery = "x-7").filteredTessere.map { it.id })
        assertEquals(listOf(2, 4), state.copy(searchQuery = "Alfa").filteredTessere.map { it.id })
        // The phone filter drops the card with an empty phone even though its name matches.
        assertEquals(listOf(4), state.copy(searchQuery = "alfa", onlyWithPhone = true).filteredTessere.map { it.id })
        // Name order ignores case and leading spaces; the two alfa cards keep their input order,
        // as do the two five-point cards when sorting by points.
        assertEquals(listOf(2, 4, 3, 1), state.copy(sortOrder = SortOrder.NAME_ASC).filteredTessere.map { it.id })
        assertEquals(listOf(2, 1, 3, 4), state.copy(sortOrder = SortOrder.POINTS_DESC).filteredTessere.map { it.id })
    }

    @Test
    fun selectAllTogglesOnlyTheShownCards() {
        val viewModel = signedIn()
        viewModel.selectAllFiltered()
        assertEquals(5, viewModel.uiState.value.selectedIds.size)
        viewModel.updateSearchQuery("rossi")
        // When every shown card is already selected, selectAllFiltered deselects them, so with the
        // search narrowed to one card only id 11 drops out of the selection.
        viewModel.selectAllFiltered()
        assertEquals(setOf(11), viewModel.uiState.value.tessere.map { it.id }.toSet() - viewModel.uiState.value.selectedIds)
        // toggleSelection flips that one card back in.
        viewModel.toggleSelection(11)
        assertEquals(5, viewModel.uiState.value.selectedIds.size)
    }

    @Test
    fun whatsAppTemplatesPlaceholdersAndTheRecipientCursor() {
        val viewModel = signedIn()
        // Opening the composer for all gives three recipients, as many as j4's phone filter shows.
        viewModel.openWhatsAppComposerForAll()
        fun bulk() = viewModel.uiState.value.bulkState!!
        assertEquals(3, bulk().recipients.size)
        // The custom template starts empty, and each appended placeholder is joined with a single
        // space.
        viewModel.selectWhatsAppTemplate(MessageTemplateType.PERSONALIZZATO)
        assertEquals("", bulk().messageTemplate)
        viewModel.appendPlaceholder("{nome}")
        viewModel.appendPlaceholder("{punti}")
        assertEquals("{nome} {punti}", bulk().messageTemplate)
        // Typing text equal to a template's default body selects that template, and reopening the
        // composer keeps its text.
        viewModel.updateBulkMessageTemplate(MessageTemplateType.PUNTI.defaultBody)
        assertEquals(MessageTemplateType.PUNTI, bulk().selectedTemplate)
        viewModel.openWhatsAppComposerForAll()
        assertEquals(MessageTemplateType.PUNTI.defaultBody, bulk().messageTemplate)

        // Marking an index other than the current one leaves the cursor at 0; advancing from 0
        // then passes over the already-sent index 1 and lands on 2.
        viewModel.markRecipientSent(1)
        assertEquals(0, bulk().currentIndex)
        viewModel.markCurrentAndAdvance(RecipientSendStatus.SKIPPED)
        assertEquals(2, bulk().currentIndex)
        // At the last recipient the cursor stays at 2 and the queue counts as finished.
        viewModel.markCurrentAndAdvance(RecipientSendStatus.FAILED)
        assertEquals(2, bulk().currentIndex)
        assertTrue(bulk().isFinished)
        assertEquals(
            listOf(RecipientSendStatus.SKIPPED, RecipientSendStatus.SENT, RecipientSendStatus.FAILED),
            bulk().recipients.map { it.status }
        )
        viewModel.resetBulkQueue()
        assertEquals(0, bulk().completedCount)
    }

    @Test
    fun smsTemplateAndModeSwitching() {
        val viewModel = signedIn()
        viewModel.selectAllFiltered()
        viewModel.openBulkSmsForSelected()
        fun sms() = viewModel.uiState.value.bulkSmsState!!
        // Landing mode with no template chosen uses the VOLANTINO landing text; choosing a
        // template sets both the SMS text and the page title.
        viewModel.setSmsMode(SmsMode.LANDING_PAGE)
        assertEquals(MessageTemplateType.VOLANTINO.smsLandingText, sms().messageTemplate)
        viewModel.selectSmsTemplate(MessageTemplateType.PROMOZIONE)
        assertEquals(MessageTemplateType.PROMOZIONE.smsLandingText, sms().messageTemplate)
        assertEquals(MessageTemplateType.PROMOZIONE.landingTitle, sms().landingTitle)
        // Back in simple mode the chosen template's default body returns, and typing a known
        // landing text selects its template.
        viewModel.setSmsMode(SmsMode.SIMPLE)
        assertEquals(MessageTemplateType.PROMOZIONE.defaultBody, sms().messageTemplate)
        viewModel.updateSmsTemplate(MessageTemplateType.PUNTI.smsLandingText)
        assertEquals(MessageTemplateType.PUNTI, sms().selectedTemplate)
        // Text that matches no template is kept across the mode change, and PERSONALIZZATO empties
        // the text, the page title and the page body.
        viewModel.updateSmsTemplate("Solo oggi {nome}")
        viewModel.setSmsMode(SmsMode.LANDING_PAGE)
        assertEquals("Solo oggi {nome}", sms().messageTemplate)
        viewModel.selectSmsTemplate(MessageTemplateType.PERSONALIZZATO)
        assertEquals(listOf("", "", ""), listOf(sms().messageTemplate, sms().landingTitle, sms().landingBody))
    }

    @Test
    fun smsBatchSizeAndPauseFallBacks() {
        val viewModel = signedIn()
        viewModel.selectAllFiltered()
        viewModel.openBulkSmsForSelected()
        fun sms() = viewModel.uiState.value.bulkSmsState!!
        // Batch size 0 falls back to one per batch, so three recipients give three batches, and
        // with an empty pause all of them finish within five seconds of looper time.
        viewModel.updateSmsBatchSize("0")
        viewModel.updateSmsDelayMinutes("")
        viewModel.startBulkSmsSending()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertEquals(3, sms().totalBatches)
        assertEquals(3, sms().completedCount)
        assertFalse(sms().isRunning)

        viewModel.resetBulkSmsQueue()
        // A blank template refuses to start and counts no batches; once the text is valid, the
        // unreadable size x gives a single batch for the three recipients.
        viewModel.updateSmsBatchSize("x")
        viewModel.updateSmsTemplate(" ")
        viewModel.startBulkSmsSending()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, sms().totalBatches)
        viewModel.updateSmsTemplate("Promo {nome}")
        viewModel.startBulkSmsSending()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sms().totalBatches)
    }

    @Test
    fun settingsAreCleanedBeforeTheyAreSaved() {
        val viewModel = signedIn()
        // A blank sender falls back to the shop name, the batch size keeps only its digits so 1 5x
        // becomes 15, and an empty pause becomes 1; the cleaned size is also what
        // SessionPreferences stores.
        viewModel.saveSettings("  ", "1 5x", "")
        val state = viewModel.uiState.value
        assertEquals(listOf("Alimentari Rossi", "15", "1"), listOf(state.senderName, state.defaultSmsBatchSize, state.defaultSmsDelayMinutes))
        assertEquals("15", SessionPreferences(ApplicationProvider.getApplicationContext()).getDefaultSmsBatchSize())
    }

    @Test
    fun repositoryErrorPaths() = runBlocking {
        // The test body runs in runBlocking because the repository methods suspend; each call
        // takes the server base URL as its first argument.
        val repository = FidelityRepository()
        val base = SessionPreferences.DEFAULT_SERVER_URL
        // A wrong password is a plain failure, not the expired-account type.
        val wrong = repository.login(base, "mario@alimentari-rossi.test", "no").exceptionOrNull()!!
        assertEquals("Email o password non validi", wrong.message)
        assertFalse(wrong is AccountExpiredException)

        // Numeric shop codes sign in too; the expired account carries both the expiry message and
        // a renew URL.
        val expired = repository.login(base, "300", "segreto3").exceptionOrNull() as AccountExpiredException
        assertEquals("Abbonamento scaduto il 2024-01-31", expired.message)
        assertEquals("https://rinnovo.test/AZ300", expired.renewUrl)

        val session = repository.login(base, "200", "segreto2").getOrThrow()
        // A copy of the session with a changed token is refused with the same message by the card
        // list and by the landing page call.
        val refused = session.copy(token = "scaduto")
        assertEquals(
            "Sessione non valida, accedi di nuovo",
            repository.getTessereCartacee(base, refused).exceptionOrNull()!!.message
        )
        assertEquals(
            "Sessione non valida, accedi di nuovo",
            repository.createLanding(base, refused, "T", "B", listOf(21)).exceptionOrNull()!!.message
        )
        // With a valid session the query goes to the server and narrows the list to one holder.
        assertEquals(listOf("Esposito Ciro"), repository.getTessereCartacee(base, session, "ciro").getOrThrow().map { it.cliente })
        // Port 1 on loopback has no listener, so the connection error is reported with its own
        // prefix.
        val offline = repository.login("http://127.0.0.1:1/", "200", "segreto2").exceptionOrNull()!!
        assertTrue(offline.message!!, offline.message!!.startsWith("Connessione fallita: "))
    }
}
