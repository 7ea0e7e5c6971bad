package com.melvinor.watchpost.core

/**
 * Splits a block name such as "media/VideoEncoder" or "device/SystemDateAndTime"
 * into its non-empty parts (at most three).
 */
internal fun blockParts(name: String): List<String> = name
    .split('/', limit = 3)
    .filter(String::isNotEmpty)

// --- XMLTree to wire -----------------------

/**
 * Serialize the tree to the prefixed wire form the device parses: attributes go
 * out in sorted key order, with namespace declarations and prefixed attributes
 * dropped. Nested elements always use the `tt` prefix.
 */
internal fun XMLTree.wire(prefix: String): String {
    // Sorting makes the attribute order independent of map order. Only unprefixed, non-xmlns
    // attributes survive, since every element gets a fresh prefix on the way out.
    val attributeXML = attributes.keys
        .sorted()
        .filter { !it.startsWith("xmlns") && !it.contains(':') }
        .joinToString("") { key -> " $key=\"${ONVIFClient.escaped(attributes[key].orEmpty())}\"" }
    if (children.isEmpty()) {
        // A leaf with neither children nor text goes out self-closing; otherwise its text is
        // escaped.
        return if (text.isEmpty()) "<$prefix:$name$attributeXML/>"
        else "<$prefix:$name$attributeXML>${ONVIFClient.escaped(text)}</$prefix:$name>"
    }
    // Children always take `tt`, whatever prefix the root was given.
    val childXML = children.joinToString("") { it.wire("tt") }
    return "<$prefix:$name$attributeXML>$childXML</$prefix:$name>"
}

/** Copy with the given children dropped. */
internal fun XMLTree.without(names: Set<String>): XMLTree =
    copy(children = children.filterNot { it.name in names })

/** Copy with empty <Extension/> elements removed at every level. */
internal val XMLTree.withoutEmptyExtensions: XMLTree
    get() = copy(
        children = children
            .filterNot { it.name == "Extension" && it.children.isEmpty() && it.text.isEmpty() }
            .map(XMLTree::withoutEmptyExtensions),
    )

/** Read one block; null when the block is unknown, unsupported or the connection closed. */
internal suspend fun ONVIFDevice.readSetting(name: String): XMLTree? {
    val read = ONVIFRequest.read(name) ?: return null
    val client = onvif()
    val address = serviceAddress(read.service) ?: return null
    return try {
        client.call(address, read.service.namespace, read.action, read.body)
    } catch (fault: ONVIFError.Fault) {
        // Unsupported operations read as absent; any other fault propagates.
        if (ONVIFDevice.isNotImplemented(fault.why)) null else throw fault // genuine error surfaces
    } catch (closed: TCPError.Closed) {
        null
    }
}

/**
 * Write an edited block: apply the JSON edit to the block's original tree and
 * send the resulting writes. Returns whether the device wants a restart.
 */
internal suspend fun ONVIFDevice.writeSetting(name: String, old: XMLTree, json: JSONValue): Boolean {
    // The edit is applied to the original tree, so the writes can be derived from what changed
    // between old and edited.
    val edited = old.applying(json)
    val client = onvif()
    var reboot = false
    // The clock block also needs the device's current clock state.
    val clock = if (name == "device/SystemDateAndTime") optional { readSetting(name) } else null
    // Every write is sent in order; one response asking for a restart is enough to report true.
    for (write in ONVIFSettingsWire.writes(name, old, edited, clock)) {
        // A write whose service has no known address aborts with a fault naming that service.
        val address = serviceAddress(write.service) ?: throw ONVIFError.Fault(write.service.rawValue)
        val response = client.call(address, write.service.namespace, write.action, write.request)
        if (ONVIFSettingsWire.rebootNeeded(response)) reboot = true
    }
    return reboot
}

/** Set the clock manually to the given UTC time. */
@Throws(ONVIFError.Fault::class)
internal suspend fun ONVIFDevice.setTime(epochSeconds: Double) {
    // The current block is required because writeSetting derives its writes from the original
    // tree.
    val current = readSetting("device/SystemDateAndTime")
        ?: throw ONVIFError.Fault("SystemDateAndTime")
    // Switching DateTimeType to Manual accompanies the new UTC time.
    val json = current.json
        .setting(listOf(JSONPathComponent.Key("SystemDateAndTime"), JSONPathComponent.Key("DateTimeType")), JSONValue.Text("Manual"))
        .setting(listOf(JSONPathComponent.Key("SystemDateAndTime"), JSONPathComponent.Key("UTCDateTime")), ONVIFClock.utcJSON(epochSeconds))
    // Whether the device asks for a restart is not passed on.
    writeSetting("device/SystemDateAndTime", current, json)
}

/** Schedule a reboot; returns the device's confirmation message. */
internal suspend fun ONVIFDevice.reboot(): String {
    val client = onvif()
    val response = client.call(
        client.deviceService,
        "http://www.onvif.org/ver10/device/wsdl", "SystemReboot",
        "<SystemReboot xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>",
    )
    // An empty string when the response carries no Message.
    return response.text("Message").orEmpty()
}

/** The services whose addresses are known, by raw name. */
internal suspend fun ONVIFDevice.services(): Set<String> {
    serviceAddress(ONVIFService.Media)
    return serviceAddresses.keys
}

/** Every video source the device exposes, by channel index. */
internal suspend fun ONVIFDevice.videoSources(): Map<Int, String> {
    // Called before sourceTokens is returned.
    channels()
    return sourceTokens
}

/** The tokens of the device's video encoder configurations. */
internal suspend fun ONVIFDevice.encoderConfigurations(): List<String> {
    val encoder = readSetting("media/VideoEncoderConfigurations") ?: return emptyList()
    // Configurations without a token attribute are skipped.
    return encoder.children("Configurations").mapNotNull { it.attributes["token"] }
}

// --- service discovery -------------------------------------------------------

/**
 * The address of a service. The device service is the client's own; Media and
 * Imaging addresses are discovered from the device once and cached.
 */
internal suspend fun ONVIFDevice.serviceAddress(service: ONVIFService): String? {
    if (service == ONVIFService.Device) return onvif().deviceService
    // An empty cache means discovery has not run yet.
    if (serviceAddresses.isEmpty()) readServiceAddresses()
    return serviceAddresses[service.rawValue]
}

/** Discover the Media and Imaging addresses, trying GetServices before GetCapabilities. */
private suspend fun ONVIFDevice.readServiceAddresses() {
    val client = onvif()
    val found = linkedMapOf<String, String>()
    optional {
        client.call(
            client.deviceService, "http://www.onvif.org/ver10/device/wsdl", "GetServices",
            "<GetServices xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><IncludeCapability>false</IncludeCapability></GetServices>",
        )
    }?.children("Service")?.forEach { entry ->
        val namespace = entry.text("Namespace") ?: return@forEach
        val address = entry.text("XAddr") ?: return@forEach
        listOf(ONVIFService.Media, ONVIFService.Imaging).forEach { service ->
            if (namespace == service.namespace) {
                // Only an address that reachable accepts is stored, in the form it returns.
                ONVIFDevice.reachable(address, credentials.host, credentials.port)?.let { found[service.rawValue] = it }
            }
        }
    }
    // Fallback runs when GetServices failed or yielded no usable address for Media or Imaging.
    if (found.isEmpty()) {
        // Fall back to the per-category addresses of GetCapabilities.
        val capabilities = optional {
            client.call(
                client.deviceService, "http://www.onvif.org/ver10/device/wsdl", "GetCapabilities",
                "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>All</Category></GetCapabilities>",
            )
        }
        listOf(ONVIFService.Media, ONVIFService.Imaging).forEach { service ->
            capabilities?.descendant(service.category)?.let { capability ->
                capability.text("XAddr")?.let { address ->
                    ONVIFDevice.reachable(address, credentials.host, credentials.port)?.let { found[service.rawValue] = it }
                }
            }
        }
    }
    // Storing the device entry keeps the cache non-empty, so discovery runs only once even when
    // neither Media nor Imaging was found.
    found["device"] = client.deviceService
    serviceAddresses = found
}

/** Unsupported-action faults the optional operations answer with. */
internal fun ONVIFDevice.Companion.isNotImplemented(why: String): Boolean = why.lowercase().let {
    "actionnotsupported" in it || "not implemented" in it || "not supported" in it
        || "optional action" in it || "no such service" in it
}

// --- post-write verification ---------------------------------------------------

/**
 * What a device silently dropped: each changed field whose re-read value
 * differs from the value written.
 */
internal fun JSONValue.Companion.notApplied(old: JSONValue, new: JSONValue, after: JSONValue): List<JSONValue.Change> =
    diff(old, new).filter { it.new != null && after[it.path] != it.new }
        .map { change -> JSONValue.Change(change.path, change.new, after[change.path]) }

// --- block catalogs per vendor -------------------------------------------------

/** The read-block catalog backing each write path. */
internal val SettingsDialect.blocks: List<XiongmaiBlock> get() = when (this) {
    SettingsDialect.Xiongmai -> XiongmaiBlocks.all
    SettingsDialect.Hikvision -> HikvisionBlocks.all
    SettingsDialect.Onvif -> ONVIFBlocks.all
}

/** The read-block catalog for this vendor (empty when it has no settings dialect). */
val Vendor.settingsBlocks: List<XiongmaiBlock>
    get() = settingsDialect?.blocks.orEmpty()
