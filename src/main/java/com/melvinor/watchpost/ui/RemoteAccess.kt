/*
 * Shows remote-access pages on an in-memory stack of RemoteDest entries, where only the top entry
 * is composed and back pops one entry or closes the whole flow. The hub list and the hub form read
 * and write hubs through the DeviceStore taken from LocalStore. The hub detail page asks the hub's
 * own API for its sites and WireGuard peers when the app holds an admin token, and offers dialogs
 * to remove them or the hub itself. The site connection page edits a site's routes, fixed path and
 * typed tokens as local drafts, probes the paths with them, and writes to the store only on Save.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.HubAPI
import com.melvinor.watchpost.core.HubDescription
import com.melvinor.watchpost.core.HubPeer
import com.melvinor.watchpost.core.HubSite
import com.melvinor.watchpost.core.IPv4Network
import com.melvinor.watchpost.core.PathAnswer
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SitePaths
import com.melvinor.watchpost.core.SiteRoute
import com.melvinor.watchpost.core.hubRelay
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Remote access: the hubs, one hub's form and what it holds, and a site's connection through a
 * hub or a VPN. Opens at [dest]; back steps to the page it came from, and from the first page
 * [onClose] closes it.
 */
@Composable
fun RemoteAccess(dest: RemoteDest, onClose: () -> Unit) {
    // The stack starts with the entry the flow was opened at, and remember keeps it across
    // recompositions. For example, opening at Hubs, then a hub's detail, then its form gives three
    // entries; back twice returns to Hubs and a third back calls onClose.
    val stack = remember { mutableStateListOf(dest) }
    val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) else onClose() }
    val open: (RemoteDest) -> Unit = { stack.add(it) }
    // Only the top entry is composed. A HubForm entry's done callback hands the saved hub to that
    // entry's own done before popping back to the page below.
    when (val at = stack.last()) {
        RemoteDest.Hubs -> HubsPage(open, back)
        is RemoteDest.HubDetail -> HubDetailPage(at.hub, open, back)
        is RemoteDest.HubForm -> HubFormPage(at.hub, { at.done(it); back() }, back)
        is RemoteDest.Site -> SiteConnectionPage(at.site, open, back)
    }
}

/** The hubs this app knows, and the way to connect another. */
@Composable
private fun HubsPage(open: (RemoteDest) -> Unit, onClose: () -> Unit) {
    val store = LocalStore.current
    ExchangePage(S.hubs, onClose) {
        if (store.hubs.isEmpty()) {
            Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(S.noHubs, color = Color.White, fontSize = 18.sp)
                Text(S.noHubsText, color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp)
            }
        } else {
            Section {
                // A Divider goes before every row but the first.
                store.hubs.forEachIndexed { index, hub ->
                    if (index > 0) Divider()
                    // The detail page gets only the hub's id and looks the hub up in the store
                    // itself, so it always shows the stored version.
                    FormRow(Modifier.clickable { open(RemoteDest.HubDetail(hub.id)) }) {
                        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                            Text(hub.title, color = Color.White, fontSize = 16.sp)
                            Text(hub.address, color = Theme.textSecondary, fontSize = 13.sp)
                        }
                        // The count is of this app's sites that the store links to this hub.
                        Text(S.usedBySites(store.sites(hub).size), color = Theme.textSecondary, fontSize = 14.sp)
                    }
                }
            }
        }
        if (store.canEditHubs) {
            // A HubForm entry with a null hub makes the form create a new hub.
            Button(onClick = { open(RemoteDest.HubForm(null)) }, modifier = Modifier.fillMaxWidth().padding(top = 18.dp)) {
                Text(S.connectHub)
            }
        }
    }
}

/** A new hub or a change of one: pasted hub code, or the address, pin and admin token by hand. */
@Composable
private fun HubFormPage(hub: Hub?, done: (Hub) -> Unit, onClose: () -> Unit) {
    val store = LocalStore.current
    var code by remember { mutableStateOf("") }
    // Every field is seeded from the hub being edited. For a new hub they start empty, except the
    // port, which starts at 443.
    var name by remember { mutableStateOf(hub?.name.orEmpty()) }
    var host by remember { mutableStateOf(hub?.host.orEmpty()) }
    var port by remember { mutableStateOf((hub?.port ?: 443).toString()) }
    var pin by remember { mutableStateOf(hub?.certificateSHA256.orEmpty()) }
    // The admin token is not a field of Hub; the store keeps it by hub id, and it is saved
    // alongside the hub.
    var admin by remember { mutableStateOf(hub?.let { store.hubAdmin(it.id) }.orEmpty()) }
    // A pasted hub code fills in the address, the relay port, the pin and the admin token.
    LaunchedEffect(code) {
        // Text that HubDescription.of cannot read leaves the fields as typed. The effect is keyed
        // on code, so each new paste starts a fresh run and cancels the previous one. Host and
        // admin are set only when the code carries them, while port and pin are always
        // overwritten.
        val description = HubDescription.of(code) ?: return@LaunchedEffect
        description.host?.let { host = it }
        port = description.relayPort.toString()
        pin = description.certificate
        description.admin?.let { admin = it }
    }
    // The draft is rebuilt on every recomposition. A new hub borrows the id of a throwaway Hub
    // that is remembered, so the id stays the same between recompositions. A port that is empty or
    // not a number becomes 0.
    val draft = Hub(
        id = hub?.id ?: remember { Hub(host = "").id },
        name = name.trim(), host = host.trim(), port = port.toIntOrNull() ?: 0, certificateSHA256 = pin.trim(),
    )
    // When problem is not null, it supplies the hub section's footer text and keeps Save disabled.
    val problem = draft.problem
    ExchangePage(if (hub == null) S.newHub else S.editHub, onClose) {
        Text(S.hubSubtitle, color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp))
        Section(null, S.hubFooter) {
            FieldRow(S.hubCodeLabel, code, { code = it.trim() }, HubDescription.PREFIX, KeyboardType.Ascii)
        }
        Section(
            S.hub,
            when (problem) {
                Hub.Problem.Address -> S.hubAddressProblem
                Hub.Problem.Certificate -> S.hubPinProblem
                null -> null
            },
        ) {
            FieldRow(S.name, name, { name = it }, S.optional, KeyboardType.Text, capitalize = true)
            Divider()
            FieldRow(S.host, host, { host = it.trim() }, "", KeyboardType.Uri)
            Divider()
            // Only digits are kept, at most five of them. For example, typing "44a3" gives "443",
            // and "123456" gives "12345".
            FieldRow(S.relayPort, port, { port = it.filter(Char::isDigit).take(5) }, "443", KeyboardType.Number)
            Divider()
            FieldRow(S.certificateFingerprint, pin, { pin = it.trim() }, S.fingerprintHint, KeyboardType.Ascii)
            Divider()
            FieldRow(S.adminToken, admin, { admin = it.trim() }, S.optional, KeyboardType.Password, secret = true)
        }
        // This warns when an existing hub's token field has been emptied while the store still
        // holds a token for it, since saving with the field empty would drop that token.
        if (hub != null && admin.isEmpty() && store.hubAdmin(hub.id).isNotEmpty()) {
            Text(S.removeAdminToken, color = Theme.warning, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // done receives the hub that saveHub returns, not the draft itself.
        Button(
            onClick = { done(store.saveHub(draft, admin)) },
            enabled = problem == null && store.canEditHubs,
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        ) { Text(S.save) }
    }
}

/**
 * Asks the hub for its sites and the tunnels of its WireGuard, when the app holds its admin
 * token. The answers land in [hubSites] and [peers]; a failure in [failure].
 */
internal fun hubDetailScreenAsk(
    manageable: Boolean,
    scope: CoroutineScope,
    asking: MutableState<Boolean>,
    failure: MutableState<String?>,
    hub: Hub,
    store: DeviceStore,
    hubSites: MutableState<List<HubSite>?>,
    peers: MutableState<List<HubPeer>?>,
) {
    // Nothing is asked without the admin token, and no second request starts while one is still
    // running.
    if (!manageable || asking.value) return
    asking.value = true
    failure.value = null
    scope.launch {
        try {
            // An empty pin is passed as null. The token comes from the store, so a token typed
            // into the form counts only after it has been saved.
            val api = HubAPI(hub.host.trim(), hub.port, hub.certificateSHA256.ifEmpty { null }, store.hubAdmin(hub.id))
            // Sites and then peers are fetched one after the other. If the peers request fails,
            // the new site list is already in place and peers keep their earlier value.
            hubSites.value = api.sites()
            peers.value = api.peers()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure.value = S.hubError(error)
        } finally {
            // asking is cleared on every outcome, which enables the Refresh button again.
            asking.value = false
        }
    }
}

/** One hub: its sites here, and — with the admin token — what the hub itself holds. */
@Composable
private fun HubDetailPage(id: String, open: (RemoteDest) -> Unit, onClose: () -> Unit) {
    val store = LocalStore.current
    // A hub id the store no longer knows closes the page. The close is deferred to an effect
    // rather than called during composition, and the early return skips the rest of the page.
    val hub = store.hub(id) ?: run {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val scope = rememberCoroutineScope()
    val manageable = store.canManageHub(hub)
    val asking = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val hubSites = remember { mutableStateOf<List<HubSite>?>(null) }
    val peers = remember { mutableStateOf<List<HubPeer>?>(null) }
    val ask = hubDetailAskCallback(manageable, scope, asking, failure, hub, store, hubSites, peers)
    // The effect runs once when the page opens and again whenever the hub id or the admin-token
    // status changes.
    LaunchedEffect(hub.id, manageable) { ask() }
    var removing by remember { mutableStateOf<HubSite?>(null) }
    var removingPeer by remember { mutableStateOf<HubPeer?>(null) }
    var removingHub by remember { mutableStateOf(false) }
    // These are this app's sites that use this hub, as opposed to hubSites, which is what the hub
    // itself reports.
    val here = store.sites(hub)

    ExchangePage(hub.title, onClose) {
        Text(hub.address, color = Theme.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        Section(S.sites, if (here.isEmpty()) S.noSitesOnHub else null) {
            here.forEachIndexed { index, site ->
                if (index > 0) Divider()
                FormRow(Modifier.clickable { open(RemoteDest.Site(site.id)) }) {
                    Text(site.name, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                }
            }
        }
        if (!manageable) {
            Text(S.hubNeedsAdmin, color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 12.dp))
        } else {
            Section(S.hubSitesTitle) {
                val known = hubSites.value
                when {
                    // The spinner shows only before the first answer arrives. During a refresh,
                    // the previous list stays on screen.
                    asking.value && known == null -> FormRow {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(S.askingHub, color = Theme.textSecondary, fontSize = 15.sp)
                    }
                    // A null list after the request has finished means no answer arrived, which
                    // shows the hub-does-not-answer text. An empty list means the hub reports no
                    // sites.
                    known.isNullOrEmpty() -> FormRow {
                        Text(if (known == null) S.hubDoesNotAnswer else S.hubHasNoSites, color = Theme.textSecondary, fontSize = 15.sp)
                    }
                    else -> known.forEachIndexed { index, site ->
                        if (index > 0) Divider()
                        FormRow {
                            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                                Text(site.name, color = Color.White, fontSize = 16.sp)
                                Text(
                                    "${site.network} · ${ownerOf(site, hub, store)}",
                                    color = Theme.textSecondary, fontSize = 13.sp,
                                )
                                Text(routerState(site.handshake), color = Theme.textSecondary, fontSize = 13.sp)
                            }
                            // Setting removing opens the confirmation dialog further down, rather
                            // than removing the site at once.
                            TextButton(onClick = { removing = site }) { Text(S.remove, color = Theme.offline) }
                        }
                    }
                }
            }
            // Tunnels that are no site's: added to the hub by hand.
            val others = peers.value.orEmpty().filter { peer -> hubSites.value.orEmpty().none { it.publicKey == peer.publicKey } }
            // Peers are matched to hub sites by public key. For example, peers A, B and C with one
            // site keyed A leave B and C listed here.
            if (others.isNotEmpty()) {
                Section(S.otherTunnels, S.otherTunnelsNote) {
                    others.forEachIndexed { index, peer ->
                        if (index > 0) Divider()
                        FormRow {
                            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                                // A peer without a comment is named by its public key.
                                Text(peer.comment ?: peer.publicKey, color = Color.White, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                                Text(peer.allowedIPs.joinToString(", ").ifEmpty { S.noAddresses }, color = Theme.textSecondary, fontSize = 13.sp)
                            }
                            TextButton(onClick = { removingPeer = peer }) { Text(S.remove, color = Theme.offline) }
                        }
                    }
                }
            }
            failure.value?.let { Text(it, color = Theme.offline, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
            // Refresh reruns the same ask callback that the launch effect uses, and it stays
            // disabled while a request is running.
            TextButton(onClick = ask, enabled = !asking.value) { Text(S.refresh) }
        }
        if (store.canEditHubs) {
            TextButton(onClick = { open(RemoteDest.HubForm(hub)) }) { Text(S.editHubMenu) }
        }
        // The page's own Remove button depends on canRemoveHub, which is a separate check from
        // canEditHubs.
        if (store.canRemoveHub(hub)) {
            TextButton(onClick = { removingHub = true }) { Text(S.remove, color = Theme.offline) }
        }
    }
    // owned is true when one of this app's sites has a route through this hub with exactly this
    // hub site's network. It only chooses which text the dialog shows.
    removing?.let { site ->
        val owned = here.any { local -> local.routes.any { it.hubID == hub.id && it.network == site.network } }
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(S.removeFromHub(site.name)) },
            text = { Text(if (owned) S.removeFromHubOwned(site.name) else S.removeFromHubOther) },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    scope.launch { hubDetailRemoveSite(hub, store, site, failure, manageable, scope, asking, hubSites, peers) }
                }) { Text(S.remove, color = Theme.offline) }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(S.cancel) } },
        )
    }
    removingPeer?.let { peer ->
        AlertDialog(
            onDismissRequest = { removingPeer = null },
            title = { Text(S.removeFromHub(peer.comment ?: peer.publicKey)) },
            text = { Text(S.removeTunnelText) },
            confirmButton = {
                TextButton(onClick = {
                    removingPeer = null
                    scope.launch { hubDetailRemovePeer(hub, store, peer, failure, manageable, scope, asking, hubSites, peers) }
                }) { Text(S.remove, color = Theme.offline) }
            },
            dismissButton = { TextButton(onClick = { removingPeer = null }) { Text(S.cancel) } },
        )
    }
    // Confirming removes the hub from the store and closes the page directly.
    if (removingHub) {
        AlertDialog(
            onDismissRequest = { removingHub = false },
            title = { Text(S.removeHubTitle(hub.title)) },
            text = { Text(S.removeHubText) },
            confirmButton = {
                TextButton(onClick = {
                    removingHub = false
                    store.removeHub(hub)
                    onClose()
                }) { Text(S.remove, color = Theme.offline) }
            },
            dismissButton = { TextButton(onClick = { removingHub = false }) { Text(S.cancel) } },
        )
    }
}

/** Whose a hub site is: this app's site whose route through this hub has its network, or none. */
private fun ownerOf(site: HubSite, hub: Hub, store: DeviceStore): String {
    // This takes the first of this app's sites on the hub with a route through this hub whose
    // network is among the hub site's networks.
    val local = store.sites(hub).firstOrNull { each -> each.routes.any { it.hubID == hub.id && it.network in site.networks } }
    return local?.let { S.siteNamed(it.name) } ?: S.notInThisApp
}

/** The router's tunnel by its last WireGuard handshake (0 = never); a handshake within three
 *  minutes counts as connected. */
private fun routerState(handshake: Int): String {
    // A handshake of 0 or less means the tunnel has never connected.
    if (handshake <= 0) return S.routerNeverConnected
    val ago = nowSeconds() - handshake
    // Anything under 180 seconds counts as connected.
    if (ago < 180) return S.routerConnected
    return S.routerLastConnected(
        when {
            // Integer division picks the unit. For example, 600 seconds reads as 10 minutes, 7200
            // as 2 hours, and 150000 as 1 day.
            ago < 3600 -> S.agoMinutes((ago / 60).toInt().toString())
            ago < 86_400 -> S.agoHours((ago / 3600).toInt().toString())
            else -> S.agoDays((ago / 86_400).toInt().toString())
        },
    )
}

/**
 * Probes every path of the site being edited — directly, and each route through its hub with the
 * token typed or stored — at the address of [target], and puts the answers in [answers].
 */
internal fun siteConnectionScreenCheck(
    target: DeviceRecord,
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    routes: SnapshotStateList<SiteRoute>,
    draft: DeviceSite,
    store: DeviceStore,
    tokens: MutableState<Map<String, String>>,
    answers: MutableState<Map<SitePath, PathAnswer>>,
) {
    // A second tap while a check is running does nothing.
    if (checking.value) return
    checking.value = true
    // The probe uses the routes as currently edited, not the saved ones.
    val site = draft.copy(routes = routes.toList())
    // For each route, a typed token wins over the stored one. Routes for which hubRelay gives null
    // are left out of the relay map.
    val relays = site.routes.mapNotNull { route ->
        val token = tokens.value[route.id] ?: store.routeToken(route.id)
        route.hubRelay(store.hub(route.hubID), token)?.let { route.id to it }
    }.toMap()
    scope.launch {
        try {
            // target's host and port are the address that every path is probed at.
            val found = SitePaths.probe(site, target.host, target.port, relays, every = true)
            answers.value = found
            // The answers are shown first and then handed to the store through noteRefusals.
            store.noteRefusals(found)
        } finally {
            checking.value = false
        }
    }
}

/** A site's connection: its routes through hubs or VPN networks, which path to use, and a check. */
@Composable
private fun SiteConnectionPage(id: String, open: (RemoteDest) -> Unit, onClose: () -> Unit) {
    val store = LocalStore.current
    // This uses the same early close as the hub detail page, here for a site the store no longer
    // knows.
    val site = store.site(id) ?: run {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val scope = rememberCoroutineScope()
    // This is an editable copy of the site's routes, seeded once. Edits stay here until Save.
    val routes = remember { mutableStateListOf<SiteRoute>().apply { addAll(site.routes) } }
    // These are tokens typed on this page, keyed by route id. They are not stored until Save.
    val tokens = remember { mutableStateOf(mapOf<String, String>()) }
    // The answers start from the store's last check for this site, if there is one.
    val answers = remember { mutableStateOf(store.pathChecks[id]?.answers.orEmpty()) }
    val checking = remember { mutableStateOf(false) }
    // A null value means the path is chosen automatically.
    var fixed by remember { mutableStateOf(site.fixedPath) }
    // null means no dialog is open; true opens a hub-route dialog and false a VPN-network dialog.
    var adding by remember { mutableStateOf<Boolean?>(null) }
    val draft = site.copy(routes = routes.toList(), fixedPath = fixed)
    // The device checked is the first one with this site id. Without such a device, Check is
    // disabled.
    val target = store.devices.firstOrNull { it.siteID == id }
    // Any typed token entry counts as a change, even an empty one. For example, typing a token and
    // then clearing it enables Save, and Save then drops the empty entry.
    val changed = routes.toList() != site.routes || fixed != site.fixedPath || tokens.value.isNotEmpty()

    ExchangePage(S.siteConnection, onClose) {
        Text(S.siteConnectionNote(site.name), color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp))
        Section(S.paths, if (target == null) S.pathsNoDevice else S.pathsNote) {
            // The menu offers the draft's paths, so a route added on this page can be chosen
            // before saving.
            ChoiceRow(S.connectVia, fixed?.let { store.pathTitle(it, draft) } ?: S.automatically, enabled = store.canEditSiteRoutes) { dismiss ->
                DropdownMenuItem(text = { Text(S.automatically) }, onClick = { fixed = null; dismiss() })
                draft.paths.forEach { path ->
                    DropdownMenuItem(text = { Text(store.pathTitle(path, draft)) }, onClick = { fixed = path; dismiss() })
                }
            }
            draft.paths.forEach { path ->
                Divider()
                FormRow {
                    Text(store.pathTitle(path, draft), color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // inUse compares against the store's current path for this site, which
                    // reflects the saved settings rather than the draft.
                    Text(answerText(answers.value[path], path == store.path(id)), color = Theme.textSecondary, fontSize = 14.sp)
                }
            }
            Divider()
            FormRow {
                // This line names the path with the saved site, not the draft.
                Text(S.now(store.pathTitle(store.path(id), site)), color = Theme.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                if (checking.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                TextButton(
                    onClick = { target?.let { siteConnectionCheckCallback(it, scope, checking, routes, draft, store, tokens, answers)() } },
                    enabled = target != null && !checking.value,
                ) { Text(S.checkNow) }
            }
        }
        routes.forEachIndexed { index, route ->
            Section(store.pathTitle(SitePath.Route(route.id), draft), if (route.received) S.receivedRoute else null) {
                if (route.viaHub) {
                    FormRow {
                        Text(S.hub, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        Text(store.hub(route.hubID)?.title ?: "—", color = Theme.textSecondary, fontSize = 16.sp)
                    }
                    Divider()
                    // The field shows only text typed here. Its placeholder says whether a token
                    // is already stored for this route.
                    val typed = tokens.value[route.id]
                    FieldRow(
                        S.accessToken, typed.orEmpty(), { tokens.value = tokens.value + (route.id to it.trim()) },
                        if (store.routeToken(route.id).isNotEmpty()) S.tokenSaved else S.enterAccessToken,
                        KeyboardType.Password, secret = true,
                    )
                    Divider()
                }
                FormRow {
                    Text(if (route.viaHub) S.devicesNetwork else S.vpnNetwork, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Text(route.network, color = Theme.textSecondary, fontSize = 16.sp)
                }
                Divider()
                // Removing a route also resets the fixed path if it pointed at that route, and
                // drops any token typed for it.
                TextButton(onClick = {
                    routes.removeAt(index)
                    if (fixed == SitePath.Route(route.id)) fixed = null
                    tokens.value = tokens.value - route.id
                }, modifier = Modifier.padding(start = 4.dp)) {
                    Text(if (route.viaHub) S.removeRoute else S.removeVPNNetwork, color = Theme.offline)
                }
            }
        }
        if (store.canEditSiteRoutes) {
            Section(S.addPath, S.addPathNote) {
                FormRow(Modifier.clickable { adding = true }) { Text(S.hubRouteByHand, color = Theme.accent, fontSize = 16.sp) }
                Divider()
                FormRow(Modifier.clickable { adding = false }) { Text(S.vpnNetworkMenu, color = Theme.accent, fontSize = 16.sp) }
            }
        }
        if (store.hubs.isNotEmpty()) {
            TextButton(onClick = { open(RemoteDest.Hubs) }) { Text(S.hubs) }
        }
        Button(
            onClick = {
                store.updateRoutes(id, routes.toList(), fixed, tokens.value.filterValues { it.isNotEmpty() })
                onClose()
            },
            enabled = changed && store.canEditSiteRoutes,
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        ) { Text(S.save) }
    }
    // On add, the token is recorded only when it is not empty, and clearing adding closes the
    // dialog.
    adding?.let { viaHub ->
        RouteDialog(viaHub, { adding = null }) { route, token ->
            routes.add(route)
            if (token.isNotEmpty()) tokens.value = tokens.value + (route.id to token)
            adding = null
        }
    }
}

/** What a check said of one path; the path in use says so. */
private fun answerText(answer: PathAnswer?, inUse: Boolean): String = when (answer) {
    // A path with no answer yet shows either "in use" or "not checked".
    null -> if (inUse) S.inUse else S.notChecked
    PathAnswer.Reachable -> if (inUse) S.reachableInUse else S.reachable
    PathAnswer.NoAnswer -> S.noAnswerPath
    is PathAnswer.Relay -> S.relayAnswer(answer.answer)
}

/** A route by hand: through a hub with its access token, or a VPN network of one's own. */
@Composable
private fun RouteDialog(viaHub: Boolean, onDismiss: () -> Unit, onAdd: (SiteRoute, String) -> Unit) {
    val store = LocalStore.current
    // A hub is preselected only when the store holds exactly one.
    var hub by remember { mutableStateOf(store.hubs.singleOrNull()) }
    var token by remember { mutableStateOf("") }
    var network by remember { mutableStateOf("") }
    // The first unmet condition wins, in order: the hub, then the token, then the network. A VPN
    // network skips the first two, so only the network is checked, and it must be text that
    // IPv4Network accepts.
    val problem = when {
        viaHub && hub == null -> S.chooseHub
        viaHub && token.isEmpty() -> S.enterAccessToken
        IPv4Network(network.trim()) == null -> S.networkProblem
        else -> null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (viaHub) S.hubRouteByHand else S.vpnNetwork) },
        text = {
            Column {
                if (viaHub) {
                    ChoiceRow(S.hub, hub?.title ?: S.noHubChoice) { dismiss ->
                        store.hubs.forEach { each ->
                            DropdownMenuItem(text = { Text(each.title) }, onClick = { hub = each; dismiss() })
                        }
                    }
                    FieldRow(S.accessToken, token, { token = it.trim() }, "", KeyboardType.Password, secret = true)
                }
                // The placeholder shows the expected form, an IPv4 network written in CIDR
                // notation.
                FieldRow(if (viaHub) S.devicesNetwork else S.vpnNetwork, network, { network = it.trim() }, "10.77.1.0/24", KeyboardType.Uri)
                problem?.let { Text(it, color = Theme.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onAdd(SiteRoute(hubID = if (viaHub) hub?.id else null, network = network.trim()), token) },
                enabled = problem == null,
            ) { Text(S.add) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.cancel) } },
    )
}
