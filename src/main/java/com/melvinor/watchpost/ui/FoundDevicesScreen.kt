/*
 * Shows the devices found by a network search kept in the store, starts that search when the
 * screen opens and lets the user pick one to add. The screen reads the search state (phase,
 * running, found, counters) and draws one row per found device. It also keeps a per-host protocol
 * choice in local state, which each row reads and updates through onPick. Each row checks whether
 * its host is already added directly or already feeds a channel of an added device, then builds a
 * summary line and coloured notes with the helper functions below. Tapping an enabled row passes
 * the device and its resolved protocol to onUse, and the refresh button bumps a counter that runs
 * the search again.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DiscoveredDevice
import com.melvinor.watchpost.core.FingerprintHas
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SweepProgress
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.has

// ── Найденные устройства: поиск в сети и добавление найденного ──

@Composable
fun FoundDevicesScreen(
    onBack: () -> Unit,
    onUse: (DiscoveredDevice, Vendor) -> Unit,
) {
    val store = LocalStore.current
    val host = LocalHost.current
    val search = store.search

    // The system back press goes to the same onBack as the toolbar arrow while this screen is
    // composed.
    BackHandler(enabled = true, onBack = onBack)

    // Multicast-блокировка — пока экран открыт.
    DisposableEffect(Unit) {
        // The lock is taken on first composition and released in onDispose, so each acquire is
        // paired with one release; the Unit key keeps recomposition from taking it again.
        host.multicastLock(true)
        onDispose { host.multicastLock(false) }
    }

    // Искать сразу при открытии, если поиск ещё не запускался.
    LaunchedEffect(Unit) {
        // Only the Idle phase starts a run. Coming back after a search has already started or
        // finished keeps the existing results instead of restarting.
        if (search.phase == NetworkSearch.Phase.Idle) search.run()
    }

    // Повторный поиск — по нажатию кнопки обновления.
    var again by remember { mutableStateOf(0) }
    // The effect is keyed on the counter, so it also runs once on first composition with 0, and
    // the guard skips that run so it does not repeat the initial run above. Each refresh tap
    // increments the counter, which restarts the effect and calls run again.
    LaunchedEffect(again) {
        if (again > 0) search.run()
    }

    /** Протокол, выбранный пользователем для каждого адреса. */
    var chosen by remember { mutableStateOf<Map<String, Vendor>>(emptyMap()) }

    // The root is black and padded for the navigation bar, so the scrolling list below never sits
    // under it.
    Column(Modifier.fillMaxSize().background(Color.Black).navigationBarsPadding()) {
        TopAppBar(
            title = { Text(S.foundDevices) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = S.back)
                }
            },
            // Обновить = искать заново; недоступно, пока идёт поиск.
            actions = {
                IconButton(
                    enabled = !search.running,
                    onClick = { again += 1 },
                ) {
                    Icon(Icons.Outlined.Refresh, contentDescription = S.refresh)
                }
            },
            colors = barColors(),
        )
        // The scrollable content is centred and capped at 640dp, so on wide screens it stays a
        // narrow column instead of stretching.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = 640.dp)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // A non-empty list is shown even while the search is still running, with progress in
            // the section footer; the status-only view appears only while nothing has been found.
            val found = search.found
            if (found.isNotEmpty()) {
                // Ход поиска — подписью секции.
                Section(footer = progressLine(search)) {
                    // The divider is added before every row except the first, so separators only
                    // sit between rows.
                    found.forEachIndexed { i, device ->
                        if (i > 0) Divider()
                        // The pick is looked up by host. onPick builds a new map, so the state
                        // write triggers recomposition, and a later pick for the same host
                        // replaces the earlier one.
                        FoundRow(
                            d = device,
                            store = store,
                            search = search,
                            picked = chosen[device.host],
                            onPick = { chosen = chosen + (device.host to it) },
                            onUse = onUse,
                        )
                    }
                }
            } else {
                // Пока пусто — только статус поиска.
                Section {
                    FormRow(Modifier.padding(vertical = 12.dp)) {
                        // The spinner shows only while running. The text checks running first,
                        // then searched: after a finished run with no hits, running is false and
                        // searched is true, so nothingFound is shown.
                        if (search.running) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        }
                        Text(
                            text = when {
                                search.running -> S.searching
                                search.searched -> S.nothingFound
                                else -> S.foundNotSearched
                            },
                            color = Theme.textSecondary,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }
    }
}

/** Строка найденного устройства: адрес, сводка, замечания и выбор протокола. */
@Composable
private fun FoundRow(
    d: DiscoveredDevice,
    store: DeviceStore,
    search: NetworkSearch,
    picked: Vendor?,
    onPick: (Vendor) -> Unit,
    onUse: (DiscoveredDevice, Vendor) -> Unit,
) {
    // Устройство уже добавлено напрямую, не через облако.
    val already = store.devices.firstOrNull {
        // A match needs the same host, a non-cloud record and a site reached directly. A cloud
        // record, or one on another site path with the same host, does not count, so the row stays
        // addable.
        it.host == d.host && !it.cloud && store.path(it.siteID) == SitePath.Direct
    }
    // Канал уже добавленного устройства, источник которого — этот адрес.
    val insideRecorder = store.devices.firstNotNullOfOrNull { rec ->
        rec.channels.firstOrNull { it.sourceHost == d.host }?.let { it to rec }
    }
    // The user's pick, or null, is resolved to the protocol used on tap. A null result means there
    // is nothing to add with.
    val protocol = d.addProtocol(picked)
    // Строка активна, только если есть чем добавить и устройство ещё не добавлено.
    val enabled = protocol != null && already == null

    // The whole column is the tap target; when disabled, clickable ignores taps, and protocol?.let
    // guards the callback anyway.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { protocol?.let { onUse(d, it) } }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The host is greyed out whenever the row is disabled, whether the device is already added
        // or has no protocol.
        Text(d.host, color = if (enabled) Color.White else Theme.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(summary(d), color = Theme.textSecondary, fontSize = 14.sp)
        // The already-added record's name and the channel/record pair feed the first note; each
        // note carries its own colour.
        for ((text, color) in notes(d, already?.name, insideRecorder, search)) {
            Text(text, color = color, fontSize = 13.sp)
        }
        // Выбор протокола — только если вариантов несколько; выбранный подсвечен акцентом.
        if (enabled && d.addOptions.size > 1) {
            // The chips appear only for enabled rows with more than one option, since a single
            // option leaves nothing to choose.
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (v in d.addOptions) {
                    // Selection compares against the resolved protocol, not the raw pick, so a
                    // chip is highlighted even before the user picks anything.
                    ProtocolChip(title = v.protocolName, selected = v == protocol) { onPick(v) }
                }
            }
        }
    }
}

/** Пилюля протокола; выбранная подсвечена цветом акцента. */
@Composable
private fun ProtocolChip(title: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes first in the modifier chain, so the tap area covers the rounded background
    // and the padding.
    Text(
        title,
        Modifier
            .clickable(onClick = onClick)
            .background(
                if (selected) Theme.accent.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.1f),
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (selected) Theme.accent else Theme.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** «Бренд · Модель · N каналов»; если сказать нечего — статус опознания и открытые порты. */
private fun summary(d: DiscoveredDevice): String {
    val fp = d.fingerprint
    val vendor = d.vendor
    // ONVIF-устройство, не найденное через ONVIF и без бренда в отпечатке: бренд известен только по MAC.
    val onvifFallback = vendor == Vendor.Onvif &&
        DiscoveredDevice.Source.Onvif !in d.sources && fp?.brand == null && d.mac != null
    // When the brand is known only by MAC for an ONVIF device, it is wrapped by fnByMAC; otherwise
    // the brand is shown as is.
    val maker = d.brand?.let { if (onvifFallback) S.fnByMAC(it) else it }
    // Without a model, the kind gives a generic label: Recorder maps to recorder, and any other
    // kind to camera.
    val model = d.model ?: d.kind?.let { if (it == DeviceInfo.Kind.Recorder) S.recorder else S.camera }
    // Каналы показываем, только если их больше одного.
    val channelCount = (d.channels ?: fp?.channels)?.takeIf { it > 1 }
    val channels = channelCount?.let(S::fnChannelsShort)
    // Null parts are dropped, so if only the model is known the line is just the model, with no
    // separators.
    val line = listOfNotNull(maker, model, channels).joinToString(" · ")
    if (line.isNotEmpty()) return line
    // This is reached only when brand, model and channels are all absent. An Unidentified device
    // with no fingerprint yet reads as identifying, one with a fingerprint as not identified, and
    // any other support as unknown.
    val head = when (d.support) {
        DiscoveredDevice.Support.Unidentified -> if (fp == null) S.fnIdentifying else S.fnNotIdentified
        else -> S.fnUnknown
    }
    // Открытые порты — после статуса опознания.
    if (d.openPorts.isEmpty()) return head
    return S.fnPorts(head, d.openPorts.joinToString(", "))
}

/** Замечания к строке с цветом: уже добавлено, другая подсеть, не активировано, уровень поддержки. */
@Composable
private fun notes(
    d: DiscoveredDevice,
    added: String?,
    feeder: Pair<ChannelInfo, DeviceRecord>?,
    search: NetworkSearch,
): List<Pair<String, Color>> {
    val list = mutableListOf<Pair<String, Color>>()
    when {
        // The already-added and channel-of notes exclude each other; already-added wins when both
        // apply.
        added != null -> list.add(S.fnAlreadyAdded(added) to Theme.textTertiary)
        feeder != null -> list.add(S.fnChannelOf(feeder.first.number, feeder.second.name) to Theme.textTertiary)
    }
    if (!d.sameSubnet) list.add(S.fnOtherSubnet to Theme.offline)
    // Only an explicit false adds the note, so an unknown (null) activation state stays silent.
    if (d.activated == false) list.add(S.fnNotActivated to Theme.offline)
    when (d.support) {
        DiscoveredDevice.Support.Unidentified -> {
            // The identifying note appears only while the search runs, there is no fingerprint and
            // there are no add options.
            if (d.fingerprint == null && search.running && d.addOptions.isEmpty()) {
                list.add(S.fnIdentifying to Theme.textTertiary)
            }
        }
        DiscoveredDevice.Support.Partial -> {
            // A Partial device with an empty missing list gets no note.
            if (d.missing.isNotEmpty()) {
                val features = d.missing.joinToString(", ") {
                    when (it) {
                        Vendor.Feature.Archive -> S.featureArchive
                        Vendor.Feature.Events -> S.featureEvents
                        Vendor.Feature.Settings -> S.featureSettings
                    }
                }
                list.add(S.fnPartial(features) to Theme.textSecondary)
            }
        }
        DiscoveredDevice.Support.Unsupported -> {
            // words is null when there is no fingerprint or no has data, and then the generic
            // unsupported text is used.
            val words = d.fingerprint?.has?.let(::hasWords)
            list.add(
                (if (words == null) S.fnUnsupported else S.fnUnsupportedWhy(words)) to Theme.textSecondary,
            )
        }
        DiscoveredDevice.Support.Full -> {}
    }
    return list
}

/** Что устройство умеет и чего ему не хватает — пояснение к «не поддерживается». */
fun hasWords(has: FingerprintHas): String {
    val offers = when (has.offers) {
        FingerprintHas.Offers.Dahua -> S.hasDahua
        FingerprintHas.Offers.Mjpeg -> S.hasMjpeg
        FingerprintHas.Offers.Rtsp -> S.hasRtsp
        FingerprintHas.Offers.Snapshot -> S.hasSnapshot
        FingerprintHas.Offers.Nothing -> S.hasNothing
    }
    val lacks = when {
        has.lacksOnvif && has.lacksRtsp -> S.lacksOnvifRtsp
        has.lacksOnvif -> S.lacksOnvif
        has.lacksRtsp -> S.lacksRtsp
        else -> null
    }
    // The lacks part is appended only when something is offered. For example, Rtsp with lacksOnvif
    // gives "hasRtsp, lacksOnvif", while Nothing returns hasNothing alone even when flags are set.
    if (lacks != null && has.offers != FingerprintHas.Offers.Nothing) return "$offers, $lacks"
    return offers
}

/** Подпись секции с ходом поиска; null — сказать нечего. */
@Composable
private fun progressLine(search: NetworkSearch): String? = when {
    // Order matters here: Asking wins first, and Sweeping shows the checking text only until the
    // sweep reaches Done. After that, 254 addresses with 3 hidden gives fnCheckedHidden, with 0
    // hidden gives fnChecked, and 0 addresses leaves no footer.
    search.phase == NetworkSearch.Phase.Asking -> S.searching
    search.phase == NetworkSearch.Phase.Sweeping && search.sweepPhase != SweepProgress.Phase.Done ->
        S.fnChecking(search.addresses)
    search.searched && search.hidden > 0 -> S.fnCheckedHidden(search.addresses, search.hidden)
    search.searched && search.addresses > 0 -> S.fnChecked(search.addresses)
    else -> null
}
