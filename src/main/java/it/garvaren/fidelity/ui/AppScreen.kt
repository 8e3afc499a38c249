/*
 * Names the screens that can be shown while signed in.
 */
package it.garvaren.fidelity.ui

enum class AppScreen { HOME, TESSERE, SETTINGS }
