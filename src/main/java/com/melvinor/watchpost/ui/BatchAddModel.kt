package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.AddressCheck
import com.melvinor.watchpost.core.BatchColumn
import com.melvinor.watchpost.core.BatchDefaults
import com.melvinor.watchpost.core.BatchEntry
import com.melvinor.watchpost.core.BatchIssue
import com.melvinor.watchpost.core.BatchItem
import com.melvinor.watchpost.core.BatchRow
import com.melvinor.watchpost.core.BatchType
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.DeviceCredentials
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceInterface
import com.melvinor.watchpost.core.DeviceKind
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.Vendor
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** The starting state of a row's control check; `null` means it wasn't checked. */
sealed class BatchCheck {
    object Running : BatchCheck()
    data class Answers(
        val label: String,
        val info: DeviceInfo? = null,
        val channels: List<ChannelInfo> = emptyList(),
        val streamKey: String? = null,
    ) : BatchCheck()
    object NoAnswer : BatchCheck()
    object Refused : BatchCheck()
    data class Skipped(val row: Int) : BatchCheck()
}

/**
 * Screen state for bulk adding: the rows, the defaults they start from,
 * what a test found, and whether a test is running.
 */
class BatchAddModel {
    var defaults: BatchDefaults by mutableStateOf(BatchDefaults(type = BatchType(DeviceKind.Camera, Vendor.Xiongmai)))
        private set
    var rows: List<BatchRow> by mutableStateOf(listOf(BatchRow()))
        private set
    var checks: Map<String, BatchCheck> by mutableStateOf(emptyMap())
        private set
    /** Row number (counted from 1) of the first row a test found refused. */
    var refusedRow: Int? by mutableStateOf(null)
        private set
    var testing: Boolean by mutableStateOf(false)
        private set

    fun changeDefaults(value: BatchDefaults) {
        // Setting equal defaults keeps the existing checks.
        if (value == defaults) return
        defaults = value
        // Checks made with the old defaults no longer hold.
        checks = emptyMap()
        refusedRow = null
    }

    fun update(row: BatchRow) {
        rows = rows.map { if (it.id == row.id) row else it }
        // Only the edited row loses its check; other rows keep theirs.
        checks = checks - row.id
    }

    /** Removing the last row leaves one blank row, never an empty table. */
    fun remove(id: String) {
        rows = rows.filterNot { it.id == id }.ifEmpty { listOf(BatchRow()) }
        checks = checks - id
    }

    fun addRowAfter(after: BatchRow? = null): BatchRow {
        // A new row continues from the given row, or else from the last filled-in row; with none,
        // it starts blank.
        val base = after ?: rows.lastOrNull { !it.isBlank }
        val row = base?.let(BatchEntry::next) ?: BatchRow()
        // With no row given, no id matches and the position is -1, so the new row goes at the end
        // unless a trailing blank row is replaced.
        val position = rows.indexOfFirst { it.id == after?.id }
        rows = when {
            // A trailing blank row is replaced by the new one.
            after == null && rows.lastOrNull()?.isBlank == true ->
                rows.dropLast(1) + row
            position >= 0 -> rows.take(position + 1) + row + rows.drop(position + 1)
            else -> rows + row
        }
        return row
    }

    fun paste(new: List<BatchRow>) {
        if (new.isEmpty()) return
        // Blank rows are dropped before the pasted rows are appended, so pasting does not leave
        // gaps.
        rows = rows.filterNot { it.isBlank } + new
        checks = emptyMap()
        refusedRow = null
    }

    fun clear() {
        rows = listOf(BatchRow())
        checks = emptyMap()
        refusedRow = null
    }

    /** Problems found in the rows, keyed by row id. */
    fun issues(store: DeviceStore): Map<String, BatchIssue> = BatchEntry.issues(
        rows,
        defaults,
        store.registryAddresses,
        direct = store.path(defaults.site) == SitePath.Direct,
        // The network of the devices already on the chosen site, if one is chosen.
        network = defaults.site?.let { site ->
            BatchEntry.siteNetwork(null, store.devices.filter { it.siteID == site }.map { it.host })
        },
    )

    /** Rows that will really be added: with something filled in and not shut out. */
    fun ready(store: DeviceStore): List<BatchRow> {
        val issues = issues(store)
        return rows.filter { !it.isBlank && it.included && issues[it.id]?.blocks != true }
    }

    /**
     * Runs the test: the ready rows in order, one connection at a time.
     */
    suspend fun test(store: DeviceStore) {
        // A second call while a test is running returns at once, so two passes never write into
        // the same checks.
        if (testing) return
        testing = true
        checks = emptyMap()
        refusedRow = null
        try {
            val refused = mutableListOf<Pair<Int, BatchItem>>()
            for (row in ready(store)) {
                val item = defaults.resolve(row)
                // The row number counts from 1 within the whole table, not within the ready rows.
                // A ready row at index 2 of the table is number 3, even if earlier rows were
                // skipped.
                val number = rows.indexOfFirst { it.id == row.id } + 1
                // A row matching an earlier refused one is skipped, not tried again.
                BatchEntry.skippedCheck(item, refused)?.let {
                    checks = checks + (row.id to BatchCheck.Skipped(it))
                    continue
                }
                checks = checks + (row.id to BatchCheck.Running)
                val check = check(store, item)
                if (check == BatchCheck.Refused) {
                    refused.add(number to item)
                    // Only the first refused row is kept here; later refusals still go into the
                    // list used for skipping.
                    if (refusedRow == null) refusedRow = number
                }
                // A null result, meaning the site is not reached directly, leaves the row with no
                // check at all rather than a failure.
                checks = if (check == null) checks - row.id else checks + (row.id to check)
            }
        } finally {
            // No row stays marked running after this returns, whatever happened inside.
            checks = checks.filterValues { it != BatchCheck.Running }
            testing = false
        }
    }

    /** `null` for equipment on a site this phone does not reach directly. */
    private suspend fun check(store: DeviceStore, item: BatchItem): BatchCheck? {
        // Equipment is checked by host and port alone.
        if (item.type.isEquipment) {
            if (store.path(item.site) != SitePath.Direct) return null
            return if (AddressCheck.answers(item.host, item.access.port)) {
                BatchCheck.Answers(S.batchAnswers(item.access.port))
            } else BatchCheck.NoAnswer
        }
        val credentials = DeviceCredentials(
            host = store.connectionHost(item.host, item.site),
            port = item.access.port,
            user = item.user,
            password = item.password,
        )
        return try {
            val (info, channels, streamKey) =
                withTimeout(10.seconds) { DeviceStore.probe(item.type.vendor, credentials) }
            BatchCheck.Answers(
                info.model.ifEmpty { S.batchAnswers(item.access.port) },
                info,
                channels,
                streamKey,
            )
        } catch (_: TimeoutCancellationException) {
            BatchCheck.NoAnswer
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (AddressCheck.isRefusal(error)) BatchCheck.Refused else BatchCheck.NoAnswer
        }
    }

    /** Adds the ready rows and takes them out of the table; returns their count. */
    fun addAll(store: DeviceStore): Int {
        // The ready rows are worked out once, and this local list shadows the property. That is
        // why the table itself is reached through this.rows below.
        val rows = ready(store)
        for (row in rows) {
            val item = defaults.resolve(row)
            // Only an answering check feeds the record; a skipped, refused or missing check adds
            // the row without probed details.
            val answered = checks[row.id] as? BatchCheck.Answers
            store.add(record(item, answered), defaults.resolve(row).password, streamKey = answered?.streamKey)
        }
        val added = rows.map { it.id }.toSet()
        this.rows = this.rows.filterNot { it.id in added }.ifEmpty { listOf(BatchRow()) }
        checks = checks - added
        return rows.size
    }

    /**
     * The record added for a resolved row, using what its test answered, if anything.
     */
    private fun record(item: BatchItem, answered: BatchCheck.Answers?): DeviceRecord {
        // An unnamed row is titled from its kind and address.
        val title = item.name.ifEmpty { "${S.kindTitle(item.type.kind)} · ${item.host}" }
        // Equipment is stored as generic with audio off and a single interface, which defaults to
        // HTTP when the access gives no scheme.
        if (item.type.isEquipment) return DeviceRecord(
            name = title,
            vendor = Vendor.Generic,
            host = item.host,
            port = item.access.port,
            user = item.user,
            inLive = false,
            siteID = item.site,
            kind = item.type.kind,
            interfaces = listOf(DeviceInterface(item.access.scheme ?: DeviceInterface.Scheme.Http, item.access.port)),
        )
        // Channels come from the test's answer, if there was one.
        val channels = answered?.channels ?: emptyList()
        val record = DeviceRecord(
            name = title,
            vendor = item.type.vendor,
            host = item.host,
            port = item.access.port,
            user = item.user,
            info = answered?.info,
            channels = channels,
            inLive = item.inLive,
            siteID = item.site,
        )
        // The kind derived from the answer stands only when it agrees with the row's type;
        // otherwise the row's kind is set.
        return if (answered?.info != null && record.resolvedKind == item.type.kind) record
        else record.copy(kind = item.type.kind)
    }

    companion object {
        fun columnTitle(column: BatchColumn): String = when (column) {
            BatchColumn.Skip -> S.columnSkip
            BatchColumn.Name -> S.name
            BatchColumn.Address -> S.address
            BatchColumn.Type -> S.batchType
            BatchColumn.Port -> S.port
            BatchColumn.User -> S.userName
            BatchColumn.Password -> S.password
        }

        fun typeTitle(type: BatchType): String =
            if (type.isEquipment) S.kindTitle(type.kind)
            else "${S.kindTitle(type.kind)} · ${type.vendor.brand}"
    }
}
