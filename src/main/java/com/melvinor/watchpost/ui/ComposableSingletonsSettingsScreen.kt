/*
 * Holds the settings screen's fixed icons and labels as composable lambdas. Each lambda is built
 * once in this object and returned by an internal getter, so every call site reuses the same
 * instance instead of making a new one on each recomposition. The plain lambdas fit slots that
 * take no receiver. The RowScope ones fit slots whose content runs inside a row. No state is
 * shared, so the getters can be called in any order.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsScreen {
    /**
     * Icon's second argument is the content description, which lets accessibility services
     * announce the back action.
     */
    private val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, S.back)
    }
    internal fun getBackIcon(): (@Composable () -> Unit) = backIcon

    private val restoreFromBackupIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.History, S.restoreFromBackup)
    }
    internal fun getRestoreFromBackupIcon(): (@Composable () -> Unit) = restoreFromBackupIcon

    private val noBackupsText: @Composable (() -> Unit) = {
        Text(S.noBackups)
    }
    internal fun getNoBackupsText(): (@Composable (() -> Unit)) = noBackupsText

    private val reloadFromDeviceIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.Refresh, S.reloadFromDevice)
    }
    internal fun getReloadFromDeviceIcon(): (@Composable () -> Unit) = reloadFromDeviceIcon

    private val okText: @Composable (RowScope.() -> Unit) = {
        Text(S.ok)
    }
    internal fun getOkText(): @Composable (RowScope.() -> Unit) = okText

    private val discardText: @Composable (RowScope.() -> Unit) = {
        Text(S.discard, maxLines = 1)
    }
    internal fun getDiscardText(): @Composable (RowScope.() -> Unit) = discardText

    private val applyEllipsisText: @Composable (RowScope.() -> Unit) = {
        Text(S.applyEllipsis, maxLines = 1)
    }
    internal fun getApplyEllipsisText(): @Composable (RowScope.() -> Unit) = applyEllipsisText

    private val cancelText: @Composable (RowScope.() -> Unit) = {
        Text(S.cancel)
    }
    internal fun getCancelText(): @Composable (RowScope.() -> Unit) = cancelText
}
