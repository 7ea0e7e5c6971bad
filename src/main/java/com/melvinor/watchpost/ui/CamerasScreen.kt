/*
 * Renders the cameras tab: a black top bar with a channel-visibility menu and a layout menu, then
 * either one of four empty states or a pull-to-refresh grid of channels. All data comes from the
 * LocalStore instance. The composables read its fields and call its methods, so the only local
 * state is each dropdown's remembered open flag. The stored column preference goes through
 * gridColumns, which resolves it against the current window width. A resolved count of one or less
 * switches the grid to compact spacing.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.StreamQuality

/**
 * The when branches are tried in order, and the first match wins. For example, with devices
 * registered but none live, the no-live-devices message shows even if local network access is also
 * denied. The denial message appears only once at least one device is live.
 */
@Composable
fun CamerasScreen(
    gridState: LazyGridState,
    onOpen: (ChannelRef) -> Unit,
    onAddDevice: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val store = LocalStore.current
    val host = LocalHost.current
    Column(modifier.fillMaxSize().background(Color.Black)) {
        TopAppBar(
            title = { Text(S.cameras) },
            actions = {
                GridChannelsMenu()
                ColumnsMenu()
            },
            colors = barColors(),
        )
        // Read once before the when, so the all-hidden check and the grid's items and keys use the
        // same list during a composition.
        val channels = store.allChannels
        when {
            store.devices.isEmpty() -> EmptyState(
                icon = Icons.Outlined.Videocam,
                title = S.noDevices,
                text = S.noDevicesText,
                action = S.addDevice,
                onAction = onAddDevice,
            )
            store.liveDevices.isEmpty() -> EmptyState(
                icon = Icons.Outlined.VideocamOff,
                title = S.noDevicesInCameras,
                text = S.noDevicesInCamerasText,
            )
            store.localNetworkDenied -> EmptyState(
                icon = Icons.Outlined.WifiOff,
                title = S.noLocalNetwork,
                text = S.noLocalNetworkText,
                action = S.allow,
                onAction = { host.requestLocalNetwork() },
                second = S.tryAgain,
                onSecond = { store.refreshAll() },
            )
            // Needs both conditions: an empty channel list with hiddenCount 0 falls through to the
            // grid, which then shows only the status line.
            channels.isEmpty() && store.hiddenCount > 0 -> EmptyState(
                icon = Icons.Outlined.VisibilityOff,
                title = S.allHidden,
                text = S.allHiddenText(store.hiddenCount),
                action = S.showAll,
                onAction = { store.setAllInGrid(true) },
            )
            else -> PullToRefreshBox(
                isRefreshing = store.refreshing,
                onRefresh = { store.refreshAll() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Resolved again on every recomposition, so a window resize can change the column
                // count even when the stored preference stays the same.
                val columns = gridColumns(store.gridColumns)
                val compact = columns <= 1
                // The bottom padding is the tab bar inset plus 24dp, so the last row can scroll
                // clear of the bar.
                val bottomBar = LocalTabBarInset.current
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(bottom = bottomBar + 24.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Spans the full row whatever the column count, so the counts sit above the
                    // tiles and scroll away with them.
                    item(span = { GridItemSpan(maxLineSpan) }) { StatusLine() }
                    // Keying by channel id keeps each tile's player and each caption's remembered
                    // menu state with its channel when the list reorders or channels are added or
                    // removed. A single column captions each tile.
                    items(channels.size, key = { channels[it].id }) { i -> GridItemContent(channels, compact, onOpen, store).invoke(this, i) }
                }
            }
        }
    }
}

/**
 * Public so other screens can share the same black bar; action icons take the accent colour while
 * title and navigation icons stay white.
 */
@Composable
fun barColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = Color.Black,
    navigationIconContentColor = Color.White, titleContentColor = Color.White,
    actionIconContentColor = Theme.accent,
)

/**
 * Builds one line from the store's counts. The hidden suffix is appended with a leading space only
 * when hiddenCount is above zero; for hiddenCount 0 the text is just the online/offline status.
 */
@Composable
private fun StatusLine() {
    val store = LocalStore.current
    Row(
        Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).background(Theme.online, CircleShape))
        val status = S.status(store.onlineCount, store.offlineCount) +
            if (store.hiddenCount > 0) " ${S.hidden(store.hiddenCount)}" else ""
        Text(status, color = Theme.textSecondary, fontSize = 13.sp)
    }
}

/**
 * Looks up the channel and its device in the store on each composition, and each part degrades
 * when missing. A null channel gives a null status dot and the numbered fallback name, and a null
 * device drops the second line. Tapping the row opens the channel, while the trailing button opens
 * a menu instead.
 */
@Composable
internal fun Caption(ref: ChannelRef, onOpen: () -> Unit) {
    val store = LocalStore.current
    val channel = store.channel(ref)
    // The store's heard value holds a single reference, so equality with this ref decides whether
    // this caption shows the speaker icon and the sound-off wording.
    val soundOn = store.heard == ref
    // Remembered per composition; the grid's channel-id key is what keeps this flag with its
    // channel across reorders.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(start = 16.dp, top = 2.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(channel?.status)
        Column(Modifier.weight(1f)) {
            val channelName = channel?.name ?: S.channelNumber(ref.channel)
            Text(channelName, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            val device = store.device(ref.deviceID)
            if (device != null) {
                Text(
                    S.deviceChannel(device.name, ref.channel),
                    color = Theme.textSecondary, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
        // Shown only for the channel the store currently plays sound for.
        if (soundOn) Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = Theme.accent)
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = S.cameras)
            }
            // Each item sets menuOpen to false before calling the store, so the menu closes even
            // if the store call recomposes the list.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(if (soundOn) S.soundOff else S.soundOn) },
                    onClick = { menuOpen = false; store.toggleSound(ref) },
                    leadingIcon = { Icon(
                        if (soundOn) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = null,
                    ) },
                )
                // Only the close callback is passed, so closing the menu after a quality choice
                // depends on GridStreamItem calling onDone.
                GridStreamItem(ref = ref, onDone = { menuOpen = false })
                HorizontalDivider()
                // Setting inGrid to false drops this channel from the store's channel list, so its
                // keyed grid item, and this caption with it, leaves the composition.
                DropdownMenuItem(
                    text = { Text(S.removeFromCameras) },
                    onClick = { menuOpen = false; store.setInGrid(ref, false) },
                    leadingIcon = { Icon(Icons.Outlined.Visibility, contentDescription = null) },
                )
            }
        }
    }
}

// Resolves the chosen column count against the current window width in dp.
@Composable
private fun gridColumns(preference: Int): Int {
    // The container size is in pixels and is converted to dp with the current density. The value
    // is then truncated, so 411.4dp is passed as 411, and DeviceRegistry decides the count from
    // the preference and that width.
    val density = LocalDensity.current
    val width = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
    return DeviceRegistry.gridColumns(preference, width.value.toInt())
}

/**
 * The button is disabled when no device is live, because the list below is built only from live
 * devices. The icon switches to the crossed-out eye while any channel is hidden.
 */
@Composable
private fun GridChannelsMenu() {
    val store = LocalStore.current
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(
            onClick = { open = true },
            enabled = store.liveDevices.isNotEmpty(),
        ) {
            Icon(
                if (store.hiddenCount > 0) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                contentDescription = S.camerasInGrid,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Neither bulk item resets open, so the menu stays up and the check marks below update
            // in place.
            DropdownMenuItem(
                text = { Text(S.showAll) },
                onClick = { store.setAllInGrid(true) },
            )
            DropdownMenuItem(
                text = { Text(S.selectNone) },
                onClick = { store.setAllInGrid(false) },
            )
            // Each live device gets a divider and a name header, followed by one item for each of
            // its visibleChannels. A device with no visible channels shows only its header.
            for (device in store.liveDevices) {
                HorizontalDivider()
                Text(
                    device.name,
                    Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 2.dp),
                    color = Theme.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                for (channel in device.visibleChannels) {
                    val ref = ChannelRef(device.id, channel.number)
                    // Read during composition and captured by the click lambda, so a tap sets the
                    // opposite of what was last drawn; the recomposition then redraws the check
                    // mark.
                    val included = store.isInGrid(ref)
                    // The 24dp spacer stands in for the check icon, so unchecked names line up
                    // with checked ones.
                    DropdownMenuItem(
                        text = {
                            Text(
                                S.channelNumber(channel.number) + " · " + channel.name,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                        },
                        onClick = { store.setInGrid(ref, !included) },
                        leadingIcon = {
                            if (included) Icon(Icons.Filled.Check, contentDescription = null)
                            else Spacer(Modifier.size(24.dp))
                        },
                    )
                }
            }
        }
    }
}

/**
 * Two sections: column choices and a bulk stream quality. Column labels show the count resolved
 * for the current width, while the check mark compares the raw stored preference. So on a window
 * where preference 2 resolves to three columns, the label reads three and the check sits on that
 * row.
 */
@Composable
private fun ColumnsMenu() {
    val store = LocalStore.current
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            // Compares the stored preference, not the resolved count, so the icon follows what the
            // user picked.
            Icon(
                if (store.gridColumns == 1) Icons.Outlined.ViewAgenda else Icons.Outlined.GridView,
                contentDescription = S.grid,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            listOf(1 to Icons.Outlined.ViewAgenda, 2 to Icons.Outlined.GridView).forEach { (n, icon) ->
                val effective = gridColumns(n)
                DropdownMenuItem(
                    text = { Text(S.columns(effective)) },
                    onClick = { open = false; store.chooseGridColumns(n) },
                    leadingIcon = { Icon(icon, contentDescription = null) },
                    trailingIcon = {
                        if (store.gridColumns == n) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                )
            }

            HorizontalDivider()
            // Sub-stream is always selectable; main-stream only while the store reports
            // canShowAllMain.
            listOf(StreamQuality.Sub to S.allInSD, StreamQuality.Main to S.allInHD).forEach { (quality, title) ->
                val enabled = quality == StreamQuality.Sub || store.canShowAllMain
                DropdownMenuItem(
                    text = { Text(title) },
                    onClick = { open = false; store.setGridQuality(quality) },
                    trailingIcon = {
                        if (store.gridQualityOfAll == quality) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                    enabled = enabled,
                )
            }
            // The limit hint appears only when the HD item is disabled, explaining why, with the
            // store's mainStreamLimit in the text; the 220dp cap keeps it from widening the menu.
            if (!store.canShowAllMain) {
                Text(
                    S.hdLimit(store.mainStreamLimit),
                    Modifier.padding(horizontal = 16.dp).widthIn(max = 220.dp),
                    color = Theme.textSecondary, fontSize = 11.sp, lineHeight = 14.sp,
                )
            }
        }
    }
}
