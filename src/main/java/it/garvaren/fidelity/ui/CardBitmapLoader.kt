/*
 * Loads the card image from its URL and publishes the result as the produced state's value.
 */
package it.garvaren.fidelity.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

/** Scarica l'immagine della tessera e la pubblica come valore dello stato. */
suspend fun ProduceStateScope<ImageBitmap?>.loadCardBitmap(cardImageUrl: String) {
    value = loadRemoteImageBitmap(cardImageUrl)
}
