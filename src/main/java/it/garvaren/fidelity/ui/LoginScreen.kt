/*
 * Sign-in form: email or entity code and password, prefilled from the remembered credentials,
 * with the remember-me choice, progress, the server's error and, for an expired subscription, the
 * renew link.
 */
package it.garvaren.fidelity.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * The field values live only in this composable until Accedi passes all three to onLogin. The form
 * does no validation, so blank values are passed through as they are.
 */
@Composable
fun LoginScreen(uiState: MainUiState, onLogin: (String, String, Boolean) -> Unit) {
    val context = LocalContext.current
    // The remembered values are read only when this state is first created, and the saved state
    // survives recreation. If uiState's remembered credentials change later, the fields do not
    // follow them.
    var email by rememberSaveable { mutableStateOf(uiState.rememberedEmail) }
    var password by rememberSaveable { mutableStateOf(uiState.rememberedPassword) }
    var remember by rememberSaveable { mutableStateOf(uiState.rememberCredentialsEnabled) }

    ScreenColumn {
        item { Text("Garvaren Fidelity", style = MaterialTheme.typography.headlineSmall) }
        item {
            OutlinedTextField(
                value = email, onValueChange = { email = it }, singleLine = true,
                label = { Text("Email o codice ente") }, modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = password, onValueChange = { password = it }, singleLine = true,
                label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            // The whole row is the tap target. The checkbox's own handler is null so that a tap is
            // handled once and does not toggle the value twice.
            Row(
                modifier = Modifier.toggleable(value = remember, role = Role.Checkbox, onValueChange = { remember = it }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = remember, onCheckedChange = null)
                Text("Ricorda credenziali")
            }
        }
        item {
            // The button is disabled while a sign-in is loading, so repeated taps can't send
            // duplicate requests.
            Button(
                onClick = { onLogin(email, password, remember) },
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Accedi") }
        }
        if (uiState.isLoading) item { CircularProgressIndicator() }
        uiState.errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // The renew button appears only when uiState carries a renewUrl. If no app can open the
        // link, openInBrowser silently does nothing.
        uiState.renewUrl?.let { url ->
            item { Button(onClick = { openInBrowser(context, url) }) { Text("Rinnova abbonamento") } }
        }
    }
}
