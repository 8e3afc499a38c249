/*
 * Drives MainActivity end to end on Robolectric, one test per user task, finding nodes by their
 * visible text and field labels. Each test starts the activity with launch(), signs in with
 * signIn() and waits with waitFor(), because sign-in and card loading finish asynchronously
 * against the server behind TestServer. The SMS tests must call smsReady() before a send starts,
 * and lastSms() reads what the shadow SmsManager recorded. Browser and WhatsApp hand-offs are
 * checked by taking the next started Intent from the application's shadow. Attachments are added
 * by answering the file picker's result by hand.
 */
package it.garvaren.fidelity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import java.io.File
import java.net.URL
import java.time.Duration

/** One test a job of ../shared/JOBS.md, run from MainActivity against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class JobsTest {
    /**
     * An empty compose rule is used because ActivityScenario starts the activity in launch(), not
     * the rule, so a test can close it and launch it again to see what survives a restart.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The same Application the app runs in: its shadow records started activities and grants
     * permissions, and j2 reads its preferences directly.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null until launch() and replaced on every relaunch; close() only closes the latest one, so
     * tests that relaunch close the earlier scenario themselves first.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Runs for each test instance before any test method: reading TestServer.url forces that
     * object to initialise before the app's first request, and TestKeyStore.install() is called
     * before any activity starts.
     */
    init {
        TestServer.url
        TestKeyStore.install()
    }

    /** The default view model factory keeps the first test's Application for the whole JVM. */
    @Before
    fun forgetEarlierApplication() {
        // Writes null into the private static field by reflection; passing null as the receiver is
        // how a static field is set.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        // The safe call covers a test that fails before launch() ever ran.
        scenario?.close()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Needs exactly one editable node whose text semantics hold the label, so fields are found by
     * the label the user sees.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * onNodeWithText fails when the text matches more than one node, which is why repeated buttons
     * such as Invia are reached through onAllNodesWithText with an index instead.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Polls the semantics tree for up to 10,000 ms until some node shows the text; with substring
     * true a partial match is enough, as for the network error in j5.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Replacing rather than appending overwrites a field prefilled from remembered credentials;
     * remember clicks the toggle from whatever state it is in, so it only turns it on when it
     * starts off.
     */
    private fun signIn(email: String, password: String, remember: Boolean = false) {
        field("Email o codice ente").performTextReplacement(email)
        field("Password").performTextReplacement(password)
        if (remember) click("Ricorda credenziali")
        click("Accedi")
    }

    /**
     * Shared start for the list tests: the five cards must be loaded before the list button is
     * pressed.
     */
    private fun openList() {
        launch()
        signIn("mario@alimentari-rossi.test", "segreto1")
        waitFor("Tessere caricate: 5")
        click("Elenco tessere")
    }

    /** The card holders in the order the list shows them. */
    private fun shownHolders(): List<String> =
        rule.onAllNodes(isToggleable() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role))
            .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            .filter { it != "Solo con telefono" }

    /** Picks the file in the system picker that "Allega file" opens. */
    private fun attach(file: File) {
        // The picker is launched for a result; its Intent is taken from the activity's shadow and
        // answered with RESULT_OK and a file URI, which reaches rememberFilePicker's callback as
        // the picked document.
        click("Allega file")
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /**
     * Each holder name must be unique on screen, since click() needs exactly one match.
     */
    private fun select(vararg holders: String) = holders.forEach { click(it) }

    /**
     * Moves the paused main looper's clock forward and runs every task due in that span, such as
     * the pause between SMS batches, then lets Compose settle before the next assertion.
     */
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /** A phone that sends SMS, with the app allowed to: Robolectric has no SMS service of its own. */
    private fun smsReady() {
        // A proxy handler cannot return null for a primitive return type without a
        // NullPointerException on unboxing, so the int subscription query answers 1 and every
        // boolean method answers false; all other calls get null.
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when {
                method.name == "asBinder" -> Binder()
                method.name == "getPreferredSmsSubscription" -> 1
                method.returnType == Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as ISms
        // Registers the proxy under the isms service name, then turns on the messaging feature and
        // grants SEND_SMS so the app's own checks pass.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
    }

    /**
     * Null until some text has been sent, which j8 uses to show that a refused landing page sends
     * nothing.
     */
    private fun lastSms() = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams

    /**
     * The second launch gets past the login screen with no new sign-in, so the stored session
     * outlives closing the activity; the numeric shop code is accepted in the email field.
     */
    @Test
    fun j1_startShowsLoginThenAStoredSessionOpensHomeWithCards() {
        launch()
        rule.onNodeWithText("Accedi").assertExists()
        signIn("100", "segreto1")
        waitFor("Tessere caricate: 5")
        scenario!!.close()
        launch()
        waitFor("Tessere caricate: 5")
        rule.onNodeWithText("Alimentari Rossi").assertExists()
    }

    /**
     * Covers a wrong password, an expired subscription whose renew button opens a browser Intent,
     * and remember-me with its prefill and its clearing.
     */
    @Test
    fun j2_signInErrorsExpiryAndRememberMe() {
        launch()
        signIn("mario@alimentari-rossi.test", "sbagliata")
        waitFor("Email o password non validi")
        signIn("scaduto@ferramenta.test", "segreto3")
        waitFor("Abbonamento scaduto il 2024-01-31")
        click("Rinnova abbonamento")
        assertEquals("https://rinnovo.test/AZ300", shadowOf(app).nextStartedActivity.dataString)

        signIn("mario@alimentari-rossi.test", "segreto1", remember = true)
        waitFor("Tessere caricate: 5")
        // Mode 0 is MODE_PRIVATE; every stored value is turned into a string and none may contain
        // the password, while the email may be stored.
        assertTrue(app.getSharedPreferences("garvaren_fidelity_prefs", 0).all.values.none { "segreto1" in "$it" })
        click("Esci")
        field("Email o codice ente").assert(hasText("mario@alimentari-rossi.test"))
        // The toggle starts on because the remembered sign-in set it, so this click turns it off;
        // after that sign-in and sign-out the email must no longer be prefilled.
        click("Ricorda credenziali")
        rule.onNode(isToggleable() and hasText("Ricorda credenziali")).assertIsOff()
        click("Accedi")
        waitFor("Tessere caricate: 5")
        click("Esci")
        field("Email o codice ente").assert(!hasText("mario@alimentari-rossi.test"))
    }

    /**
     * Home shows the shop name and the subscription end date, its buttons lead to the list and the
     * settings and back, and sign-out returns to the login screen.
     */
    @Test
    fun j3_homeShowsTheSessionAndLeadsOn() {
        launch()
        signIn("laura@bar-centrale.test", "segreto2")
        waitFor("Tessere caricate: 2")
        rule.onNodeWithText("Bar Centrale").assertExists()
        rule.onNodeWithText("Abbonamento valido fino al 2099-06-30").assertExists()
        // Waits for both the count and the node described as Tessera; runCatching turns a failed
        // assertExists into false, so the wait keeps polling instead of failing at once.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("Tessere caricate: 2").fetchSemanticsNodes().isNotEmpty() &&
                runCatching { rule.onNodeWithContentDescription("Tessera").assertExists() }.isSuccess
        }
        click("Aggiorna")
        waitFor("Tessere caricate: 2")
        click("Elenco tessere")
        waitFor("Esposito Ciro")
        click("Indietro")
        click("Impostazioni")
        waitFor("Nome mittente")
        click("Indietro")
        click("Esci")
        waitFor("Accedi")
    }

    @Test
    fun j4_cardListSearchFilterSortAndSelection() {
        openList()
        // Read before any sort chip is clicked, so this is the default order for the five cards.
        assertEquals(listOf("Neri Paola", "bianchi Anna", "Gallo Sara", "Rossi Mario", "Verdi Luca"), shownHolders())
        // Padding spaces and upper case in the query still find exactly one holder, so the search
        // trims and ignores case.
        field("Cerca cliente, tessera o telefono").performTextInput(" ROSSI ")
        assertEquals(listOf("Rossi Mario"), shownHolders())
        field("Cerca cliente, tessera o telefono").performTextReplacement("")
        // The phone filter keeps three of five cards; it is clicked again to turn it off before
        // sorting.
        click("Solo con telefono")
        assertEquals(listOf("bianchi Anna", "Rossi Mario", "Verdi Luca"), shownHolders())
        click("Solo con telefono")
        // The lower-case surname comes first in name order, so the comparison ignores case.
        click("Nominativo (A-Z)")
        assertEquals(listOf("bianchi Anna", "Gallo Sara", "Neri Paola", "Rossi Mario", "Verdi Luca"), shownHolders())
        click("Punti (decrescenti)")
        assertEquals(listOf("Verdi Luca", "Rossi Mario", "Gallo Sara", "bianchi Anna", "Neri Paola"), shownHolders())

        // The counter reads selected over shown cards; after deselecting all, one click on a
        // holder's row selects just that card.
        click("Seleziona tutti")
        rule.onNodeWithText("5 selezionate su 5").assertExists()
        click("Deseleziona tutti")
        rule.onNodeWithText("0 selezionate su 5").assertExists()
        click("Rossi Mario")
        rule.onNodeWithText("1 selezionate su 5").assertExists()
    }

    /**
     * The sender name survives closing the activity, and batch size and pause survive sign-out and
     * a new sign-in.
     */
    @Test
    fun j5_settingsAreKeptAcrossRestartsAndSignIns() {
        launch()
        signIn("mario@alimentari-rossi.test", "segreto1")
        waitFor("Tessere caricate: 5")
        click("Impostazioni")
        field("Nome mittente").performTextReplacement("Negozio Test")
        field("SMS per blocco").performTextReplacement("25")
        field("Minuti di pausa tra blocchi").performTextReplacement("3")
        click("Salva")
        scenario!!.close()
        launch()
        waitFor("Tessere caricate: 5")
        click("Impostazioni")
        field("Nome mittente").assert(hasText("Negozio Test"))
        click("Indietro")
        click("Esci")
        signIn("mario@alimentari-rossi.test", "segreto1")
        waitFor("Tessere caricate: 5")
        click("Impostazioni")
        field("SMS per blocco").assert(hasText("25"))
        field("Minuti di pausa tra blocchi").assert(hasText("3"))
        // A typed server address is used as given for this session.
        field("Indirizzo server (solo questa sessione)").performTextReplacement("http://127.0.0.1:1/")
        click("Indietro")
        click("Aggiorna")
        // Port 1 on the loopback address has no listener, so the refresh fails with the network
        // error, which shows the typed address was used instead of the default one.
        waitFor("Errore di rete", substring = true)
    }

    @Test
    fun j6_whatsAppPromotion() {
        openList()
        // The first WhatsApp button belongs to the first card shown, which has no valid phone: an
        // error names that card and the composer stays closed.
        rule.onAllNodesWithText("WhatsApp")[0].performClick()
        waitFor("La tessera T1004 non ha un telefono valido.")
        rule.onNodeWithText("Invio WhatsApp").assertDoesNotExist()
        select("bianchi Anna", "Rossi Mario")
        click("WhatsApp selezionate")
        waitFor("Invio WhatsApp")
        // The first Invia belongs to the current recipient; the chat opens by ACTION_VIEW with the
        // phone as bare digits and the filled template followed by a newline and the sender line.
        rule.onAllNodesWithText("Invia")[0].performClick()
        var chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("393477654321", chat.data!!.getQueryParameter("phone"))
        // Points are printed with two decimals, and the sender line is the shop name because no
        // sender name was saved.
        assertEquals(
            "Ciao bianchi Anna, e' arrivato il nuovo Volantino Promozioni! Scopri le offerte riservate alla " +
                "tua tessera T1002 (hai 45.00 punti). Ti aspettiamo in negozio!\nAlimentari Rossi",
            chat.data!!.getQueryParameter("text")
        )
        // After a send the row is marked sent and the cursor moves on; Salta marks the next
        // recipient skipped.
        rule.onNodeWithText("Inviato").assertExists()
        rule.onNodeWithText("Prossimo").assertExists()
        click("Salta")
        rule.onNodeWithText("Saltato").assertExists()

        // Restart clears every status and counter, so Invia targets the first recipient again, now
        // with the points template.
        click("Ricomincia")
        rule.onNodeWithText("Completati 0 di 2, inviati 0").assertExists()
        click("Punti")
        rule.onAllNodesWithText("Invia")[0].performClick()
        assertTrue(shadowOf(app).nextStartedActivity.data!!.getQueryParameter("text")!!.startsWith("Ciao bianchi Anna, ti ricordiamo"))
        // A custom message plus an attached file switches the hand-off to ACTION_SEND, with the
        // file as EXTRA_STREAM and the filled text as EXTRA_TEXT.
        field("Messaggio").performTextReplacement("Offerta per {nome}: {punti} punti")
        val file = File(app.cacheDir, "volantino.pdf").apply { writeText("pdf") }
        attach(file)
        waitFor("volantino.pdf")
        rule.onAllNodesWithText("Invia")[1].performClick()
        chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, chat.action)
        assertEquals(Uri.fromFile(file), chat.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("Offerta per Rossi Mario: 120.50 punti\nAlimentari Rossi", chat.getStringExtra(Intent.EXTRA_TEXT))
        // Both recipients count as completed and sent; Chiudi closes the composer and returns to
        // the list.
        rule.onNodeWithText("Completati 2 di 2, inviati 2").assertExists()
        click("Chiudi")
        waitFor("WhatsApp selezionate")
    }

    @Test
    fun j7_smsPromotionInTimedBatchesWithStopAndReset() {
        openList()
        select("bianchi Anna", "Rossi Mario", "Verdi Luca")
        click("SMS selezionate")
        waitFor("Invio SMS")
        field("Testo SMS").performTextReplacement("Promo {nome} {punti}")
        // Two per batch for three recipients gives two batches, with a one-minute pause between
        // them.
        field("SMS per blocco").performTextReplacement("2")
        field("Minuti di pausa").performTextReplacement("1")
        // smsReady must run before the send starts.
        smsReady()
        click("Avvia invio")
        // One second in, the first batch of two has gone out; the last text went to the second
        // recipient, with +39 added and the sender line appended.
        advance(1)
        rule.onNodeWithText("Inviati: 2 - Errori: 0 - Totale: 3").assertExists()
        rule.onNodeWithText("Blocco 1 di 2").assertExists()
        assertEquals("+393331234567", lastSms().destinationAddress)
        assertEquals("Promo Rossi Mario 120.50\nAlimentari Rossi", lastSms().text)
        // At 31 s the pause is still running, so the count stays at two and the countdown shows
        // less than a minute left.
        advance(30)
        rule.onNodeWithText("Prossimo blocco tra 0m", substring = true).assertExists()
        rule.onNodeWithText("Inviati: 2 - Errori: 0 - Totale: 3").assertExists()
        // At 66 s the one-minute pause has passed and the third text completes the run.
        advance(35)
        rule.onNodeWithText("Invio completato: 3 inviati, 0 errori.").assertExists()
        assertEquals("+393205556677", lastSms().destinationAddress)
        assertEquals("Promo Verdi Luca 300.25\nAlimentari Rossi", lastSms().text)

        // Restart zeroes the counters; stopping five seconds in, after the first batch, and then
        // letting 120 s pass, well beyond the pause, shows that no later batch is sent.
        click("Ricomincia")
        rule.onNodeWithText("Inviati: 0 - Errori: 0 - Totale: 3").assertExists()
        click("Avvia invio")
        advance(5)
        click("Interrompi")
        rule.onNodeWithText("Invio interrotto dall'utente.").assertExists()
        advance(120)
        rule.onNodeWithText("Inviati: 2 - Errori: 0 - Totale: 3").assertExists()
    }

    @Test
    fun j8_smsWithLandingPage() {
        openList()
        select("bianchi Anna", "Rossi Mario", "Verdi Luca")
        click("SMS selezionate")
        waitFor("Invio SMS")
        click("SMS Landing Page")
        // An empty title together with a blank body is refused before anything is sent, which the
        // null lastSms() confirms.
        field("Titolo Landing Page").performTextReplacement("")
        field("Contenuto Landing Page").performTextReplacement(" ")
        smsReady()
        click("Avvia invio")
        rule.onNodeWithText("Inserisci titolo o contenuto per la Landing Page.").assertExists()
        assertNull(lastSms())

        // Placeholders are filled per recipient both in the SMS and on the page.
        field("Titolo Landing Page").performTextReplacement("Offerte per {nome}")
        field("Contenuto Landing Page").performTextReplacement("Tessera {tessera}: {punti} punti")
        val file = File(app.cacheDir, "volantino.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        attach(file)
        waitFor("volantino.png")
        click("Avvia invio")
        // Each poll moves the looper on by one second, since the landing page request runs off the
        // main thread while the batches wait on looper time.
        rule.waitUntil(10_000) {
            advance(1)
            rule.onAllNodesWithText("Invio completato: 3 inviati, 0 errori.").fetchSemanticsNodes().isNotEmpty()
        }
        // The text has three lines: the greeting with the card number, the page link under
        // TestServer.url, and the sender line.
        val lines = lastSms().text.lines()
        assertEquals("Ciao Verdi Luca, sfoglia il nostro nuovo Volantino Promozioni riservato alla tua tessera T1003:", lines[0])
        assertTrue(lines[1], lines[1].startsWith(TestServer.url + "l/") && lines[1].endsWith("/13"))
        assertEquals("Alimentari Rossi", lines[2])
        // The page is fetched back from the test server, showing that the title and body were
        // stored already filled for this recipient, along with the attachment.
        val page = URL(lines[1]).readText()
        assertTrue(page, page.startsWith("Offerte per Verdi Luca\n\nTessera T1003: 300.25 punti\n\nAllegato (jpg)"))
        // The attachment is served at a path beside the link and must hold exactly the bytes
        // written to the file.
        assertEquals(listOf<Byte>(1, 2, 3), URL(lines[1].substringBeforeLast("/") + "/allegato").readBytes().toList())
    }
}
