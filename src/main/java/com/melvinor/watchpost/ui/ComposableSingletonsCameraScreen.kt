/*
 * Holds composable lambdas as properties of a singleton object, so each is created once and every
 * caller gets the same instance. They draw a back arrow, a white full-screen icon and a small bold
 * white HD label. The lambdas share no state and can be used in any order.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the camera screen.
 */
object ComposableSingletonsCameraScreenKt {
  /**
   * The arrow comes from the auto-mirrored set, so it flips direction in right-to-left layouts.
   * Its description is S.back.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = S.back,
    )
  }

  /**
   * The icon is fixed at 20 dp and tinted white regardless of the surrounding content color.
   */
  internal val fullScreenIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Fullscreen,
        contentDescription = S.fullScreen,
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
  }

  /**
   * Draws centered white text at 10 sp with a 12 sp line height, whatever Color is passed in.
   */
  internal val hdLabel: @Composable (Color) -> Unit = { _: Color ->
    Text(
        text = "HD",
        color = Color.White,
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.Bold,
        fontSize = 10.sp,
        lineHeight = 12.sp,
    )
  }
}
