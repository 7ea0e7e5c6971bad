package com.melvinor.watchpost.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** The title of a tab's top bar: one line, cut short when it doesn't fit. */
@Composable
fun ScreenTitle(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
