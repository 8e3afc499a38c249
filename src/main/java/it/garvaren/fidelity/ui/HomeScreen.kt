/*
 * Home after sign-in: who is signed in, the subscription end and renew link, the card image, how
 * many cards were loaded, and the ways to the card list, the settings, a reload and sign-out.
 */
package it.garvaren.fidelity.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext

/**
 * With no session, nothing is rendered at all.
 */
@Composable
fun HomeScreen(uiState: MainUiState, viewModel: FidelityViewModel) {
    val session = uiState.session ?: return
    val context = LocalContext.current
    // The load is keyed on cardImageUrl, so a new URL restarts it. The value starts as null, which
    // means no image is drawn until the load produces one.
    val cardBitmap by produceState<ImageBitmap?>(null, session.cardImageUrl) {
        loadCardBitmap(session.cardImageUrl)
    }

    ScreenColumn {
        item { Text(session.name, style = MaterialTheme.typography.headlineSmall) }
        item { Text("Azienda: ${session.idazienda}") }
        // A blank expiry date or a blank renew URL hides the matching line.
        if (session.dataScad.isNotBlank()) item { Text("Abbonamento valido fino al ${session.dataScad}") }
        if (session.renewUrl.isNotBlank()) {
            item { TextButton(onClick = { openInBrowser(context, session.renewUrl) }) { Text("Rinnova abbonamento") } }
        }
        // The card's space is kept while the image loads, so the buttons below don't move under a tap.
        if (session.cardImageUrl.isNotBlank()) {
            item {
                // The box fills the width and takes its height from the aspect ratio. A width of
                // 320 dp gives a height of 320 / 1.6 = 200 dp.
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(1.6f)) {
                    cardBitmap?.let { Image(bitmap = it, contentDescription = "Tessera", modifier = Modifier.fillMaxSize()) }
                }
            }
        }
        // This counts every loaded card, not only the ones left after the list's search and
        // filters.
        item { Text("Tessere caricate: ${uiState.tessere.size}") }
        if (uiState.isLoading) item { CircularProgressIndicator() }
        uiState.errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        item {
            Button(onClick = { viewModel.navigateTo(AppScreen.TESSERE) }, modifier = Modifier.fillMaxWidth()) {
                Text("Elenco tessere")
            }
        }
        item {
            OutlinedButton(onClick = { viewModel.navigateTo(AppScreen.SETTINGS) }, modifier = Modifier.fillMaxWidth()) {
                Text("Impostazioni")
            }
        }
        item {
            // The reload only calls loadTessere. Its progress and any error appear through the
            // isLoading and errorMessage items above.
            OutlinedButton(onClick = { viewModel.loadTessere() }, modifier = Modifier.fillMaxWidth()) {
                Text("Aggiorna")
            }
        }
        item {
            OutlinedButton(onClick = { viewModel.logout() }, modifier = Modifier.fillMaxWidth()) { Text("Esci") }
        }
    }
}
