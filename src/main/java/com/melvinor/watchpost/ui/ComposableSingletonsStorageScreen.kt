/*
 * Holds the fixed pieces of a storage screen's UI as top-level composable lambdas: titles, a back
 * icon, status texts and button labels for reset, recovery-key, unlock and start-over actions.
 * Each val is initialized once, so every use passes the same lambda instance instead of building a
 * new one.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val storageTitle: @Composable () -> Unit = { -> Text(text = S.storage) }

internal val backIcon: @Composable () -> Unit = { -> Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = S.back) }

/**
 * Status colors: on uses Theme.online, while locked and off both use Theme.warning.
 */
internal val onStatus: @Composable () -> Unit = { -> Text(text = S.on, color = Theme.online) }

internal val lockedStatus: @Composable () -> Unit = { -> Text(text = S.locked, color = Theme.warning) }

internal val offStatus: @Composable () -> Unit = { -> Text(text = S.off, color = Theme.warning) }

/**
 * Labels typed RowScope.() -> Unit fit slots whose content runs in a row, such as Material3 button
 * content; plain () -> Unit lambdas fit title, text and icon slots.
 */
internal val showButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.show) }

internal val resetEllipsisButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.resetEllipsis) }

internal val resetQuestionTitle: @Composable () -> Unit = { -> Text(text = S.resetQuestion) }

internal val exportFirstButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.exportFirst) }

/**
 * Confirm labels for reset and, further down, start over use Theme.offline, which sets them apart
 * from their cancel labels.
 */
internal val resetButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.reset, color = Theme.offline) }

internal val resetCancelButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.cancel) }

internal val recoveryKeyDialogTitle: @Composable () -> Unit = { -> Text(text = S.recoveryKeyTitle) }

internal val recoveryKeyDoneButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.done) }

internal val recoveryKeyLabel: @Composable () -> Unit = { -> Text(text = S.recoveryKey) }

internal val unlockButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.unlock) }

internal val startOverEllipsisButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.startOverEllipsis) }

internal val startOverDialogTitle: @Composable () -> Unit = { -> Text(text = S.startOverTitle) }

internal val startOverDialogText: @Composable () -> Unit = { -> Text(text = S.startOverText) }

internal val startOverButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.startOver, color = Theme.offline) }

internal val startOverCancelButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.cancel) }
