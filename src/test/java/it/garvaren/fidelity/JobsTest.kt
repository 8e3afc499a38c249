package it.garvaren.fidelity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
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
import java.io.File
import java.net.URL
import java.time.Duration

/** One test a job of ../shared/JOBS.md, run from MainActivity against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class JobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        TestServer.url
    }

    /** The default view model factory keeps the first test's Application for the whole JVM. */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun waitFor(text: String, substring: Boolean = false) = try { rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { dump(); throw e }
    private fun dump() { rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { r -> fun d(n: androidx.compose.ui.semantics.SemanticsNode, i: String) { println("DEBUG" + i + n.config.getOrNull(SemanticsProperties.Text)); n.children.forEach { d(it, i + " ") } }; d(r, "") } }

    private fun signIn(email: String, password: String, remember: Boolean = false) {
        field("Email o codice ente").performTextReplacement(email)
        field("Password").performTextReplacement(password)
        if (remember) click("Ricorda credenziali")
        click("Accedi")
    }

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

    private fun select(vararg holders: String) = holders.forEach { click(it) }

    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    private fun lastSms() = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams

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
        click("Esci")
        field("Email o codice ente").assert(hasText("mario@alimentari-rossi.test"))
        click("Ricorda credenziali")
        click("Accedi")
        waitFor("Tessere caricate: 5")
        click("Esci")
        field("Email o codice ente").assert(!hasText("mario@alimentari-rossi.test"))
    }

    @Test
    fun j3_homeShowsTheSessionAndLeadsOn() {
        launch()
        signIn("laura@bar-centrale.test", "segreto2")
        waitFor("Tessere caricate: 2")
        rule.onNodeWithText("Bar Centrale").assertExists()
        rule.onNodeWithText("Abbonamento valido fino al 2099-06-30").assertExists()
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
        assertEquals(listOf("Neri Paola", "bianchi Anna", "Gallo Sara", "Rossi Mario", "Verdi Luca"), shownHolders())
        field("Cerca cliente, tessera o telefono").performTextInput(" ROSSI ")
        assertEquals(listOf("Rossi Mario"), shownHolders())
        field("Cerca cliente, tessera o telefono").performTextReplacement("")
        click("Solo con telefono")
        assertEquals(listOf("bianchi Anna", "Rossi Mario", "Verdi Luca"), shownHolders())
        click("Solo con telefono")
        click("Nominativo (A-Z)")
        assertEquals(listOf("bianchi Anna", "Gallo Sara", "Neri Paola", "Rossi Mario", "Verdi Luca"), shownHolders())
        click("Punti (decrescenti)")
        assertEquals(listOf("Verdi Luca", "Rossi Mario", "Gallo Sara", "bianchi Anna", "Neri Paola"), shownHolders())

        click("Seleziona tutti")
        rule.onNodeWithText("5 selezionate su 5").assertExists()
        click("Deseleziona tutti")
        rule.onNodeWithText("0 selezionate su 5").assertExists()
        click("Rossi Mario")
        rule.onNodeWithText("1 selezionate su 5").assertExists()
    }
}
