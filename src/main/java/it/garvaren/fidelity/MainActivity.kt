/*
 * Hosts the app's single Compose UI and picks which screen to show from the view model's current
 * state. The activity applies the theme, gets a FidelityViewModel and collects its uiState flow,
 * so every state change recomposes the screen choice. Each screen receives the state plus the view
 * model, through which it reports user actions back.
 */
package it.garvaren.fidelity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import it.garvaren.fidelity.ui.AppScreen
import it.garvaren.fidelity.ui.BulkSmsScreen
import it.garvaren.fidelity.ui.BulkWhatsAppScreen
import it.garvaren.fidelity.ui.FidelityViewModel
import it.garvaren.fidelity.ui.HomeScreen
import it.garvaren.fidelity.ui.LoginScreen
import it.garvaren.fidelity.ui.SettingsScreen
import it.garvaren.fidelity.ui.TessereScreen
import it.garvaren.fidelity.ui.theme.GarvarenFidelityTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            GarvarenFidelityTheme {
                // viewModel() returns the same instance across recompositions and configuration
                // changes, so state survives rotation.
                val viewModel: FidelityViewModel = viewModel()
                val uiState by viewModel.uiState.collectAsState()
                // These are copied into local vals so the non-null checks below smart-cast them
                // for the screen arguments.
                val bulkState = uiState.bulkState
                val bulkSmsState = uiState.bulkSmsState
                // Branch order sets priority: a missing session always shows login, then an SMS
                // bulk send outranks a WhatsApp one, and both override currentScreen. For example,
                // with a session and both bulk states set, the SMS screen shows.
                when {
                    uiState.session == null -> LoginScreen(
                        uiState = uiState,
                        onLogin = { email, password, remember ->
                            viewModel.login(email, password, remember)
                        },
                    )

                    bulkSmsState != null -> BulkSmsScreen(
                        state = bulkSmsState,
                        senderName = uiState.senderName,
                        viewModel = viewModel,
                    )

                    bulkState != null -> BulkWhatsAppScreen(
                        state = bulkState,
                        senderName = uiState.senderName,
                        viewModel = viewModel,
                    )

                    uiState.currentScreen == AppScreen.SETTINGS -> SettingsScreen(
                        uiState = uiState,
                        viewModel = viewModel,
                    )

                    uiState.currentScreen == AppScreen.TESSERE -> TessereScreen(
                        uiState = uiState,
                        viewModel = viewModel,
                    )

                    else -> HomeScreen(
                        uiState = uiState,
                        viewModel = viewModel,
                    )
                }
            }
        }
    }
}
