package com.melvinor.watchpost.core

data class DeviceRecord(
    // Decoded leniently: an id that isn't a UUID is kept as stored.
    val id: String = newID(),
    val name: String,
    val vendor: Vendor,
    val host: String,
    val port: Int,
    val rtspPort: Int = 554,
    val user: String,
    val info: DeviceInfo? = null,
    val channels: List<ChannelInfo> = emptyList(),

    // What to show and how to play it.
    val gridQuality: StreamQuality = StreamQuality.Sub,
    val channelStreams: Map<Int, StreamQuality> = emptyMap(),   // sparse override
    val hiddenInGrid: Set<Int> = emptySet(),
    val liveTransport: LiveTransport = LiveTransport.Auto,
    val ptzAxes: PTZAxes = PTZAxes.None,

    // Activity (see DeviceActivity). Defaults keep the device live.
    val inLive: Boolean = true,
    val eventsWhenHidden: Boolean = false,

    // Where it lives — a Site id, or null for the flat top level.
    val siteID: String? = null,

    // Free-form operator notes.
    val notes: String = "",

    // Cloud-brokered device.
    val cloud: Boolean = false,
    // Account this device is reached through — null for LAN-direct devices.
    val accountID: String? = null,
    // How this device's HTTP camera is set up; null when it has none.
    val httpCamera: HTTPCameraSetup? = null,

    // What this record *is*. Null defers to probe inference (DeviceInfo.kind)
    // or the channel count, per `resolvedKind`.
    val kind: DeviceKind? = null,

    // Persisted interface endpoints.
    val interfaces: List<DeviceInterface> = emptyList(),

    // Where this device physically is, or null.
    val place: DevicePlace? = null,
    // Per-channel placement overrides.
    val channelPlaces: Map<Int, DevicePlace> = emptyMap(),
) {
    // --- Derived projections. Keep rules here, not in views. ---

    // Unconfigured slots are not shown.
    val visibleChannels: List<ChannelInfo>
        get() = channels.filter { it.status != ChannelInfo.Status.NotConfigured }

    /**
     * Hidden numbers that match no visible channel have no effect.
     */
    val gridChannels: List<ChannelInfo>
        get() = visibleChannels.filter { it.number !in hiddenInGrid }

    val gridStreams: GridStreams get() = GridStreams(gridQuality, channelStreams)

    /**
     * Both counts exclude NotConfigured slots, and liveChannels also excludes channels hidden in
     * the grid.
     */
    val activity: DeviceActivity
        get() = DeviceActivity(
            inLive = inLive,
            listedChannels = visibleChannels.size,
            shownChannels = gridChannels.size,
            vendorHasEvents = vendor.hasEvents,
            eventsWhenHidden = eventsWhenHidden,
        )

    /** What this device is — see [DeviceKind]. For non-Generic vendors an
     *  explicit surveillance kind wins; otherwise probe inference, then channel
     *  count (inside `DeviceKind.resolve`). Generic (managed equipment) keeps an
     *  explicit infrastructure kind and is Other otherwise. */
    val resolvedKind: DeviceKind get() {
        if (vendor == Vendor.Generic)
            // Generic devices honour only an infrastructure kind; a stored surveillance kind is
            // ignored and they resolve to Other. The `!!` cannot fail because `isInfrastructure ==
            // true` implies `kind` is non-null.
            return if (kind?.isInfrastructure == true) kind!! else DeviceKind.Other
        // Only a surveillance kind is passed as declared, so an infrastructure kind stored on a
        // non-Generic device is dropped and inference decides.
        return DeviceKind.resolve(
            chosen = kind?.takeIf { it.isSurveillance },
            protocolKind = info?.kind,
            channels = channels.size,
        )
    }

    /**
     * This is the same test that `resolvedKind` uses to choose the Generic rule.
     */
    val isEquipment: Boolean get() = vendor == Vendor.Generic

    // --- Changed copies. ---

    fun with(streams: GridStreams): DeviceRecord =
        copy(gridQuality = streams.device, channelStreams = streams.channels)

    /**
     * Matches on host only; the first match wins, and channels with no sourceHost never match.
     */
    fun channel(fedBy: DeviceRecord): ChannelInfo? =
        channels.firstOrNull { it.sourceHost == fedBy.host }

    /**
     * Map keys are written as strings because JSON object keys must be strings; `of` reads them
     * back with `toIntOrNull`. `hiddenInGrid` is sorted so the same set always serialises the same
     * way.
     */
    val json: JSONValue get() = JSONValue.obj(
        "id" to id,
        "name" to name,
        "vendor" to vendor.rawValue,
        "host" to host,
        "port" to port,
        "rtspPort" to rtspPort,
        "user" to user,
        "info" to info?.json,
        "channels" to channels.map { it.json },
        "gridQuality" to gridQuality.rawValue,
        "channelStreams" to channelStreams.entries.associate { it.key.toString() to it.value.rawValue },
        "hiddenInGrid" to hiddenInGrid.sorted(),
        "liveTransport" to liveTransport.rawValue,
        "ptzAxes" to ptzAxes.rawValue,
        "inLive" to inLive,
        "eventsWhenHidden" to eventsWhenHidden,
        "siteID" to siteID,
        "notes" to notes,
        "cloud" to cloud,
        "accountID" to accountID,
        "httpCamera" to httpCamera?.json,
        "kind" to kind?.rawValue,
        "interfaces" to interfaces.map { it.json },
        "place" to place?.json,
        "channelPlaces" to channelPlaces.entries.associate { it.key.toString() to it.value.json },
    )

    companion object {
        /** Generate a fresh identity. */
        fun newID(): String = newUUID()

        // Returns null only when id, vendor or host is missing or unreadable. Every other field
        // falls back to the constructor default, or to the host or vendor default, so older or
        // partial records still load.
        fun of(json: JSONValue): DeviceRecord? {
            // A string that parses as a UUID goes through `uuidOf`; any other string is kept
            // as-is, and a missing id rejects the record.
            val id = json["id"]?.string?.let { uuidOf(it) ?: it } ?: return null
            // An unknown vendor raw value rejects the whole record.
            val vendor = Vendor.entries.firstOrNull { it.rawValue == json["vendor"]?.string } ?: return null
            val host = json["host"]?.string ?: return null
            val info = (json["info"] as? JSONValue.Object)?.let { o ->
                DeviceInfo(
                    kind = DeviceInfo.Kind.entries.firstOrNull { it.rawValue == o["kind"]?.string } ?: DeviceInfo.Kind.Camera,
                    model = o["model"]?.string ?: "",
                    serial = o["serial"]?.string ?: "",
                    firmware = o["firmware"]?.string ?: "",
                    name = o["name"]?.string,
                )
            }
            // A channel without an integer number is dropped; an unknown status becomes Unknown
            // rather than dropping the channel.
            val channels = (json["channels"]?.array ?: emptyList()).mapNotNull { v ->
                val number = v["number"]?.int ?: return@mapNotNull null
                ChannelInfo(
                    number = number,
                    name = v["name"]?.string ?: "",
                    status = ChannelInfo.Status.entries.firstOrNull { it.rawValue == v["status"]?.string }
                        ?: ChannelInfo.Status.Unknown,
                    resolution = v["resolution"]?.string,
                    sourceHost = v["sourceHost"]?.string,
                )
            }
            // `ptzAxes` is masked to the bits of `PTZAxes.all`, so unknown stored bits are
            // discarded.
            return DeviceRecord(
                id = id,
                name = json["name"]?.string ?: host,
                vendor = vendor,
                host = host,
                port = json["port"]?.int ?: vendor.defaultPort,
                rtspPort = json["rtspPort"]?.int ?: 554,
                user = json["user"]?.string ?: "",
                info = info,
                channels = channels,
                gridQuality = StreamQuality.entries.firstOrNull { it.rawValue == json["gridQuality"]?.string }
                    ?: StreamQuality.Sub,
                channelStreams = (json["channelStreams"]?.obj ?: emptyMap())
                    .mapNotNull { (k, v) ->
                        val n = k.toIntOrNull() ?: return@mapNotNull null
                        // An unknown quality drops only that override, so the channel falls back
                        // to `gridQuality`.
                        val q = StreamQuality.entries.firstOrNull { it.rawValue == v.string } ?: return@mapNotNull null
                        n to q
                    }.toMap(),
                hiddenInGrid = (json["hiddenInGrid"]?.array ?: emptyList()).mapNotNull { it.int }.toSet(),
                liveTransport = LiveTransport.entries.firstOrNull { it.rawValue == json["liveTransport"]?.string }
                    ?: LiveTransport.Auto,
                ptzAxes = PTZAxes((json["ptzAxes"]?.int ?: 0) and PTZAxes.All.rawValue),
                inLive = json["inLive"]?.bool ?: true,
                eventsWhenHidden = json["eventsWhenHidden"]?.bool ?: false,
                siteID = json["siteID"]?.uuid,
                notes = json["notes"]?.string ?: "",
                cloud = json["cloud"]?.bool ?: false,
                accountID = json["accountID"]?.uuid,
                httpCamera = json.present("httpCamera")?.let { HTTPCameraSetup.of(it) },
                kind = json.present("kind")?.let { DeviceKind.of(it.string) },
                interfaces = (json["interfaces"]?.array ?: emptyList()).mapNotNull { DeviceInterface.of(it) },
                place = json.present("place")?.let { DevicePlace.of(it) },
                channelPlaces = (json["channelPlaces"]?.obj ?: emptyMap())
                    .mapNotNull { (k, v) -> (k.toIntOrNull() ?: return@mapNotNull null) to DevicePlace.of(v) }
                    .toMap(),
            )
        }
    }
}
