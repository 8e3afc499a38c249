/*
 * Applies Material 3 with one fixed light color scheme, so the app never switches to a dark or
 * dynamic palette.
 */
package it.garvaren.fidelity.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are set, and every other role keeps the lightColorScheme defaults.
 */
private val GarvarenColorScheme = lightColorScheme(
    primary = Color(0xFF005DA0),
    onPrimary = Color.White,
    secondary = Color(0xFF0087CC),
    onSecondary = Color.White,
    tertiary = Color(0xFF25D366),
    background = Color(0xFFF5F7FA),
    surface = Color.White,
)

@Composable
fun GarvarenFidelityTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = GarvarenColorScheme,
        content = content
    )
}
