package com.melvinor.watchpost.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Palette tokens used across the UI. */
object Theme {
    /**
     * Values are 0xAARRGGBB; the leading FF keeps every token fully opaque.
     */
    val background = Color(0xFF161618)
    val sidebar = Color(0xFF1B1B1D)
    val gridBackground = Color(0xFF0C0C0D)
    val panel = Color(0xFF202022)
    val control = Color(0xFF303034)
    val tileBorder = Color(0xFF262629)
    val tileIdle = Color(0xFF12151B)
    val row = Color(0xFF1C1C1C)
    val plaque = Color(0xFF2B2B2B)
    val separator = Color(0xFF2A2A2C)
    val textSecondary = Color(0xFF8A8A8E)
    val textTertiary = Color(0xFF6D6D72)
    val accent = Color(0xFF0A84FF)
    val online = Color(0xFF32D74B)
    val offline = Color(0xFFFF453A)
    val warning = Color(0xFFFF9F0A)

    // Names some screens use for the tokens above.
    val textPrimary = Color.White
    val textMuted = textSecondary
    val inkSecondary = textSecondary
    val accentFg = accent
    val accentLight = accent
    val red = offline
    val chipBackground = control
}

/** White at 30 % opacity, for text that can't be used right now. */
val Color.Companion.White30: Color get() = Color.White.copy(alpha = 0.3f)

/** The accent colour of the screen being drawn; [Theme.accent] unless a screen provides another. */
val LocalAccent = staticCompositionLocalOf { Theme.accent }

/**
 * Only these roles are overridden; every other Material slot keeps the darkColorScheme default, so
 * new tokens reach Material components only once mapped here.
 */
private val colors = darkColorScheme(
    primary = Theme.accent,
    onPrimary = Color.White,
    secondary = Theme.accent,
    background = Theme.background,
    onBackground = Color.White,
    surface = Theme.background,
    onSurface = Color.White,
    surfaceVariant = Theme.panel,
    onSurfaceVariant = Theme.textSecondary,
    error = Theme.offline,
    outline = Theme.separator,
    surfaceContainer = Theme.sidebar,
)

@Composable
fun WatchpostTheme(content: @Composable () -> Unit) {
    // Composables reading Theme directly bypass this scheme.
    MaterialTheme(colorScheme = colors, content = content)
}
