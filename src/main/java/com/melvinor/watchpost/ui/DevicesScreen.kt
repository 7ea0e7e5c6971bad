/*
 * Shows the device registry as a pull-to-refresh list grouped by site and filtered by a search
 * box, with each device's reachability, an unfoldable channel list and a menu per device, per site
 * and in the title bar. The screen keeps four pieces of state: the search text, the set of
 * unfolded device ids, at most one pending question and the outcome of a restart. Menus never act
 * on destructive or naming choices directly: they set the pending question, and the `when` after
 * the list draws the matching dialog, which clears the question and then calls the store. The
 * store comes from `LocalStore`, and its capability checks decide which menu entries are shown or
 * enabled. A restart runs in a coroutine and reports through its own dialog, independent of the
 * question.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.PTZAxes
import com.melvinor.watchpost.core.RegistryEntry

import kotlinx.coroutines.launch

/** A question the Devices tab puts in a dialog; at most one is open. */
private sealed interface DevicesAsk {
    /**
     * The device questions hold the record that was passed when the menu entry was tapped; the
     * dialogs take the id, the name and the current values from this record.
     */
    data class Rename(val device: DeviceRecord) : DevicesAsk
    data class Login(val device: DeviceRecord) : DevicesAsk
    data class Move(val device: DeviceRecord) : DevicesAsk
    data class Restart(val device: DeviceRecord) : DevicesAsk
    data class Remove(val device: DeviceRecord) : DevicesAsk
    /**
     * Creating a site has no subject, so this case carries no data and is a single object.
     */
    data object NewSite : DevicesAsk
    data class RenameSite(val site: DeviceSite) : DevicesAsk
    data class RemoveSite(val site: DeviceSite) : DevicesAsk
}

/**
 * The Devices tab: the registry grouped by site, with search, each device's state and menu, and the
 * ways in to adding devices, sites and hubs, exchange, storage and the plan.
 */
@Composable
fun DevicesScreen(
    onOpen: (ChannelRef) -> Unit,
    onAdd: () -> Unit,
    onAddSeveral: () -> Unit,
    onStorage: () -> Unit,
    onExport: () -> Unit,
    onImport: () -> Unit,
    onRemote: (RemoteDest) -> Unit,
    onScan: () -> Unit,
    onSettings: (DeviceRecord) -> Unit,
    onPlan: () -> Unit,
    hooks: DevHooks? = null,
) {
    val store = LocalStore.current
    // Coroutines started here are cancelled when the screen leaves the composition, so a restart
    // in flight is cancelled with it.
    val scope = rememberCoroutineScope()
    // The search text filters the devices and also decides whether sites left without matches are
    // still listed.
    var search by remember { mutableStateOf("") }
    // Devices whose channels are unfolded, by id.
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // Null means no dialog is open; setting another question replaces the open one, which is how
    // only one dialog can show at a time.
    var ask by remember { mutableStateOf<DevicesAsk?>(null) }
    // Kept as a state holder rather than a delegated variable because the holder itself is handed
    // to `restartDevice`, which sets the outcome from the coroutine.
    val restartOutcome = remember { mutableStateOf<RestartOutcome?>(null) }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        TopAppBar(
            title = { Text(S.devices) },
            actions = {
                AddMenu(onAdd, onAddSeveral, { ask = DevicesAsk.NewSite }, { onRemote(RemoteDest.HubForm(null)) })
                MoreMenu(onRemote, onExport, onImport, onScan, onStorage, onPlan)
            },
            colors = barColors(),
        )
        // The empty state appears only when there are neither devices nor sites, so a site with no
        // devices still gets the list. The early return ends only the Column's content; the
        // dialogs drawn after the Column still compose.
        if (store.devices.isEmpty() && store.sites.isEmpty()) {
            EmptyState(
                icon = Icons.Outlined.Dns,
                title = S.noDevices,
                text = S.noDevicesText,
                action = S.addDevice,
                onAction = onAdd,
                hint = S.noDevicesHint,
            )
            return@Column
        }
        // Site names by id let each device's search entry include its site's name; a device with
        // no site or an unknown site id gets null, which `listOfNotNull` drops. With a blank
        // search the groups are rebuilt in `store.sites` order, each site taking its devices from
        // the found groups by id or an empty list, and the site-less group is appended. Example:
        // sites A and B with one device in A give [A to that device, B to nothing]; a search
        // matching nothing in B drops B.
        val sitesNamed = store.sites.associate { it.id to it.name }
        // A site stays listed, with its devices filtered, while the search is empty; a search shows
        // only the groups that still hold a match.
        val groups = DeviceRegistry.grouped(
            store.devices.filter { DeviceRegistry.matches(it.entry(sitesNamed[it.siteID]), search) },
            store.sites,
        ) { it.siteID }.let { found ->
            if (search.isNotBlank()) found
            else store.sites.map { s -> s to (found.firstOrNull { it.first?.id == s.id }?.second ?: emptyList()) } +
                found.filter { it.first == null }
        }
        // The spinner follows `store.refreshing`, and a pull asks the store to refresh every
        // device.
        PullToRefreshBox(
            isRefreshing = store.refreshing,
            onRefresh = { store.refreshAll() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The bottom padding adds the tab bar inset, so the last group can scroll clear of the
            // tab bar.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = LocalTabBarInset.current + 24.dp),
            ) {
                // The search field and the plan row are list items with fixed keys, so they keep
                // their place and state as the groups below them change.
                item(key = "search") { SearchField(search) { search = it } }
                item(key = "plan") { PlanRow(Modifier.padding(top = 8.dp)) }
                for ((site, devices) in groups) {
                    // A whole group (its header and all its device rows) is a single lazy item,
                    // keyed by the site's id.
                    item(key = "site:" + (site?.id ?: "")) {
                        // Devices without a site are listed with no header above them.
                        if (site != null) {
                            SiteHeader(
                                site,
                                onConnection = { onRemote(RemoteDest.Site(site.id)) },
                                onRename = { ask = DevicesAsk.RenameSite(site) },
                                onRemove = { ask = DevicesAsk.RemoveSite(site) },
                            )
                        }
                        Section(title = null, footer = null) {
                            // A group is empty only when a listed site has no devices, which
                            // happens when the search is blank; a placeholder row then stands in
                            // for the devices.
                            if (devices.isEmpty()) {
                                FormRow {
                                    Text(S.noDevices, color = Theme.textTertiary, fontSize = 15.sp)
                                }
                            }
                            // A divider goes between rows, never above the first one.
                            devices.forEachIndexed { i, d ->
                                if (i > 0) Divider()
                                // Toggling adds or removes the id: with nothing unfolded, a tap on
                                // a device gives {its id}, and a second tap gives the empty set
                                // again. The set is held by `remember`, so unfolded devices stay
                                // unfolded while the list is filtered but are lost once the screen
                                // leaves the composition.
                                DeviceRow(
                                    d,
                                    expanded = d.id in expanded,
                                    onToggle = { expanded = if (d.id in expanded) expanded - d.id else expanded + d.id },
                                    onOpen = onOpen,
                                    onSettings = { onSettings(d) },
                                    onAsk = { ask = it },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Reading `ask` once into `current` gives a stable value that smart-casts to each case; every
    // dialog gets `{ ask = null }` as its dismiss action, and the confirm paths call it before
    // acting.
    when (val current = ask) {
        null -> Unit
        is DevicesAsk.Rename -> NameDialog(S.renameTitle, S.name, current.device.name, S.renameConfirm, { ask = null }) {
            // The dialog has already refused a blank name, but the name is passed on untrimmed.
            store.rename(current.device.id, it)
        }
        is DevicesAsk.Login -> LoginDialog(current.device, { ask = null }) { user, password ->
            store.saveLogin(current.device.id, user, password)
        }
        is DevicesAsk.Move -> MoveDialog(current.device, store.sites, { ask = null }) {
            // The lambda receives the chosen site's id, or null to take the device out of any
            // site.
            store.setSite(current.device.id, it)
        }
        is DevicesAsk.Restart -> ConfirmDialog(S.restartTitle, S.restartText, S.restart, { ask = null }) {
            // The confirm dialog has already closed by the time the coroutine starts; the result
            // appears later through `restartOutcome`, not through `ask`.
            scope.launch { restartDevice(current.device, store, restartOutcome) }
        }
        is DevicesAsk.Remove -> ConfirmDialog(S.removeTitle(current.device.name), S.removeText, S.remove, { ask = null }) {
            // Removal happens on confirm, with no further check on this screen.
            store.remove(current.device.id)
        }
        // The new-site dialog starts with an empty field, so its create button stays disabled
        // until a name is typed.
        DevicesAsk.NewSite -> NameDialog(S.newSite, S.siteName, "", S.create, { ask = null }) {
            store.addSite(it)
        }
        is DevicesAsk.RenameSite -> NameDialog(S.renameSite, S.siteName, current.site.name, S.renameConfirm, { ask = null }) {
            store.renameSite(current.site.id, it)
        }
        is DevicesAsk.RemoveSite -> ConfirmDialog(
            S.removeSiteTitle(current.site.name), S.removeSiteText, S.remove, { ask = null },
        ) {
            // The confirm text for removing a site comes from `S.removeSiteText`; this screen
            // itself only passes the site's id to the store.
            store.removeSite(current.site.id)
        }
    }
    // The outcome dialog is separate from `ask`, so it can open after the restart question has
    // closed, and it stays until dismissed. A failure always shows the message under the failure
    // line; a sent restart drops an empty message, so an empty reply shows just the sent line.
    restartOutcome.value?.let { outcome ->
        AlertDialog(
            onDismissRequest = { restartOutcome.value = null },
            confirmButton = { TextButton(onClick = { restartOutcome.value = null }) { Text(S.ok) } },
            title = { Text(outcome.device) },
            // A sent restart shows the device's own reply too, when it gave one.
            text = {
                Text(
                    if (outcome.failed) S.notRestarted + "\n" + outcome.message
                    else listOf(S.restartSent, outcome.message).filter { it.isNotEmpty() }.joinToString("\n"),
                    color = if (outcome.failed) Theme.offline else Color.White,
                )
            },
        )
    }
}

/** What the search looks in: the names, the address, the model line and the site's name. */
private fun DeviceRecord.entry(site: String?): RegistryEntry = RegistryEntry(
    siteID = siteID,
    inLive = inLive,
    texts = listOfNotNull(name, host, modelLine, vendor.brand, site, notes.takeIf { it.isNotEmpty() }) +
        channels.map { it.name },
    kind = resolvedKind,
)

/**
 * Each entry closes the menu before running its action; entries the store does not allow remain
 * visible but disabled.
 */
@Composable
private fun AddMenu(onAdd: () -> Unit, onAddSeveral: () -> Unit, onNewSite: () -> Unit, onConnectHub: () -> Unit) {
    // The store is read here only for the permission flags that enable the entries.
    val store = LocalStore.current
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.Add, contentDescription = S.addDevice)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text(S.addDevice) }, onClick = { open = false; onAdd() })
            DropdownMenuItem(
                text = { Text(S.addSeveral) },
                onClick = { open = false; onAddSeveral() },
                enabled = store.canAddSeveral,
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(S.newSite) },
                onClick = { open = false; onNewSite() },
                enabled = store.canEditSites,
            )
            DropdownMenuItem(
                text = { Text(S.connectHub) },
                onClick = { open = false; onConnectHub() },
                enabled = store.canEditHubs,
            )
        }
    }
}

/**
 * Hubs, storage and the plan are always enabled; export, import and the code scan follow the
 * store's registry flags, and the scan shares the import flag.
 */
@Composable
private fun MoreMenu(
    onRemote: (RemoteDest) -> Unit,
    onExport: () -> Unit,
    onImport: () -> Unit,
    onScan: () -> Unit,
    onStorage: () -> Unit,
    onPlan: () -> Unit,
) {
    val store = LocalStore.current
    // The host decides whether the scan entry exists at all, while the store decides whether it is
    // enabled.
    val host = LocalHost.current
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = S.more)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text(S.hubs) }, onClick = { open = false; onRemote(RemoteDest.Hubs) })
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(S.exportMenu) },
                onClick = { open = false; onExport() },
                enabled = store.canExportRegistry,
            )
            DropdownMenuItem(
                text = { Text(S.importMenu) },
                onClick = { open = false; onImport() },
                enabled = store.canImportRegistry,
            )
            // Only a host with a camera can scan a code.
            if (host.canScanCodes) {
                DropdownMenuItem(
                    text = { Text(S.scanMenu) },
                    onClick = { open = false; onScan() },
                    enabled = store.canImportRegistry,
                )
            }
            HorizontalDivider()
            DropdownMenuItem(text = { Text(S.storage) }, onClick = { open = false; onStorage() })
            DropdownMenuItem(text = { Text(S.planAndLicenseOpen) }, onClick = { open = false; onPlan() })
        }
    }
}

/**
 * Stateless: the text and its changes belong to `DevicesScreen`, which filters the list on every
 * keystroke.
 */
@Composable
private fun SearchField(value: String, onChange: (String) -> Unit) {
    Row(
        Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .background(Theme.row, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.textTertiary)
        // Autocorrect is off so typed names and addresses reach the search as entered.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            singleLine = true,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(Theme.accent),
        )
        // The clear button appears only while there is text, and clearing simply reports an empty
        // string.
        if (value.isNotEmpty()) {
            IconButton(onClick = { onChange("") }, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Close, contentDescription = S.clear, modifier = Modifier.size(16.dp), tint = Theme.textTertiary)
            }
        }
    }
}

/**
 * The whole menu sits behind one button that is disabled without site editing rights, so the
 * connection entry is unreachable then too.
 */
@Composable
private fun SiteHeader(site: DeviceSite, onConnection: () -> Unit, onRename: () -> Unit, onRemove: () -> Unit) {
    val store = LocalStore.current
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The site name is uppercased for display only and is cut with an ellipsis on one line.
        Text(
            site.name.uppercase(),
            modifier = Modifier.weight(1f),
            color = Theme.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Box {
            IconButton(onClick = { open = true }, enabled = store.canEditSites) {
                Icon(Icons.Filled.MoreVert, contentDescription = site.name, tint = Theme.textSecondary)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                DropdownMenuItem(text = { Text(S.connectionMenu) }, onClick = { open = false; onConnection() })
                DropdownMenuItem(text = { Text(S.renameSite) }, onClick = { open = false; onRename() })
                HorizontalDivider()
                // Removing a site only raises the question in `DevicesScreen`; nothing is removed
                // from here.
                DropdownMenuItem(
                    text = { Text(S.removeSite, color = Theme.offline) },
                    onClick = { open = false; onRemove() },
                )
            }
        }
    }
}

/** One device: its state on the left, its menu on the right, and its channels when unfolded. */
@Composable
private fun DeviceRow(
    d: DeviceRecord,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: (ChannelRef) -> Unit,
    onSettings: () -> Unit,
    onAsk: (DevicesAsk) -> Unit,
) {
    // The reachability lookup is null for a device with no entry, and the status dot and the third
    // line treat that the same as an ongoing check.
    val store = LocalStore.current
    val reach = store.reachability[d.id]
    // A tap anywhere on the row folds or unfolds the channels; the menu button inside handles its
    // own taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Online maps to the online dot and a failure to the offline dot; checking or no entry
        // gives a null status.
        StatusDot(
            when (reach) {
                DeviceReachability.Online -> ChannelInfo.Status.Online
                is DeviceReachability.Failed -> ChannelInfo.Status.Offline
                else -> null
            },
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(d.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                d.modelLine + " · " + d.host + ":" + d.port,
                color = Theme.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The third line is the failure message, or the connecting text while checking;
            // otherwise it is the store's path note, and it is left out when that note is null.
            when (reach) {
                is DeviceReachability.Failed -> Text(reach.message, color = Theme.offline, fontSize = 13.sp)
                DeviceReachability.Checking -> Text(S.connecting, color = Theme.textTertiary, fontSize = 13.sp)
                else -> store.pathNote(d)?.let { Text(it, color = Theme.textTertiary, fontSize = 13.sp) }
            }
        }
        // The camera mark shows that the device is included in the Cameras view.
        if (d.inLive) {
            Icon(Icons.Outlined.Videocam, contentDescription = S.shownInCameras, modifier = Modifier.size(16.dp), tint = Theme.accent)
        }
        DeviceMenu(d, onSettings, onAsk)
    }
    // Channel rows are drawn after the device row in the same Section, each preceded by a divider,
    // with a placeholder when the device has no visible channels.
    if (expanded) {
        val channels = d.visibleChannels
        if (channels.isEmpty()) {
            Divider()
            FormRow { Text(S.noChannelsRead, color = Theme.textTertiary, fontSize = 14.sp) }
        }
        for (ch in channels) {
            Divider()
            // Tapping a channel opens it by the device id and the channel's number.
            FormRow(modifier = Modifier.clickable { onOpen(ChannelRef(d.id, ch.number)) }) {
                // The spacer indents channel rows relative to the device row.
                Spacer(Modifier.size(8.dp))
                StatusDot(ch.status)
                Text(
                    S.channelNumber(ch.number) + " · " + ch.name,
                    modifier = Modifier.weight(1f),
                    color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The entries depend on the device and on the store's checks, so two devices can show quite
 * different menus.
 */
@Composable
private fun DeviceMenu(d: DeviceRecord, onSettings: () -> Unit, onAsk: (DevicesAsk) -> Unit) {
    val store = LocalStore.current
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = d.name, tint = Theme.textSecondary)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Equipment has no video, so it is neither shown in Cameras nor asked for channels.
            if (!d.isEquipment) {
                // The entry flips `inLive`, and the check mark shows its current value; it is
                // disabled while storage is locked.
                DropdownMenuItem(
                    text = { Text(S.showInCameras) },
                    onClick = { open = false; store.setInLive(d.id, !d.inLive) },
                    leadingIcon = { CheckMark(d.inLive) },
                    enabled = !store.storageLocked,
                )
                DropdownMenuItem(text = { Text(S.refreshChannels) }, onClick = { open = false; store.refresh(d.id) })
                HorizontalDivider()
            }
            // When settings can't be opened the entry stays visible, disabled, with a different
            // label.
            DropdownMenuItem(
                text = { Text(if (store.canOpenSettings(d)) S.settingsMenu else S.settingsUnavailable) },
                onClick = { open = false; onSettings() },
                enabled = store.canOpenSettings(d),
            )
            if (store.canEditLogin(d)) {
                DropdownMenuItem(text = { Text(S.loginMenu) }, onClick = { open = false; onAsk(DevicesAsk.Login(d)) })
            }
            DropdownMenuItem(text = { Text(S.rename) }, onClick = { open = false; onAsk(DevicesAsk.Rename(d)) })
            // Moving is offered only when sites can be edited and at least one site exists.
            if (store.canEditSites && store.sites.isNotEmpty()) {
                DropdownMenuItem(text = { Text(S.moveToSite) }, onClick = { open = false; onAsk(DevicesAsk.Move(d)) })
            }
            if (store.canRestart(d)) {
                DropdownMenuItem(text = { Text(S.restartDevice) }, onClick = { open = false; onAsk(DevicesAsk.Restart(d)) })
            }
            // The disabled entry works as a section label; the three transports follow, with the
            // check on the device's current one.
            if (store.canChooseLiveTransport(d)) {
                HorizontalDivider()
                DropdownMenuItem(text = { Text(S.liveVideo, color = Theme.textTertiary) }, onClick = {}, enabled = false)
                for ((transport, label) in listOf(
                    LiveTransport.Auto to S.transportAuto, LiveTransport.Rtsp to S.transportRtsp, LiveTransport.Dvrip to S.transportDvrip,
                )) {
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { open = false; store.setLiveTransport(d.id, transport) },
                        leadingIcon = { CheckMark(d.liveTransport == transport) },
                    )
                }
            }
            // The axes are a set toggled one entry at a time: starting from {PanTilt}, tapping
            // Zoom gives {PanTilt, Zoom}, and tapping PanTilt then gives {Zoom}.
            if (store.canSetCameraControl(d)) {
                val axes = store.cameraControl(d.id)
                HorizontalDivider()
                DropdownMenuItem(text = { Text(S.cameraControls, color = Theme.textTertiary) }, onClick = {}, enabled = false)
                for ((axis, label) in listOf(PTZAxes.PanTilt to S.axisPanTilt, PTZAxes.Zoom to S.axisZoom, PTZAxes.Focus to S.axisFocus)) {
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { open = false; store.setCameraControl(d.id, if (axis in axes) axes - axis else axes + axis) },
                        leadingIcon = { CheckMark(axis in axes) },
                    )
                }
            }
            HorizontalDivider()
            // Removal only raises the question; `DevicesScreen` removes the device after
            // confirmation.
            DropdownMenuItem(
                text = { Text(S.removeDevice, color = Theme.offline) },
                onClick = { open = false; onAsk(DevicesAsk.Remove(d)) },
            )
        }
    }
}

/** The check of a menu entry that is on, or the room it takes. */
@Composable
private fun CheckMark(on: Boolean) {
    // The spacer matches the default 24 dp icon size, so labels line up whether or not their entry
    // is checked.
    if (on) Icon(Icons.Filled.Check, contentDescription = null) else Spacer(Modifier.size(24.dp))
}

/** A one-field dialog for a name; the confirm button stays off while the name is blank. */
@Composable
private fun NameDialog(
    title: String,
    label: String,
    initial: String,
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The field starts from `initial` each time the dialog enters the composition, since the
    // dialog leaves the composition whenever `ask` is cleared.
    var name by remember { mutableStateOf(initial) }
    // Confirm closes the dialog and then passes the name as typed; `isNotBlank` only blocks empty
    // or whitespace-only names.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(label) }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm(name) }, enabled = name.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.cancel) } },
    )
}

@Composable
private fun LoginDialog(d: DeviceRecord, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // The user field starts with the saved user name, and the password field always starts empty.
    var user by remember { mutableStateOf(d.user) }
    var password by remember { mutableStateOf("") }
    // Save is always enabled, even with an empty password; the user name is trimmed, the password
    // is not.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.loginTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(S.loginNote, color = Theme.textSecondary, fontSize = 14.sp)
                OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text(S.userName) }, singleLine = true)
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(S.password) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onSave(user.trim(), password) }) { Text(S.save) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.cancel) } },
    )
}

/** Picks the device's site, or none. */
@Composable
private fun MoveDialog(d: DeviceRecord, sites: List<DeviceSite>, onDismiss: () -> Unit, onMove: (String?) -> Unit) {
    // A null entry is placed before the sites to stand for no site. A tap on the row or on its
    // radio button closes the dialog and moves at once, and the only button cancels.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.moveToSite) },
        text = {
            Column(Modifier.widthIn(min = 240.dp)) {
                (listOf<DeviceSite?>(null) + sites).forEach { site ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onDismiss(); onMove(site?.id) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button is selected where the device's site id equals the
                        // entry's id, so the no-site entry is selected when the device has no
                        // site.
                        RadioButton(selected = d.siteID == site?.id, onClick = { onDismiss(); onMove(site?.id) })
                        Text(site?.name ?: S.noSite, color = Color.White, fontSize = 16.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(S.cancel) } },
    )
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm label uses the offline colour; confirming closes the dialog before the action
    // runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text(confirm, color = Theme.offline) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.cancel) } },
    )
}
