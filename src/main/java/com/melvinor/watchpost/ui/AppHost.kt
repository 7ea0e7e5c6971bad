package com.melvinor.watchpost.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Platform hooks the shared UI calls. Every hook has a default that does nothing or
// answers that the feature is missing, so a platform overrides only what it has.
interface AppHost {
    val requestedTab: StateFlow<String?> get() = NoTab

    /**
     * Shares the same empty flow as requestedTab by default.
     */
    val requestedCode: StateFlow<String?> get() = NoTab

    val canAskOwner: Boolean get() = false
    /**
     * With no owner check available, the default answers true, so guarded actions go ahead.
     */
    suspend fun confirmOwner(reason: String): Boolean {
        return true
    }

    /**
     * The default ignores writes, so the lock always reads as off.
     */
    var appLockEnabled: Boolean
        get() {
            return false
        }
        set(value) {
        }

    /**
     * Used when the platform supplies no device name of its own.
     */
    val deviceName: String get() = "Android"

    // Saves the bytes under the given name; false when nothing was saved.
    suspend fun saveFile(name: String, bytes: ByteArray): Boolean = false

    // null when no file was picked.
    suspend fun pickFile(): PickedFile? = null

    suspend fun publishExport(path: String, mime: String): String? = null

    suspend fun savePicture(name: String, png: ByteArray): String? = null

    /** Saves the player's current frame as a picture under [name]; the toast tells how it went. */
    suspend fun saveSnapshot(player: LivePlayer, name: String): SnapshotToast? {
        val toast = mutableStateOf<SnapshotToast?>(null)
        takeSnapshot(this, name, player, toast)
        return toast.value
    }

    fun clipboardText(): String? = null

    fun codeTaken() {}

    /**
     * Code scanning is reported as unavailable unless a platform overrides this.
     */
    val canScanCodes: Boolean get() = false

    val exportsFolder: String? get() = null

    fun keepScreenOn(on: Boolean) {}

    fun multicastLock(on: Boolean) {}

    fun openFile(address: String, mime: String) {}

    fun openLink(address: String) {}

    // null leaves the orientation free.
    fun requestLandscape(landscape: Boolean?) {}

    /** Gives the orientation back to the system, as a screen that asked for one leaves. */
    fun exitRequestedOrientation() {
        requestLandscape(null)
    }

    /**
     * Whether the screen may turn to landscape on request. Reported as unavailable unless a
     * platform overrides this.
     */
    val supportsLandscape: Boolean get() = false

    fun requestLocalNetwork() {}

    fun requestNotifications() {}

    fun setFullScreen(on: Boolean) {}

    fun shareFiles(addresses: List<String>, mime: String) {}

    fun tabShown() {}

    fun viewPicture(address: String) {}
}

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
