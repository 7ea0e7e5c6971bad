/*
 * App builds the root interface: it wraps everything in the theme, provides the store, a
 * visibility flow, the host and the app lock through composition locals, then shows a dev player,
 * a storage-locked screen or the tab shell, with the lock screen drawn over the top while covered.
 * The visibility flow is derived: foreground changes go through AppShownCollector, and each change
 * of lock.covered recomputes it as foreground and not covered, so readers of LocalForeground see
 * false while the lock is up. RootTabs keeps all navigation as remembered state, and one
 * prioritised when picks a full-screen page or else the tab content with a floating TabBar. Many
 * starting values and startup effects are seeded from DevHooks, and host flows for requested tabs
 * and codes are consumed and acknowledged.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.EventFeed
import com.melvinor.watchpost.core.EventRecord
import com.melvinor.watchpost.core.InboxDirection
import com.melvinor.watchpost.core.InboxItem
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.PTZAxes
import com.melvinor.watchpost.core.PackagePayload
import com.melvinor.watchpost.core.isChannelEvent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Height of the floating tab bar; half of it is the corner radius of the bar and of each item,
 * giving pill ends, and it is part of the bottom inset computed in RootTabs.
 */
private val TabBarHeight = 56.dp

/**
 * Bottom space that content under the tab bar should leave; it stays zero unless RootTabs provides
 * navigation bar inset plus bar height plus 14dp around the tab content.
 */
val LocalTabBarInset = compositionLocalOf { 0.dp }

@Composable
fun App(store: DeviceStore, foreground: StateFlow<Boolean>, host: AppHost, hooks: DevHooks? = null) {
    // Remembered once, so the lock keeps its state across recompositions; the CCTV_APP_LOCK hook
    // forces it on when present at all, and the value "hold" also sets holds.
    val lock = remember { AppLock(host, forceOn = hooks?.value("CCTV_APP_LOCK") != null, holds = hooks?.value("CCTV_APP_LOCK") == "hold") }
    // Seeded from the current foreground value so LocalForeground has a correct value before
    // either effect below has run.
    val shown = remember { MutableStateFlow(foreground.value) }
    LaunchedEffect(foreground) {
        // Collecting a StateFlow never completes, so this runs for the whole composition and
        // restarts only when a different foreground flow is passed in.
        foreground.collect(AppShownCollector(lock, shown))
    }
    // Keyed on lock.covered, so it reruns on every cover and uncover: covering forces shown to
    // false, and uncovering restores whatever foreground holds at that moment.
    LaunchedEffect(lock.covered) {
        shown.value = foreground.value && !lock.covered
    }
    WatchpostTheme {
        CompositionLocalProvider(
            LocalStore provides store,
            LocalForeground provides shown,
            LocalHost provides host,
            LocalAppLock provides lock,
        ) {
            // A dev player replaces the whole app; the early return skips storage, tabs and the
            // lock screen, and the player gets the raw foreground flow rather than the lock-aware
            // one.
            val player = hooks?.player
            if (player != null) {
                Scaffold(containerColor = Theme.background) { padding ->
                    DevPlayerScreen(hooks = player, foreground = foreground, modifier = Modifier.padding(padding))
                }
                return@CompositionLocalProvider
            }
            if (store.storageLocked) StorageLockedScreen(hooks = hooks) else RootTabs(hooks = hooks)
            // Composed after the main screen so the lock screen draws above whichever screen is
            // showing.
            if (lock.covered) AppLockScreen(lock)
        }
    }
}

@Composable
private fun RootTabs(hooks: DevHooks?) {
    val store = LocalStore.current
    val host = LocalHost.current
    // A hook value picks the starting tab; "inbox" falls back to Cameras when the store offers no
    // inbox, and with no match CCTV_ARCHIVE decides between Archive and Cameras.
    var tab by remember {
        mutableStateOf(
            when (hooks?.value("")) {
                "events" -> Tab.Events
                "archive" -> Tab.Archive
                "inbox" -> if (store.offersInbox) Tab.Inbox else Tab.Cameras
                "devices" -> Tab.Devices
                else -> if (hooks?.value("CCTV_ARCHIVE") != null) Tab.Archive else Tab.Cameras
            },
        )
    }
    val requestedTab by host.requestedTab.collectAsState()
    // Only an "inbox" request switches tabs, and only when the inbox is offered, yet tabShown is
    // called for every non-null request, including ones that change nothing.
    LaunchedEffect(requestedTab) {
        val target = requestedTab ?: return@LaunchedEffect
        if (target == "inbox" && store.offersInbox) tab = Tab.Inbox
        host.tabShown()
    }
    // Reruns whenever the inbox email changes, asking the host for notifications once an email is
    // set.
    LaunchedEffect(store.inbox.email) {
        if (store.inbox.email != null) host.requestNotifications()
    }
    val scope = rememberCoroutineScope()
    // The archive model and downloads are held here rather than inside ArchiveScreen, so the same
    // instances are reused when the Archive tab is left and reopened.
    val model = remember { ArchiveModel(scope) }
    val downloads = remember { Downloads(host, scope) }
    var fullscreen by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<Opened?>(null) }
    // Read on every recomposition, but the remembered starting values below use it only once.
    val toolsOpen = store.license.allows(LicenseFeature.Tools)
    // Batch adding needs the tools license; without it the same hook opens the Found page instead.
    var addPage by remember {
        mutableStateOf<AddPage?>(
            if (hooks?.value("") != null && toolsOpen) AddPage.Batch
            else if (hooks?.value("") != null) AddPage.Found
            else if (hooks?.value("CCTV_ADD_DEVICE") != null) AddPage.Form
            else null,
        )
    }
    var storagePage by remember { mutableStateOf(hooks?.value("CCTV_STORAGE") != null) }
    var planPage by remember { mutableStateOf(hooks?.value("CCTV_PLAN_SCREEN") != null) }
    // Runs once at startup; each hook-driven sheet or popover waits 1500ms first. The tail shows
    // the Locked(Tools) sheet when an exchange hook is set but tools are not licensed, because the
    // exchange flags below then start false.
    LaunchedEffect(Unit) {
        if (hooks?.value("CCTV_PLAN_POPOVER") != null) {
            kotlinx.coroutines.delay(1500)
            store.license.popover = true
        }
        hooks?.value("CCTV_TRIAL_SHEET")?.let {
            kotlinx.coroutines.delay(1500)
            store.license.sheet = when (it) {
                "locked" -> LicenseSheet.Locked(LicenseFeature.Export)
                "locked-tools" -> LicenseSheet.Locked(LicenseFeature.Tools)
                else -> LicenseSheet.Trial
            }
        }
        if (toolsOpen) return@LaunchedEffect
        if (hooks?.value("") == null && hooks?.value("CCTV_EXCHANGE") == null) return@LaunchedEffect
        kotlinx.coroutines.delay(1500)
        store.license.sheet = LicenseSheet.Locked(LicenseFeature.Tools)
    }
    var settings by remember { mutableStateOf<String?>(null) }
    // Keyed on device count so the lookup retries as devices load; it stops trying once settings
    // is set, matching the hook value against each device's host.
    LaunchedEffect(store.devices.size) {
        if (settings == null) {
            hooks?.value("CCTV_SETTINGS")?.let { name ->
                store.devices.firstOrNull { it.host == name }?.let { settings = it.id }
            }
        }
    }
    // Each exchange page opens from the hook only with the tools license; otherwise the startup
    // effect shows the locked sheet instead.
    var exporting by remember { mutableStateOf(hooks?.value("CCTV_EXCHANGE") == "export" && toolsOpen) }
    var importing by remember { mutableStateOf(hooks?.value("CCTV_EXCHANGE") == "import" && toolsOpen) }
    var scanning by remember { mutableStateOf(hooks?.value("CCTV_EXCHANGE") == "scan" && toolsOpen) }
    var codeImport by remember { mutableStateOf<String?>(null) }
    val requestedCode by host.requestedCode.collectAsState()
    // codeTaken runs before any check, so every received code is acknowledged even when the
    // registry can't be imported. Scanning is cleared because the screen when checks scanning
    // before importing and would otherwise keep the scanner up.
    LaunchedEffect(requestedCode) {
        val code = requestedCode ?: return@LaunchedEffect
        host.codeTaken()
        if (!store.canImportRegistry) return@LaunchedEffect
        store.license.useTools {
            scanning = false
            codeImport = code
            importing = true
        }
    }
    // Starts on Hubs, or on the site whose name equals the hook value, or on nothing when no site
    // matches.
    var sendingTo by remember {
        mutableStateOf<RemoteDest?>(
            if (hooks?.value("") != null) RemoteDest.Hubs
            else hooks?.let { h -> h.value("")?.let { name -> store.sites.find { it.name == name }?.let { RemoteDest.Site(it.id) } } },
        )
    }
    // Holds the inbox item and its payload chosen in InboxScreen; while set, PackageImportScreen
    // takes over the screen.
    var pairing by remember { mutableStateOf<Pair<InboxItem, PackagePayload>?>(null) }
    LaunchedEffect(Unit) {
        if (hooks?.value("CCTV_INBOX_DEMO") != null && store.offersInbox) store.inbox.seedDemo()
    }
    // Both runs are started once and live as long as RootTabs stays composed.
    LaunchedEffect(Unit) { store.license.run() }
    LaunchedEffect(Unit) { store.updates.run() }
    // The first token picks the direction ("sent" gives Outgoing, anything else Incoming) and the
    // second is parsed as an index, defaulting to 0; tokens "sent" and "2" give Outgoing to 2.
    val pick = remember {
        hooks?.value("CCTV_INBOX_PICK")?.split(*charArrayOf())?.let {
            (if (it[0] == "sent") InboxDirection.Outgoing else InboxDirection.Incoming) to (it.getOrNull(1)?.toIntOrNull() ?: 0)
        }
    }
    val gridState = rememberLazyGridState()
    // An opened camera's list is allChannels when it contains the ref, otherwise just the ref. The
    // axes hook names a device host, then comma-separated axes folded with plus, unknown names
    // adding None; "pantilt,zoom" yields None plus PanTilt plus Zoom.
    LaunchedEffect(Unit) {
        store.ref(hooks?.value(""))?.let { ref ->
            opened = Opened(ref, store.allChannels.let { if (ref in it) it else listOf(ref) })
        }
        hooks?.value("CCTV_CAMERA_AXES")?.split(*charArrayOf())?.let {
            (it.getOrNull(1) ?: "").split(',').fold(PTZAxes.None) { a, n -> a.plus(when (n) {
                "pantilt" -> PTZAxes.PanTilt
                "focus" -> PTZAxes.Focus
                "zoom" -> PTZAxes.Zoom
                else -> PTZAxes.None
            }) }.let { axes -> store.devices.firstOrNull { d -> d.host == it[0] }?.let { d -> store.setCameraControl(d.id, axes) } }
        }
        store.ref(hooks?.value(""))?.let { store.heard = it }
    }
    // the screen stays on while live video or archive playback is showing
    val live = addPage == null && !storagePage && !exporting && !importing && !scanning &&
        sendingTo == null && pairing == null && (opened != null || tab == Tab.Cameras)
    val watching = addPage == null && !storagePage && !exporting && !importing && !scanning &&
        sendingTo == null && pairing == null && opened == null && tab == Tab.Archive && model.player.isPlaying
    // Keyed on both flags, so the host is told each time either changes.
    LaunchedEffect(live, watching) {
        host.keepScreenOn(live || watching)
    }
    val shown = LocalForeground.current
    // Restarts when the event sources change; collectLatest cancels a still-running watchEvents
    // call whenever visibility emits again, so hiding the app stops a suspended watch.
    LaunchedEffect(store.eventSourcesKey) {
        shown.collectLatest { visible -> if (visible) store.watchEvents() }
    }
    // Remembered per store and model so screens get a stable lambda; it moves to the Archive tab
    // only when the record can be shown there, after setting the request.
    val showInArchive = remember(store, model) {
        { record: EventRecord ->
            if (store.canShowInArchive(record)) {
                model.request = ArchiveRequest(store.archiveRef(record), EventFeed.archiveTime(record))
                tab = Tab.Archive
            }
        }
    }
    // Seeds sample events for the hooked channel, then can jump straight to the archive for the
    // first finished channel event.
    LaunchedEffect(Unit) {
        store.ref(hooks?.value("CCTV_FAKE_EVENTS"))?.let { ref ->
            store.events.addSamples(ref.deviceID, ref.channel)
            if (hooks?.value("CCTV_EVENTS_OPEN") != null) {
                store.events.records.firstOrNull { it.kind.isChannelEvent && it.end != null }?.let { showInArchive(it) }
            }
        }
    }
    // Copied to a local val so the branch below can smart-cast it; a delegated var cannot be
    // smart-cast.
    val current = opened
    CompositionLocalProvider(LocalOpenPlanScreen provides { planPage = true }) {
        // Branch order is priority: with both settings and importing set, SettingsScreen shows and
        // the import page waits until settings is cleared.
        when {
            planPage -> PlanScreen(onBack = { planPage = false })
            addPage != null -> AddDeviceScreen({ addPage = null }, hooks, addPage!!)
            exporting -> ExportScreen({ exporting = false }, hooks)
            storagePage -> StorageScreen({ storagePage = false }, { exporting = true }, downloads::openFolder, hooks)
            settings != null -> SettingsScreen(settings!!, { settings = null }, hooks)
            scanning -> ScanQRScreen(
                { code ->
                    scanning = false
                    codeImport = code
                    importing = true
                },
                { scanning = false },
            )
            importing -> ImportScreen({ importing = false; codeImport = null }, codeImport)
            sendingTo != null -> RemoteAccess(sendingTo!!, { sendingTo = null })
            pairing != null -> {
                val (item, payload) = pairing!!
                // Tied to this branch, so leaving the pairing page cancels an accept that is still
                // running.
                val importScope = rememberCoroutineScope()
                PackageImportScreen(
                    payload.export,
                    payload.title,
                    { importScope.launch { store.inbox.accept(item) } },
                    { pairing = null },
                )
            }
            current != null -> CameraScreen(current.ref, current.cameras, { opened = null }, hooks)
            else -> Box(Modifier.fillMaxSize().background(Color.Black)) {
                // With a 24dp navigation bar the inset is 24 + 56 + 14 = 94dp, the space content
                // and cards keep clear of the bar.
                val inset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + TabBarHeight + 14.dp
                CompositionLocalProvider(LocalTabBarInset provides inset) {
                    when (tab) {
                        Tab.Cameras -> CamerasScreen(
                            gridState = gridState,
                            onOpen = { opened = Opened(it, store.allChannels) },
                            onAddDevice = { addPage = AddPage.Form },
                        )
                        // The Archive tab stays selectable without a license but shows a license
                        // prompt in place of the player.
                        Tab.Archive -> if (store.license.allows(LicenseFeature.Archive)) {
                            ArchiveScreen(model, downloads, true, { fullscreen = it }, hooks)
                        } else LicenseNeededScreen(LicenseFeature.Archive)
                        Tab.Events -> EventsScreen(showInArchive)
                        Tab.Inbox -> InboxScreen(
                            onOpen = { item, payload -> pairing = item to payload },
                            signIn = hooks?.value("CCTV_INBOX_SIGNIN") != null,
                            pick = pick,
                        )
                        // Batch add, export, import and scan go through useTools; import also
                        // clears codeImport so a manual import starts without a scanned code.
                        Tab.Devices -> DevicesScreen(
                            { opened = Opened(it, listOf(it)) },
                            { addPage = AddPage.Form },
                            { store.license.useTools { addPage = AddPage.Batch } },
                            { storagePage = true },
                            { store.license.useTools { exporting = true } },
                            { store.license.useTools { codeImport = null; importing = true } },
                            { sendingTo = it },
                            { store.license.useTools { scanning = true } },
                            { settings = it.id },
                            { planPage = true },
                            hooks = hooks,
                        )
                    }
                }
                // the archive hides the tab bar while it plays full screen
                if (tab != Tab.Archive || !fullscreen) {
                    TabBar(Modifier.align(Alignment.BottomCenter)) {
                        TabItem(Icons.Outlined.Videocam, S.cameras, tab == Tab.Cameras) { tab = Tab.Cameras }
                        TabItem(Icons.Outlined.Schedule, S.archive, tab == Tab.Archive) { tab = Tab.Archive }
                        // The unread badge is hidden while the Events tab itself is showing.
                        TabItem(
                            Icons.Outlined.Notifications,
                            S.events,
                            tab == Tab.Events,
                            if (tab == Tab.Events) 0 else store.events.unread,
                        ) { tab = Tab.Events }
                        TabItem(Icons.Outlined.Dns, S.devices, tab == Tab.Devices) { tab = Tab.Devices }
                        if (store.offersInbox) {
                            TabItem(Icons.Outlined.Inbox, S.inbox, tab == Tab.Inbox, store.inbox.badge) { tab = Tab.Inbox }
                        }
                    }
                }
                // Both cards share the tab inset so they float above the bar rather than under it.
                PlanNoticeCard(hooks, Modifier.align(Alignment.BottomCenter).padding(bottom = inset))
                UpdateCard(Modifier.align(Alignment.BottomCenter).padding(bottom = inset))
            }
        }
        LicenseHost(hooks)
    }
}

@Composable
private fun TabBar(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // A radius of half the bar height makes both ends fully round.
    val shape = RoundedCornerShape(TabBarHeight / 2)
    // Order matters: navigation bar padding comes first so the bar sits above the system bar,
    // widthIn caps it at 380dp before fillMaxWidth on wide screens, the shadow precedes the
    // background so both follow the shape, and the last padding insets the items by 2dp.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = 10.dp)
            .padding(bottom = 6.dp)
            .widthIn(max = 380.dp)
            .fillMaxWidth()
            .height(TabBarHeight)
            .shadow(12.dp, shape)
            .background(Theme.panel, shape)
            .border(0.5.dp, Color.White.copy(alpha = 0.08f), shape)
            .padding(2.dp),
        content = content,
    )
}

@Composable
private fun RowScope.TabItem(icon: ImageVector, label: String, selected: Boolean, badge: Int = 0, onClick: () -> Unit) {
    // Unselected items use a fixed light tint rather than a theme colour.
    val tint = if (selected) Theme.accent else Color(0xFFE6E6EA)
    // weight(1f) splits the bar evenly, so four items get a quarter each and five a fifth when the
    // inbox is offered.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(TabBarHeight / 2))
            .background(if (selected) Theme.accent.copy(alpha = 0.16f) else Color.Transparent)
            .selectable(selected = selected, role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The badge sits over the icon's top-end corner, pushed outward by the offset, and shows
        // only for positive counts; above 99 the count itself is not printed.
        Box {
            Icon(icon, null, Modifier.size(22.dp), tint = tint)
            if (badge > 0)
                Text(
                    if (badge > 99) "" else badge.toString(),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 10.dp, y = -4.dp)
                        .background(Theme.offline, CircleShape)
                        .padding(horizontal = 4.dp),
                    fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White, lineHeight = 13.sp, maxLines = 1,
                )
        }
        // No wrapping and one line keep long labels from growing the fixed-height bar.
        Text(
            label, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = tint, lineHeight = 13.sp,
            softWrap = false, maxLines = 1,
        )
    }
}
