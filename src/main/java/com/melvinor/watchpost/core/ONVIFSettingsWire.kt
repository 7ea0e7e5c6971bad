/*
 * Converts an edited settings block into ONVIF SOAP write requests and reads the reboot flag from
 * replies. writes compares the old and new trees, splits the block name into a service and a
 * field, and dispatches to one private encoder per supported field. Unknown blocks, short names
 * and unchanged trees give an empty list. Each encoder copies a fixed set of children from the new
 * tree into a body string and wraps it in an ONVIFWrite with the matching service and action. The
 * interface, encoder and imaging encoders also compare old and new per token or per child, so only
 * changed entries are sent.
 */
package com.melvinor.watchpost.core

/**
 * Turns an edited ONVIF settings block into request bodies (`writes`) and
 * reads the `RebootNeeded` flag of a response (`rebootNeeded`). Each container
 * is encoded by whitelist: fields are emitted only when present. Unchanged
 * blocks produce no writes.
 */
internal object ONVIFSettingsWire {

    /**
     * Returns zero or more requests, meant to be sent in list order; clock is used only for
     * SystemDateAndTime, as a fresh reading that replaces an unchanged displayed time.
     */
    fun writes(
        block: String,
        old: XMLTree,
        new: XMLTree,
        clock: XMLTree? = null,
    ): List<ONVIFWrite> {
        // This check runs before any dispatch, so a block with no edits never produces a request,
        // even for encoders that would otherwise resend the whole whitelist.
        if (old == new) return emptyList()

        val parts = blockParts(block)
        // Block names need at least a service and a field part; a third part is read only for
        // imaging, where it is passed on as the video source token.
        if (parts.size < 2) return emptyList()
        val service = parts[0]
        val field = parts[1]

        if (service == "device" && field == "SystemDateAndTime") {
            return time(old, new, clock)
        }
        if (service == "device" && field == "NTP") {
            return ntp(new)
        }
        if (service == "device" && field == "Hostname") {
            return hostname(old, new)
        }
        if (service == "device" && field == "DNS") {
            return dns(new)
        }
        if (service == "device" && field == "NetworkDefaultGateway") {
            return gateway(new)
        }
        if (service == "device" && field == "NetworkProtocols") {
            return protocols(new)
        }
        if (service == "device" && field == "NetworkInterfaces") {
            return interfaces(old, new)
        }
        if (service == "media" && field == "VideoEncoderConfigurations") {
            return encoders(old, new)
        }
        // Without the third part there is no source token to address, so imaging yields no
        // request.
        if (service == "imaging" && field == "ImagingSettings") {
            if (parts.size > 2) {
                return imaging(parts[2], old, new)
            }
            return emptyList()
        }
        return emptyList()
    }

    /** Whitelist: DateTimeType, DaylightSavings, TimeZone; UTCDateTime only for manual time. */
    private fun time(old: XMLTree, new: XMLTree, clock: XMLTree?): List<ONVIFWrite> {
        val sdt = new.child("SystemDateAndTime") ?: return emptyList()
        val displayedUTC = sdt.child("UTCDateTime")
        // When the UTC block is unchanged and a fresh clock reading is given,
        // that reading is sent instead of the displayed value.
        val oldSdt = old.child("SystemDateAndTime")
        val unchangedUTC = displayedUTC == oldSdt?.child("UTCDateTime")
        // If the clock tree lacks the nested UTCDateTime, the elvis falls back to the displayed
        // value; that fallback applies only inside the first branch.
        val utcWire =
            if (unchangedUTC && clock != null) clock.child("SystemDateAndTime")?.child("UTCDateTime")
                ?: sdt.child("UTCDateTime")
            else sdt.child("UTCDateTime")
        // The type is compared in lower case, so "Manual" and "MANUAL" both count as manual, while
        // the text as written is what goes into the body.
        val dateTimeType = sdt.text("DateTimeType")?.lowercase()
        val isManual = dateTimeType == "manual"
        var body = ""
        sdt.text("DateTimeType")?.let { body += "<tds:DateTimeType>${ONVIFClient.escaped(it)}</tds:DateTimeType>" }
        sdt.text("DaylightSavings")?.let { body += "<tds:DaylightSavings>$it</tds:DaylightSavings>" }
        sdt.child("TimeZone")?.let { body += it.wire("tds") }
        // UTCDateTime goes last and only in manual mode; for any other type it is left out of the
        // body.
        if (isManual && utcWire != null) body += utcWire.wire("tds")
        return listOf(ONVIFWrite(ONVIFService.Device, "SetSystemDateAndTime", body))
    }

    /** Whitelist: FromDHCP + MANUAL servers only. */
    private fun ntp(new: XMLTree): List<ONVIFWrite> {
        val info = new.child("NTPInformation") ?: return emptyList()
        var body = ""
        info.child("FromDHCP")?.let { body += it.wire("tds") }
        info.children("NTPManual").forEach { body += it.wire("tds") }
        // A present NTPInformation always yields one request, even with an empty body when none of
        // the listed children exist.
        return listOf(ONVIFWrite(ONVIFService.Device, "SetNTP", body))
    }

    /**
     * SetHostname sends only the Name leaf, and only when FromDHCP is present
     * and not "true" (turning DHCP off first if it changed). FromDHCP=true
     * sends SetHostnameFromDHCP alone.
     */
    private fun hostname(old: XMLTree, new: XMLTree): List<ONVIFWrite> {
        val oldInfo = old.child("HostnameInformation") ?: return emptyList()
        val newInfo = new.child("HostnameInformation") ?: return emptyList()
        val out = mutableListOf<ONVIFWrite>()

        val newFromDHCP = newInfo.text("FromDHCP")
        // A missing new FromDHCP sends nothing; a changed value is queued before any SetHostname,
        // so the mode switch is sent first.
        if (newFromDHCP != null && newFromDHCP != oldInfo.text("FromDHCP")) {
            out += ONVIFWrite(ONVIFService.Device, "SetHostnameFromDHCP", "<tds:FromDHCP>$newFromDHCP</tds:FromDHCP>")
        }
        val newName = newInfo.text("Name")
        // Example: FromDHCP "false" with Name changed from "cam0" to "cam1" adds SetHostname;
        // FromDHCP "true" or an unchanged name adds nothing here.
        if (newFromDHCP != null && newFromDHCP != "true" && newName != null &&
            newName != oldInfo.text("Name")) {
            out += ONVIFWrite(ONVIFService.Device, "SetHostname", "<tds:Name>${ONVIFClient.escaped(newName)}</tds:Name>")
        }
        return out
    }

    /** Whitelist: FromDHCP + SEARCHDOMAIN + MANUAL servers only. */
    private fun dns(new: XMLTree): List<ONVIFWrite> {
        val info = new.child("DNSInformation") ?: return emptyList()
        var body = ""
        info.child("FromDHCP")?.let { body += it.wire("tds") }
        info.children("SearchDomain").forEach { body += it.wire("tds") }
        info.children("DNSManual").forEach { body += it.wire("tds") }
        // Search domains are written before manual servers, and every present DNSInformation
        // yields exactly one request.
        return listOf(ONVIFWrite(ONVIFService.Device, "SetDNS", body))
    }

    /** Whitelist: IPv4Address + IPv6Address lists only. */
    private fun gateway(new: XMLTree): List<ONVIFWrite> {
        val gateway = new.child("NetworkGateway") ?: return emptyList()
        var body = ""
        gateway.children("IPv4Address").forEach { body += it.wire("tds") }
        gateway.children("IPv6Address").forEach { body += it.wire("tds") }
        return listOf(ONVIFWrite(ONVIFService.Device, "SetNetworkDefaultGateway", body))
    }

    /** Sends every protocol entry without its Extension. */
    private fun protocols(new: XMLTree): List<ONVIFWrite> {
        var body = ""
        // Every NetworkProtocols entry loses its Extension child, and all entries go into a single
        // request.
        new.children("NetworkProtocols").forEach { body += it.without(setOf("Extension")).wire("tds") }
        // With no entries the request is skipped rather than sent with an empty body.
        if (body.isEmpty()) return emptyList()
        return listOf(ONVIFWrite(ONVIFService.Device, "SetNetworkProtocols", body))
    }

    /**
     * Whitelist: Enabled, Info/MTU. Per IPv4/IPv6: Enabled +
     * Config (IPv6 adds AcceptRouterAdvert; manual addresses + DHCP kept).
     * Only interfaces that differ from their old counterpart are sent.
     */
    private fun interfaces(old: XMLTree, new: XMLTree): List<ONVIFWrite> {
        return new.children("NetworkInterfaces").mapNotNull { iface ->
            val token = iface.attributes["token"] ?: return@mapNotNull null
            val oldInterface = old.children("NetworkInterfaces").firstOrNull {
                it.attributes["token"] == token
            }
            // An interface with no old match by token compares unequal to null, so it is sent.
            if (oldInterface == iface) return@mapNotNull null

            // Children are rebuilt in a fixed order, Enabled, MTU, IPv4, IPv6, with MTU lifted out
            // of Info.
            val reorderedParts = mutableListOf<XMLTree>()
            iface.child("Enabled")?.let { reorderedParts += it }
            iface.child("Info")?.let { info ->
                info.child("MTU")?.let { reorderedParts += it }
            }
            for (version in listOf("IPv4", "IPv6")) {
                iface.child(version)?.let { ip ->
                    val parts = mutableListOf<XMLTree>()
                    ip.child("Enabled")?.let { parts += it }
                    // Within IPv6, AcceptRouterAdvert precedes the manual addresses; in both
                    // versions DHCP comes last.
                    ip.child("Config")?.let { config ->
                        if (version == "IPv6") config.child("AcceptRouterAdvert")?.let { parts += it }
                        parts += config.children("Manual")
                        config.child("DHCP")?.let { parts += it }
                    }
                    // The version element is rebuilt with no text or attributes, so only Enabled,
                    // AcceptRouterAdvert, Manual and DHCP children survive.
                    reorderedParts += XMLTree(version, "", emptyMap(), parts)
                }
            }

            val payload = XMLTree("NetworkInterface", "", emptyMap(), reorderedParts)
            // Each changed interface becomes its own request, so two edited interfaces produce two
            // writes.
            val body = "<tds:InterfaceToken>${ONVIFClient.escaped(token)}</tds:InterfaceToken>" +
                payload.withoutEmptyExtensions.wire("tds")
            ONVIFWrite(ONVIFService.Device, "SetNetworkInterfaces", body)
        }
    }

    /** Sends each changed configuration whole, without UseCount and empty extensions. */
    private fun encoders(old: XMLTree, new: XMLTree): List<ONVIFWrite> {
        return new.children("Configurations").mapNotNull { config ->
            val token = config.attributes["token"] ?: return@mapNotNull null
            // Matching is by token; a configuration whose token has no old match counts as
            // changed.
            val oldConfig = old.children("Configurations").firstOrNull { it.attributes["token"] == token }
            if (oldConfig == config) return@mapNotNull null
            // After UseCount and empty extensions are removed, the list element is renamed to the
            // singular Configuration for the request body.
            val renamed = config.without(setOf("UseCount")).withoutEmptyExtensions.copy(name = "Configuration")
            // ForcePersistence follows the configuration in every encoder request.
            val body = renamed.wire("trt") + "<trt:ForcePersistence>true</trt:ForcePersistence>"
            ONVIFWrite(ONVIFService.Media, "SetVideoEncoderConfiguration", body)
        }
    }

    /** Sends only the changed top-level children, with ForcePersistence. */
    private fun imaging(source: String, old: XMLTree, new: XMLTree): List<ONVIFWrite> {
        val oldImaging = old.child("ImagingSettings") ?: return emptyList()
        val newImaging = new.child("ImagingSettings") ?: return emptyList()
        // Both trees pass through withoutEmptyExtensions before comparing, so the same stripping
        // applies to each side; if only Brightness differs, only Brightness is kept.
        val changed = newImaging.withoutEmptyExtensions.children.filter { leaf ->
            oldImaging.withoutEmptyExtensions.child(leaf.name) != leaf
        }
        if (changed.isEmpty()) return emptyList()
        // The payload keeps the name and attributes of the new ImagingSettings element and swaps
        // in only the changed children.
        val payload = newImaging.copy(children = changed)
        val body = "<timg:VideoSourceToken>${ONVIFClient.escaped(source)}</timg:VideoSourceToken>" +
            payload.wire("timg") +
            "<timg:ForcePersistence>true</timg:ForcePersistence>"
        return listOf(ONVIFWrite(ONVIFService.Imaging, "SetImagingSettings", body))
    }

    /** Whether the response's `RebootNeeded` flag is "true" (case-insensitive). */
    fun rebootNeeded(answer: XMLTree): Boolean =
        answer.text("RebootNeeded")?.lowercase() == "true"
}
