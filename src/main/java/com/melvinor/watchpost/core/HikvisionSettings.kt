package com.melvinor.watchpost.core

import kotlin.math.absoluteValue

/**
 * Hikvision ISAPI settings: conversion between the device's XML and the JSON
 * the settings pages edit, and the reads and writes that carry them back.
 */

/** Child order per element name, used when [applying] adds children. */
private val childOrder: Map<String, List<String>> = mapOf(
    // Schedule
    "ScheduleAction" to listOf("id", "ScheduleActionStartTime", "ScheduleActionEndTime", "ScheduleDSTEnable", "Description", "Actions"),
    "ScheduleActionStartTime" to listOf("DayOfWeek", "TimeOfDay"),
    "ScheduleActionEndTime" to listOf("DayOfWeek", "TimeOfDay"),
    "Actions" to listOf("Record", "Log", "SaveImg", "ActionRecordingMode"),
    // Privacy masks
    "PrivacyMaskRegion" to listOf("id", "enabled", "RegionCoordinatesList"),
    // Video settings
    "TextOverlay" to listOf("id", "enabled", "positionX", "positionY", "displayText"),
    "ImageFlip" to listOf("enabled", "ImageFlipStyle"),
    "BLC" to listOf("enabled", "BLCMode"),
    "IrcutFilter" to listOf("IrcutFilterType", "nightToDayFilterLevel", "nightToDayFilterTime", "Schedule"),
    "Schedule" to listOf("scheduleType", "TimeRange"),
    // Smart events
    "EventTriggerNotification" to listOf("id", "notificationMethod", "notificationRecurrence", "videoInputID", "dynVideoInputID"),
    "TimeBlock" to listOf("dayOfWeek", "TimeRange"),
    // FTP
    "FTPNotification" to listOf("id", "enabled", "addressingFormatType", "hostName", "ipAddress", "portNo", "userName", "password"),
    // DDNS
    "DDNS" to listOf("id", "enabled", "provider", "serverAddress", "portNo", "deviceDomainName", "userName", "password"),
    "serverAddress" to listOf("addressingFormatType", "hostName", "ipAddress"),
    // NVR inputs
    "InputProxyChannel" to listOf("id", "name", "sourceInputPortDescriptor"),
    "sourceInputPortDescriptor" to listOf("proxyProtocol", "addressingFormatType", "hostName", "ipAddress", "managePortNo", "srcInputPort", "userName", "password", "streamType"),
)

/**
 * List elements whose children are saved one at a time: removed children are
 * `DELETE`d at `/ISAPI/<name>/<id>`, new ones `POST`ed to `/ISAPI/<name>`,
 * changed ones `PUT` to `/ISAPI/<name>/<id>`.
 */
private val listsByElement: Set<String> = setOf("InputProxyChannelList")

/**
 * List elements whose removed children are deleted by path: the value goes
 * between the setting path and the removed child's id.
 */
private val deletedByPath: Map<String, String> = mapOf(
    "TextOverlayList" to "/text/",
)

/** The settings dialect of a vendor, or null when its devices have no settings. */
val Vendor.settingsDialect: SettingsDialect?
    get() = when (this) {
        Vendor.Xiongmai -> SettingsDialect.Xiongmai
        Vendor.Hikvision, Vendor.HikConnect -> SettingsDialect.Hikvision
        Vendor.Onvif -> SettingsDialect.Onvif
        Vendor.Dahua, Vendor.HttpCamera, Vendor.Generic -> null
    }

/** Whether a Settings menu item is offered (dialect present). */
val Vendor.hasSettings: Boolean
    get() = settingsDialect != null

/** Whether the device can be restarted. */
val Vendor.canRestart: Boolean
    get() = when (settingsDialect) {
        null -> false
        SettingsDialect.Xiongmai, SettingsDialect.Hikvision, SettingsDialect.Onvif -> true
    }

// MARK: XML → JSON

/**
 * A node's JSON value: leaves become typed scalars, branches become objects
 * keyed by child name. A name that repeats, or any child of an element whose
 * name ends in `List`, becomes an array in document order.
 */
val XMLTree.json: JSONValue
    get() {
        // Attributes are not carried into the JSON; applying() keeps them on the nodes it reuses.
        if (children.isEmpty()) return leaf(name, text)
        val groups = mutableMapOf<String, MutableList<JSONValue>>()
        for (child in children) groups.getOrPut(child.name) { mutableListOf() }.add(child.json)
        val listAtLevel = name.endsWith("List")
        // A lone child stays a scalar or object unless the parent's name ends in List, so one
        // TextOverlay under TextOverlayList is still a one-item array.
        return JSONValue.Object(groups.mapValues { (_, items) ->
            if (items.size > 1 || listAtLevel) JSONValue.Array(items) else items[0]
        })
    }

/**
 * Coerces a leaf's text to a boolean or a number that round-trips exactly;
 * secret keys always stay text.
 */
private fun leaf(name: String, text: String): JSONValue {
    if (JSONValue.isSecretKey(name)) return JSONValue.Text(text)
    return when {
        text == "true" -> JSONValue.Bool(true)
        text == "false" -> JSONValue.Bool(false)
        // Only text that prints back unchanged becomes a number, so "007" or "+5" stays text and
        // "-42" becomes -42; magnitudes of 10^18 or more also stay text.
        text.toLongOrNull()?.takeIf { it.toString() == text && it.absoluteValue < 1_000_000_000_000_000L }
            ?.let { JSONValue.Number(it) } != null -> JSONValue.Number(text.toLong())
        else -> JSONValue.Text(text)
    }
}

/**
 * Updates `this` tree toward [json]. Existing children the JSON names keep
 * their attributes and take the new values; children the JSON doesn't name
 * are dropped. A JSON array is matched against same-named nodes in document
 * order. Values beyond the existing nodes are built from the last same-named
 * node (or a fresh one) and inserted after that node, or else where
 * [childOrder] puts them, or at the end.
 */
fun XMLTree.applying(json: JSONValue): XMLTree {
    if (json is JSONValue.Object) {
        val fields = json.fields
        val slot = mutableMapOf<String, Int>() // same-named refs consumed so far, per name
        val result = mutableListOf<XMLTree>()
        for (node in children) {
            // The count advances before the JSON lookup, so nodes the JSON drops still count, and
            // additions below start after all existing same-named nodes.
            val s = slot[node.name] ?: 0; slot[node.name] = s + 1
            val v = fields[node.name] ?: continue
            if (v is JSONValue.Array) {
                // An array shorter than the existing nodes drops the surplus nodes, e.g. three
                // nodes and two items keep the first two.
                if (s < v.items.size) result.add(node.applying(v.items[s]))
            } else if (s == 0) {
                // A non-array value updates only the first same-named node; later duplicates are
                // dropped.
                result.add(node.applying(v))
            }
        }
        val order = childOrder[this.name] ?: emptyList()
        fun rank(key: String) = order.indexOf(key).let { if (it < 0) order.size else it }
        // Names listed in the order table come first in table order, then the rest alphabetically,
        // so insertion order never depends on map iteration.
        for (key in fields.keys.sortedWith { a, b -> if (rank(a) != rank(b)) rank(a).compareTo(rank(b)) else a.compareTo(b) }) {
            val value = fields[key] ?: continue
            val items = value.array ?: listOf(value)
            val used = slot[key] ?: 0
            if (items.size <= used) continue
            // Additions copy the last kept node of that name, with its attributes and child shape,
            // so new rows look like existing ones.
            val template = result.lastOrNull { n -> n.name == key } ?: XMLTree(key, "", emptyMap(), emptyList())
            val additions = items.drop(used).map { template.applying(it) }
            // Extra values go after the last same-named node; otherwise after
            // the last node the table orders before this name.
            val lastRow = result.indexOfLast { it.name == key }
            val after = order.indexOf(key)
            // Nodes whose names are not in the table rank after everything, so they never serve as
            // the anchor.
            val section = if (after < 0) -1 else result.indices.lastOrNull { i ->
                val r = order.indexOf(result[i].name)
                (if (r < 0) Int.MAX_VALUE else r) < after
            } ?: -1
            when {
                lastRow >= 0 -> result.addAll(lastRow + 1, additions)
                section >= 0 -> result.addAll(section + 1, additions)
                else -> result.addAll(additions)
            }
        }
        return copy(text = "", children = result)
    }
    // An array applied to a single node leaves that node unchanged.
    if (json is JSONValue.Array) return this
    // JSON null empties the element but keeps its attributes.
    if (json == JSONValue.Null) return copy(text = "", children = emptyList())
    return copy(text = json.displayText, children = emptyList())
}

// MARK: Serializing

/**
 * A node as an XML document: escaped, with attributes like `xmlns` kept.
 */
val XMLTree.document: String
    get() = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + markup()

private fun XMLTree.markup(): String {
    // Attributes are sorted so the same tree always serializes to the same text.
    val attrs = attributes.keys.sorted().joinToString("") { " $it=\"${escaped(attributes[it].orEmpty(), true)}\"" }
    if (children.isEmpty()) return "<$name$attrs>${escaped(text, false)}</$name>\n"
    return "<$name$attrs>\n${children.joinToString("") { it.markup() }}</$name>\n"
}

private fun escaped(s: String, quotes: Boolean): String {
    // The ampersand must be replaced first, or the ampersands introduced by &lt; and &gt; would be
    // escaped again.
    val e = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return if (quotes) e.replace("\"", "&quot;") else e
}

// MARK: Changed paths and rows

/**
 * The writes that turn `this` into [new]. A `*List` element whose children
 * all carry non-empty unique `<id>`s, unchanged in order and attributes,
 * becomes one `PUT` per changed child at `/<id>`, carrying the list's
 * `xmlns` and `version`; anything else is one write of the whole tree.
 */
fun XMLTree.writes(new: XMLTree): List<XMLWrite> {
    // Equal trees need no writes.
    if (this == new) return emptyList()

    fun uniqueIDs(node: XMLTree): List<String>? {
        val ids = node.children.map { it.text("id").orEmpty() }
        return if (name.endsWith("List") && ids.isNotEmpty() && ids.none(String::isEmpty) && ids.toSet().size == ids.size) ids else null
    }

    val old = uniqueIDs(this)
    val newIDs = uniqueIDs(new)
    // Any added, removed or reordered id, or changed list attributes, falls back to one whole-tree
    // write with an empty suffix.
    if (old == null || newIDs != old || new.attributes != attributes) return listOf(XMLWrite("", new))
    // Children pair by position, which is safe here because both id lists are equal in order.
    return children.zip(new.children).mapNotNull { (was, now) ->
        if (was == now) null
        else XMLWrite(
            "/" + (now.text("id").orEmpty()),
            now.copy(attributes = attributes.filterKeys { it == "xmlns" || it == "version" } + now.attributes),
        )
    }
}

/** Whether this list saves as one record per element (see [listsByElement]). */
val XMLTree.elementsAreWrittenApart: Boolean
    get() = name in listsByElement

/**
 * The per-element plan for an [elementsAreWrittenApart] list: reference
 * rows absent from the edit are deleted, new rows are posted, and rows that
 * changed are updated by their existing id.
 */
fun XMLTree.elementWrites(json: JSONValue): XMLElementWrites? {
    if (name !in listsByElement) return null
    // Strips the four-character "List" suffix.
    val itemName = name.dropLast(4) // "InputProxyChannelList" → "InputProxyChannel"
    val rows = json.get(itemName)?.array ?: emptyList()
    val changes = XMLElementWrites()
    val keptIDs = mutableSetOf<String>()

    fun inList(node: XMLTree): XMLTree {
        // Element documents take the list's xmlns and version where they lack their own.
        val inherited = listOf("xmlns", "version").mapNotNull { k -> (node.attributes[k] ?: attributes[k])?.let { k to it } }
        return node.copy(attributes = node.attributes + inherited)
    }

    // Rows without an id are skipped; an id the list doesn't have yet is posted as new.
    for (row in rows) {
        val id = row.get("id")?.displayText
        if (id.isNullOrEmpty()) continue
        keptIDs.add(id)
        val was = children.firstOrNull { it.name == itemName && it.text("id") == id }
        if (was != null) {
            val new = was.applying(row)
            // Rows the edit leaves unchanged produce no PUT.
            if (new != was) changes.changed.add(XMLWrite("/" + id, inList(new)))
        } else {
            changes.added.add(inList(XMLTree(itemName, "", emptyMap(), emptyList()).applying(row)))
        }
    }

    // Reference ids not named by any edited row are deleted; empty ids are never deleted.
    changes.deleted.addAll(
        children.filter { it.name == itemName }
            .mapNotNull { it.text("id") }
            .filter { it.isNotEmpty() && it !in keptIDs },
    )

    return changes
}

/**
 * The row paths to drop when [new] is saved over `this` (the reference):
 * children of each [deletedByPath] list whose ids are gone from [new].
 */
fun XMLTree.deletions(new: XMLTree): List<String> {
    val out = mutableListOf<String>()
    // Sorted keys give a stable delete order.
    for (path in deletedByPath.keys.sorted()) {
        val keep = new.child(path)?.children.orEmpty()
            .mapNotNull { it.text("id") }.toSet()
        val current = child(path)?.children.orEmpty()
            .mapNotNull { it.text("id") }
        for (id in current.filter { it.isNotEmpty() && it !in keep }) {
            // For TextOverlayList and id 3 this yields "/text/3", which writeSetting sends as
            // /ISAPI/<name>/text/3.
            out.add((deletedByPath[path] ?: "/") + id)
        }
    }
    return out
}

suspend fun HikvisionDevice.readSetting(name: String): XMLTree? {
    try {
        return isapi().get("/ISAPI/$name")
    } catch (notSupported: ISAPIError.NotSupported) {
        return null // firmware doesn't expose the endpoint
    } catch (rejected: ISAPIError.Rejected) {
        // These rejections mean the endpoint is unavailable and read as null like NotSupported;
        // other rejections propagate.
        if (rejected.why in listOf("invalidOperation", "methodNotAllowed")) return null
        throw rejected
    }
}

/**
 * Writes [json] (the JSON the page displays) back over [old]. Returns whether
 * the device asked for a reboot (statusCode 7); any status other than 1 throws
 * [ISAPIError.Rejected]. A missing statusCode counts as 1.
 */
suspend fun HikvisionDevice.writeSetting(name: String, old: XMLTree, json: JSONValue): Boolean {
    var needsReboot = false
    fun check(reply: XMLTree, path: String) {
        // A reply without statusCode counts as success.
        val code = reply.text("statusCode") ?: "1"
        if (code == "1") return
        if (code == "7") { needsReboot = true; return }
        // The error carries subStatusCode, else statusString, else "?".
        throw ISAPIError.Rejected(reply.text("subStatusCode") ?: reply.text("statusString") ?: "?", path)
    }
    val tree = old.applying(json)
    // Lists saved element by element get per-row deletes, posts and puts;
    // everything else goes through writes() and deletions().
    val elements = old.elementWrites(json)
    if (elements != null) {
        // Deletes run before posts and posts before puts; a rejection stops the sequence with
        // earlier requests already applied on the device.
        for (id in elements.deleted) {
            val path = "/ISAPI/$name/$id"
            check(isapi().delete(path), path)
        }
        for (item in elements.added) {
            val path = "/ISAPI/$name"
            check(isapi().post(path, item.document), path)
        }
        for (write in elements.changed) {
            val path = "/ISAPI/$name${write.suffix}"
            check(isapi().put(path, write.element.document), path)
        }
        return needsReboot
    }
    // Whole-list or per-row PUTs go out before any path deletes; a status 7 from any reply sets
    // the reboot flag.
    for (write in old.writes(tree)) {
        val path = "/ISAPI/$name" + write.suffix
        check(isapi().put(path, write.element.document), path)
    }
    for (id in old.deletions(tree)) {
        val path = "/ISAPI/$name$id"
        check(isapi().delete(path), path)
    }
    return needsReboot
}

/**
 * Sets the device clock to [epochSeconds] in manual time mode, written in the
 * device's `localTime` format with its current UTC offset (or the platform's
 * when the device reports none).
 */
suspend fun HikvisionDevice.setTime(epochSeconds: Double) {
    val tree = readSetting("System/time") ?: throw ISAPIError.NotSupported("/ISAPI/System/time")
    // The offset is divided by 60 before formatting, so an offset of 3600 is passed as 60.
    val offset = tree.text("localTime")?.let { HikvisionTime.utcOffset(it) } ?: PlatformClock.utcOffset()
    val json = tree.json
        .setting(listOf(JSONPathComponent.Key("timeMode")), JSONValue.Text("manual"))
        .setting(
            listOf(JSONPathComponent.Key("localTime")),
            JSONValue.Text(HikvisionClock.localTime(epochSeconds, offset / 60)),
        )
    // The reboot flag returned by writeSetting is not used here.
    writeSetting("System/time", tree, json)
}
