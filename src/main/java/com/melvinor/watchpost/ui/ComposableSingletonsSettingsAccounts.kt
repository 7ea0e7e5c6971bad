/*
 * Holds ready-made composable lambdas that draw fixed labels read from S, plus icons, for buttons,
 * dialogs and menus. Each is a top-level val, so it is created once and every caller passes the
 * same instance, which lets Compose see an unchanged parameter across recompositions. Lambdas with
 * a RowScope receiver suit slots that lay their content out in a row, and the plain ones suit
 * slots without a receiver.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Restart and delete confirmations draw their label in Theme.offline, while the cancel labels keep
 * the default text color.
 */
internal val restartConfirmButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.restart, color = Theme.offline) }

internal val restartDeviceButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.restartDevice, color = Theme.offline) }

internal val restartDialogText: @Composable (() -> Unit) = { Text(S.restartText) }

internal val restartCancelButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.cancel) }

internal val userFormCancelButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.cancel) }

/**
 * The null argument is the content description, so accessibility services skip this icon.
 */
internal val userMenuIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.MoreVert, null) }

internal val passwordsDifferText: @Composable (() -> Unit) = { Text(S.passwordsDiffer) }

internal val userDialogCancelButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.cancel) }

internal val selectAllButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.userAll) }

internal val deleteUserDialogText: @Composable (() -> Unit) = { Text(S.userDeleteText) }

/**
 * The icon is fixed at 18dp and the label starts 6dp after it, because the row receiver places
 * them side by side.
 */
internal val addUserButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Outlined.Add, null,
        modifier = Modifier.size(18.dp)
    )
    Text(S.userAdd, modifier = Modifier.padding(start = 6.dp))
}

internal val selectNoneButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.userNone) }

internal val restartDialogTitle: @Composable (() -> Unit) = { Text(S.restartTitle) }

internal val tryAgainButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.tryAgain) }

internal val deleteUserConfirmButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.delete, color = Theme.offline) }

internal val deleteUserCancelButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.cancel) }

internal val changeUserButtonContent: @Composable (RowScope.() -> Unit) = { Text(S.userChange) }

internal val editUserMenuItemText: @Composable (() -> Unit) = { Text(S.userEdit) }

/**
 * Menu item text takes no receiver, like the dialog texts above.
 */
internal val changePasswordMenuItemText: @Composable (() -> Unit) = { Text(S.userChangePassword) }
