/*
 * Fixed Compose content lambdas: mostly button labels typed as RowScope extensions so they fit a
 * button's content slot, plus one LazyItemScope spacer. As top-level vals, each is created once
 * and reused wherever referenced.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal val todayButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.today)
}

// Bottom spacer that keeps list content clear of the tab bar
internal val tabBarInsetSpacer: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(LocalTabBarInset.current))
}

/**
 * Only this label sets fontSize, so it can render at a different size from the other labels.
 */
internal val exportButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.exportAction, fontSize = 16.sp)
}

internal val timePickerOkLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.ok)
}

internal val timePickerCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.cancel)
}

/**
 * This lambda has no receiver scope, so it suits a title slot rather than a button row.
 */
internal val timePickerTitle: @Composable (() -> Unit) = {
    Text(S.pickTime)
}

internal val clearFinishedLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.clear)
}

internal val cancelAllDownloadsLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.cancel)
}

/**
 * maxLines = 1 with softWrap = false keeps a long label on one line instead of wrapping and
 * growing the button.
 */
internal val openDownloadLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = S.open, maxLines = 1, softWrap = false)
}

internal val shareDownloadLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = S.share, maxLines = 1, softWrap = false)
}

/**
 * The text is the same as the other remove labels, but each is a separate val, so editing one
 * leaves the others unchanged.
 */
internal val removeDoneDownloadLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.remove, maxLines = 1, softWrap = false)
}

internal val retryFailedDownloadLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.tryAgain, maxLines = 1, softWrap = false)
}

internal val removeFailedDownloadLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.remove, maxLines = 1, softWrap = false)
}

internal val retryCancelledDownloadLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.tryAgain, maxLines = 1, softWrap = false)
}

internal val removeCancelledDownloadLabel: @Composable (RowScope.() -> Unit) = {
    Text(S.remove, maxLines = 1, softWrap = false)
}
