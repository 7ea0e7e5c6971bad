/*
 * Shared tile lambdas, each built once in this object: a hide-from-grid label and icon, and an HD
 * badge.
 */
package com.melvinor.watchpost.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the camera tile.
 */
object ComposableSingletonsCameraTileKt {
  internal val hideFromGridText: @Composable () -> Unit = {
    Text(text = S.hideFromGrid)
  }

  /**
   * With a null content description, accessibility services skip this icon.
   */
  internal val hideFromGridIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.VisibilityOff,
        contentDescription = null,
    )
  }

  /**
   * Compared with the camera screen's HD label, this badge uses 11 sp text, a 14 sp line height
   * and Theme.accent instead of white.
   */
  internal val hdBadge: @Composable () -> Unit = {
    Text(
        text = "HD",
        color = Theme.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 14.sp,
    )
  }
}
