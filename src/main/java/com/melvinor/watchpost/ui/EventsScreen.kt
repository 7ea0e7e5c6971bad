/*
 * Shows the device alarm journal held by the store's events object. EventsScreen narrows the
 * records to the selected kinds, groups the first `limit` of them into day sections and lists them
 * in a LazyColumn of EventRow items. KindChip toggles a kind in or out of the filter set, and
 * FeedStatus reports the live subscription state. EventRow wraps EventRowContent in a swipe box
 * that either opens the event or deletes it. Screen state (selected kinds, the confirm flag and
 * the page limit) lives in remembered vars, while deletions and read marks go back to the events
 * object rather than being edited locally.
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ArchiveDay
import com.melvinor.watchpost.core.ArchiveText
import com.melvinor.watchpost.core.DeviceAlarm
import com.melvinor.watchpost.core.DeviceDateFormat
import com.melvinor.watchpost.core.EventFeed
import com.melvinor.watchpost.core.EventRecord
import com.melvinor.watchpost.core.isChannelEvent
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.PlatformClock
import kotlin.math.roundToInt

/**
 * The event journal: alarm events from the devices, filtered by a row of kind chips, grouped
 * by day and shown [PAGE] at a time. Rows swipe to open the event or to delete it.
 */
private const val PAGE = 200

/**
 * Accent color for each alarm kind, used both for the filter chip swatch and for the row's icon
 * tile and "now" badge. Several kinds share a color: Motion, Human and Analyze all map to the
 * warning color, and the storage and network faults share one red.
 */
val DeviceAlarm.Kind.color: Color
    get() = when (this) {
        DeviceAlarm.Kind.LocalAlarm -> Theme.offline
        DeviceAlarm.Kind.Motion, DeviceAlarm.Kind.Human, DeviceAlarm.Kind.Analyze -> Theme.warning
        DeviceAlarm.Kind.Blind, DeviceAlarm.Kind.Loss -> Color(0xFFBF5AF2)
        DeviceAlarm.Kind.StorageMissing, DeviceAlarm.Kind.StorageFailure,
        DeviceAlarm.Kind.StorageLowSpace, DeviceAlarm.Kind.NetAbort, DeviceAlarm.Kind.IpConflict -> Color(0xFFFF6961)
        DeviceAlarm.Kind.Other -> Theme.textSecondary
    }

/**
 * Icon for each alarm kind in the row tile. The three storage kinds share one icon, as do the two
 * network kinds.
 */
val DeviceAlarm.Kind.icon: ImageVector
    get() = when (this) {
        DeviceAlarm.Kind.LocalAlarm -> Icons.Outlined.Notifications
        DeviceAlarm.Kind.Motion -> Icons.AutoMirrored.Outlined.DirectionsWalk
        DeviceAlarm.Kind.Human -> Icons.Outlined.Person
        DeviceAlarm.Kind.Analyze -> Icons.Outlined.AutoAwesome
        DeviceAlarm.Kind.Blind -> Icons.Outlined.VisibilityOff
        DeviceAlarm.Kind.Loss -> Icons.Outlined.VideocamOff
        DeviceAlarm.Kind.StorageMissing, DeviceAlarm.Kind.StorageFailure,
        DeviceAlarm.Kind.StorageLowSpace -> Icons.Outlined.Storage
        DeviceAlarm.Kind.NetAbort, DeviceAlarm.Kind.IpConflict -> Icons.Outlined.WifiOff
        DeviceAlarm.Kind.Other -> Icons.Outlined.ErrorOutline
    }

/**
 * Entry point of the journal, where `onShow` receives a record only from rows whose swipe or tap
 * is enabled by `canShow`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventsScreen(onShow: (EventRecord) -> Unit, modifier: Modifier = Modifier) {
    val store = LocalStore.current
    val events = store.events

    var kinds by remember { mutableStateOf(emptySet<DeviceAlarm.Kind>()) }
    var showConfirm by remember { mutableStateOf(false) }
    // Page size grows by PAGE each time "more" is tapped. Because it is remembered, it survives
    // recomposition but starts again at PAGE when the screen leaves composition.
    var limit by remember { mutableIntStateOf(PAGE) }

    // Keyed on the unread count, so the effect reruns whenever new events arrive while the screen
    // is open and marks them read again. A count of zero skips the call.
    LaunchedEffect(events.unread) { if (events.unread > 0) events.markRead() }

    val records = events.records
    val filtered = EventFeed.filtered(records, kinds)
    val chips = EventFeed.counts(records)
    // The same offset is used for grouping here and for the header titles in dayTitle, so a
    // section's key and its label always refer to the same local day.
    val offset = PlatformClock.utcOffset()
    // Consecutive records that fall on the same day share one section.
    val days = mutableListOf<Pair<Double, MutableList<EventRecord>>>()
    // Only the visible page is grouped. Since only adjacent records merge, sections follow the
    // order in which `filtered` delivers the records.
    for (record in filtered.take(limit)) {
        val day = ArchiveDay.start(record.begin, offset)
        // Day starts are compared as Doubles with `==`, so two records share a section only when
        // ArchiveDay.start returns the identical value for both.
        if (days.lastOrNull()?.first == day) {
            days.last().second.add(record)
        } else {
            days.add(day to mutableListOf(record))
        }
    }

    Column(modifier = modifier.fillMaxSize().background(Color.Black)) {
        TopAppBar(
            title = { ScreenTitle(S.events) },
            actions = {
                if (records.isNotEmpty()) {
                    // Opens the confirmation dialog below instead of deleting at once. The button
                    // only appears when at least one record exists.
                    IconButton(onClick = { showConfirm = true }) {
                        Icon(Icons.Outlined.DeleteOutline, contentDescription = S.deleteAll)
                    }
                }
            },
            colors = barColors(),
        )
        // The status line is hidden when no device has a feed entry.
        if (events.feeds.isNotEmpty()) FeedStatus(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        if (records.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The "all" chip shows the unfiltered total, has no color swatch, and is lit only
                // while no kind is selected. Tapping it clears the selection.
                item(key = "all") {
                    KindChip(S.eventsAll, records.size, null, kinds.isEmpty()) { kinds = emptySet() }
                }
                // Chip order puts kinds from EventFeed.shown first, in that list's order, then any
                // other counted kinds in the iteration order of `chips`. A kind with no entry in
                // `chips` gets no chip at all.
                val known = EventFeed.shown.filter { it in chips } + chips.keys.filter { it !in EventFeed.shown }
                items(known, key = { it.name }) { kind ->
                    KindChip(S.eventTitle(kind, ""), chips[kind] ?: 0, kind.color, kind in kinds) {
                        // Multi-select toggle, where tapping a selected kind removes it and
                        // tapping any other kind adds it. Emptying the set lights the "all" chip
                        // again.
                        kinds = if (kind in kinds) kinds - kind else kinds + kind
                    }
                }
            }
        }

        // The title tells "nothing recorded" apart from "nothing matches the filter". The detail
        // text checks for missing devices first, then for no records, and is empty when only the
        // filter hides everything.
        if (filtered.isEmpty()) {
            EmptyState(
                Icons.Outlined.Notifications,
                if (records.isEmpty()) S.eventsNone else S.eventsNoMatch,
                when {
                    store.devices.isEmpty() -> S.eventsNoDevicesText
                    records.isEmpty() -> S.eventsEmptyText
                    else -> ""
                },
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp + LocalTabBarInset.current),
            ) {
                // Compose requires every key in a LazyColumn to be unique, so each day value and
                // each record id may appear only once across the whole list.
                days.forEach { (day, rows) ->
                    item(key = "day#$day") {
                        Text(
                            dayTitle(day, offset),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .padding(top = 16.dp, bottom = 6.dp),
                            color = Theme.textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // A row can be opened only when its kind is a channel event and both its
                    // channel (looked up by `ref`) and its device still exist in the store.
                    // Otherwise the swipe-to-open and the tap are disabled.
                    items(rows, key = { it.id }) { record ->
                        EventRow(
                            record = record,
                            canShow = record.kind.isChannelEvent &&
                                store.channels[record.ref] != null &&
                                store.device(record.deviceID) != null,
                            onShow = { onShow(record) },
                            onDelete = { events.remove(setOf(record.id)) },
                        )
                        // The 62dp inset is the row's 16dp start padding plus its 34dp icon tile
                        // plus the 12dp spacing, so each divider starts under the text column.
                        HorizontalDivider(color = Theme.separator, modifier = Modifier.padding(start = 62.dp))
                    }
                }
                // Worked example with 450 matches and limit 200: the button reads 200, and after
                // one tap (limit 400) it reads min(200, 50) = 50. After a second tap the limit is
                // 600, and the button disappears.
                if (filtered.size > limit) {
                    item(key = "more") {
                        TextButton(onClick = { limit += PAGE }, modifier = Modifier.fillMaxWidth()) {
                            Text(S.showMore(minOf(PAGE, filtered.size - limit)))
                        }
                    }
                }
            }
        }
    }

    // Confirming closes the dialog first and then removes every record. Dismissing or cancelling
    // only closes it.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = { showConfirm = false; events.removeAll() }) {
                    Text(S.deleteSync)
                }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text(S.cancel) } },
            title = { Text(S.eventsDeleteAllTitle) },
            text = { Text(S.eventsDeleteAllMessage) },
        )
    }
}

/** Live subscription state for every bound device. */
@Composable
private fun FeedStatus(modifier: Modifier = Modifier) {
    // Only devices that still exist in store.devices and have a feed entry are counted. Feed
    // entries for other ids are ignored.
    val store = LocalStore.current
    val feeds = store.events.feeds
    val bound = store.devices.filter { feeds.containsKey(it.id) }
    // The first failed device, in store.devices order, is the one named in the message.
    val failed = bound.firstOrNull { feeds[it.id] is EventCenter.FeedState.Failed }
    val connecting = bound.any { feeds[it.id] == EventCenter.FeedState.Connecting }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Failure outranks connecting, and connecting outranks listening, for both the dot
            // color and the text. So one failed feed turns the whole line red even when the others
            // are live.
            val tint = when {
                failed != null -> Theme.offline
                connecting -> Theme.warning
                else -> Theme.online
            }
            Box(modifier = Modifier.size(7.dp).background(tint, CircleShape))
            Text(
                text = when {
                    failed != null -> S.eventsNoneFrom(failed.name)
                    connecting -> S.eventsSubscribing
                    else -> S.eventsListening(bound.size)
                },
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(S.eventsOnlyWhileOpen, color = Theme.textSecondary, fontSize = 13.sp)
    }
}

/**
 * Pill-shaped filter chip, where a null `color` leaves out the swatch, as the "all" chip does.
 * `on` switches the background to the accent color and the title to semibold.
 */
@Composable
internal fun KindChip(title: String, count: Int, color: Color?, on: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .defaultMinSize(minHeight = 34.dp)
            .background(if (on) Theme.accent else Color(0xFF2B2B2B), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (color != null) Box(modifier = Modifier.size(8.dp).background(color, RoundedCornerShape(2.dp)))
        Text(
            title,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text("$count", color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp)
    }
}

/**
 * The two swipe directions behave differently; the start-to-end swipe is enabled only when
 * `canShow` is true, while the end-to-start swipe is always enabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EventRow(
    record: EventRecord,
    canShow: Boolean,
    onShow: () -> Unit,
    onDelete: () -> Unit,
) {
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        when (it) {
            // Returning false rejects the dismissal, so the row springs back after opening the
            // event and stays in the list.
            SwipeToDismissBoxValue.StartToEnd -> { onShow(); false }
            // Returning true lets the row settle dismissed while onDelete removes the record from
            // the events object.
            SwipeToDismissBoxValue.EndToStart -> { onDelete(); true }
            else -> false
        }
    })
    // The background reads the current drag direction: an end-to-start drag shows the offline
    // color with a delete icon at the end, and any other drag shows the accent color with a play
    // icon and S.archive at the start.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            val endToStart = state.dismissDirection == SwipeToDismissBoxValue.EndToStart
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (endToStart) Theme.offline else Theme.accent)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = if (endToStart) Arrangement.End else Arrangement.Start,
            ) {
                Icon(
                    if (endToStart) Icons.Outlined.DeleteOutline else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (endToStart) S.delete else S.archive,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        enableDismissFromStartToEnd = canShow,
        enableDismissFromEndToStart = true,
    ) {
        // Tapping the row uses the same `canShow` gate as the swipe, so rows that cannot be opened
        // have no click handler.
        EventRowContent(
            record,
            Modifier.then(if (canShow) Modifier.clickable(onClick = onShow) else Modifier),
        )
    }
}

/**
 * Builds one journal line: a kind-colored icon tile, then the title and the device/channel
 * subtitle, then the start time with either a live badge or a duration.
 */
@Composable
private fun EventRowContent(record: EventRecord, modifier: Modifier = Modifier) {
    val store = LocalStore.current
    val offset = PlatformClock.utcOffset()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tile background is the kind color at 16% alpha, so the full-strength icon stands out
        // against a faint tint of the same color.
        Box(
            modifier = Modifier.size(34.dp).background(record.kind.color.copy(alpha = 0.16f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                record.kind.icon,
                contentDescription = null,
                tint = record.kind.color,
                modifier = Modifier.size(18.dp),
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                S.eventTitle(record.kind, record.event),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When no device is found, the base subtitle is empty, and the channel or input prefix
            // below is still added.
            var subtitle = store.device(record.deviceID)?.name.orEmpty()
            when {
                record.kind.isChannelEvent -> {
                    // A missing channel falls back to a numbered label built from
                    // `record.channel`. Lookup here goes through store.channel, while the
                    // `canShow` check uses the store.channels map.
                    val channel = store.channel(record.ref)?.name ?: S.channelNumber(record.channel)
                    subtitle = "$channel · $subtitle"
                }
                // Local alarms have no channel name, so their channel value is passed to
                // S.eventInput together with the device name.
                record.kind == DeviceAlarm.Kind.LocalAlarm ->
                    subtitle = S.eventInput(subtitle, record.channel)
            }
            Text(
                subtitle,
                color = Theme.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                ArchiveText.time(record.begin, offset, DeviceDateFormat()),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            val end = record.end
            // A null end means the alarm is still active, which shows a black-on-color "now" badge
            // in the kind's color.
            if (end == null) {
                Text(
                    S.eventsNow,
                    modifier = Modifier
                        .background(record.kind.color, CircleShape)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Color.Black,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                // The span is rounded to whole seconds, and anything at or below zero shows
                // nothing. For example, begin 100.0 with end 100.4 rounds to 0 and is hidden,
                // while end 161.6 gives 62 seconds.
                val seconds = (end - record.begin).roundToInt()
                if (seconds > 0) {
                    Text(
                        S.duration(seconds),
                        color = Theme.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** Today / yesterday / a long date for a day's section header. */
private fun dayTitle(day: Double, offset: Int): String {
    // Today's day start is computed with the same offset the sections were grouped with, so `day`
    // can be matched by exact equality.
    val today = ArchiveDay.start(nowSeconds(), offset)
    return when (day) {
        today -> S.today
        // One second before today's start falls in the previous day, so taking its day start gives
        // yesterday's key. For example, if today starts at T, then T − 1 maps to the start of
        // yesterday.
        ArchiveDay.start(today - 1.0, offset) -> S.yesterday
        else -> S.dayTitle(ArchiveDay.date(day, offset))
    }
}
