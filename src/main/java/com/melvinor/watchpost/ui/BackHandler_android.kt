package com.melvinor.watchpost.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/** Routes the system back to [onBack] while [enabled]. */
@Composable
fun BackHandler(enabled: Boolean, onBack: () -> Unit) = BackHandler(enabled, onBack)
