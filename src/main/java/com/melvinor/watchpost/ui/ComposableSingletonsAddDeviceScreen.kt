package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The add screen's fixed labels, each one top-level value, so every use passes the same lambda
 * instance. None captures local state.
 */
internal val addDeviceTitle: @Composable () -> Unit = { -> Text(text = S.newDevice) }

/**
 * The RowScope receiver matches the content slot of Material3 buttons and of `FormRow`.
 */
internal val nextButtonLabel: @Composable RowScope.() -> Unit = { -> Text(text = S.add) }

/** The form row that opens the network search; the whole row is the tap target. */
internal val findDevicesRow: @Composable RowScope.() -> Unit = { ->
    Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = Theme.accent)
    Text(text = S.searchNetwork, modifier = Modifier.weight(1f), color = Theme.accent, fontSize = 16.sp)
}

internal val batchAddRow: @Composable RowScope.() -> Unit = { ->
    Text(text = S.addSeveral, modifier = Modifier.weight(1f), color = Theme.accent, fontSize = 16.sp)
}

/** Shown under "Test connection" while the check runs. */
internal val runningRow: @Composable RowScope.() -> Unit = { ->
    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    Text(text = S.connecting, modifier = Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
}
