package com.melvinor.watchpost.ui

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A flow that never names a tab. */
internal val NoTab: StateFlow<String?> = MutableStateFlow(null)

/**
 * No default: reading this without a provided DeviceStore throws.
 */
val LocalStore = staticCompositionLocalOf<DeviceStore> { error("no DeviceStore") }

/** The App Lock. No default: reading it without a provided lock throws. */
val LocalAppLock = staticCompositionLocalOf<AppLock> { error("no AppLock") }

/**
 * The fallback host overrides nothing, so it relies only on the interface's default members.
 */
val LocalHost = staticCompositionLocalOf<AppHost> { object : AppHost {} }

/** Whether the app is in the foreground. Defaults to true. */
val LocalForeground = staticCompositionLocalOf<StateFlow<Boolean>> { MutableStateFlow(true) }
