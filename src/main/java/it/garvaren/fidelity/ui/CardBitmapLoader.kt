/*
 * Loads the card image from its URL and publishes the result as the produced state's value.
 */
package it.garvaren.fidelity.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** Scarica l'immagine della tessera e la pubblica come valore dello stato. */
suspend fun ProduceStateScope<ImageBitmap?>.loadCardBitmap(cardImageUrl: String) {
    value = loadRemoteImageBitmap(cardImageUrl)
}

/** Scarica e decodifica un'immagine fuori dal thread principale; null se l'URL e' vuoto o in caso di errore. */
suspend fun loadRemoteImageBitmap(url: String): ImageBitmap? {
    if (url.isBlank()) return null
    return withContext(Dispatchers.IO) {
        try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
    }
}
