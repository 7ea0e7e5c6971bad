package com.melvinor.watchpost.core

/** The whole camera registry, in registry types. Export and import run on it through
 *  [ExportContent] and [RegistryImport]; the UIs only edit and render it. */
data class RegistryState(
    val devices: List<DeviceRecord> = emptyList(),
    val sites: List<DeviceSite> = emptyList(),
    val hubs: List<Hub> = emptyList(),
    val accounts: List<ExchangeAccount> = emptyList(),
    val liveSets: List<LiveSet> = emptyList(),
    val passwords: Map<String, String> = emptyMap(),
    val routeTokens: Map<String, String> = emptyMap(),
    val tunnelKeys: Map<String, String> = emptyMap(),
    val planImages: Map<String, PlanPicture> = emptyMap(),
    val snapshots: Map<String, List<ExchangeSnapshot>> = emptyMap(),
) {
    /**
     * If ids repeat, the first record wins.
     */
    fun device(id: String): DeviceRecord? = devices.firstOrNull { it.id == id }

    /** One record as a shippable card, with its layout section. No place and no history: [export]
     *  adds those when asked for. */
    fun card(d: DeviceRecord, password: Boolean = false) = ExchangeDevice(
        id = d.id, name = d.name, vendor = d.vendor,
        host = d.host, port = d.port, rtspPort = d.rtspPort, user = d.user, info = d.info, channels = d.channels,
        siteID = sites.firstOrNull { it.id == d.siteID }?.id, notes = d.notes,
        // Devices on an account carry no password of their own.
        password = if (password && d.accountID == null) passwords[d.id].orEmpty() else null,
        layout = ExchangeDevice.Layout(
            inLive = d.inLive, hiddenInGrid = d.hiddenInGrid.sorted(),
            gridQuality = d.gridQuality, liveTransport = d.liveTransport.rawValue,
            channelStreams = d.channelStreams, eventsWhenHidden = d.eventsWhenHidden,
        ),
        cloud = if (d.cloud) true else null,
        accountID = accounts.firstOrNull { it.id == d.accountID }?.id,
        httpCamera = d.httpCamera, kind = d.kind,
        interfaces = d.interfaces.takeIf { d.isEquipment },
    )

    /** The export bundle for [devices] over this state.
     *
     *  [passwords] ships device passwords and account passwords (the latter only to the owner);
     *  [snapshots] picks the recording history to ship (never to a person); [layout] ships the layout
     *  sections and live sets; [places] ships device places, plans and their pictures. [whole] and
     *  [picked] scope the sites, [audience] decides who the bundle is for, and [personal] is handed on
     *  to the route secrets. */
    fun export(
        devices: List<DeviceRecord>,
        origin: String,
        passwords: Boolean,
        snapshots: ExchangeSnapshot.Scope?,
        layout: Boolean,
        whole: Boolean = false,
        picked: Set<String> = emptySet(),
        places: Boolean = false,
        audience: ExportAudience = ExportAudience.Owner,
        personal: Map<String, String> = emptyMap(),
    ): RegistryExport {
        // Holds the person's name for a person bundle and is null for the owner. It decides every
        // person-only rule below and is also shipped as the bundle's person.
        val person = (audience as? ExportAudience.Person)?.name
        val cameras = devices.map { rec ->
            var card = card(rec, passwords)
            // Equipment shared with a person ships without its password.
            if (person != null && rec.isEquipment) card = card.copy(password = null)
            // Without layout the card carries no layout section at all, so an import keeps its
            // stored layout.
            if (!layout) card = card.copy(layout = null)
            card = card.copy(
                place = if (places) rec.place else null,
                channelPlaces = if (places && rec.channelPlaces.isNotEmpty()) rec.channelPlaces else null,
            )
            // A person never gets recording history.
            if (snapshots != null && person == null) card = card.copy(snapshots = history(rec.id, snapshots))
            card
        }
        // Sites are first narrowed to the shipped cameras (or kept whole or picked), and only then
        // filtered for the audience.
        val scoped = ExportContent.sites(sites, cameras, whole, picked).let { ExportContent.sites(it, audience) }
        val exportedSites = if (places) scoped else ExportContent.withoutPlaces(scoped)
        // Pictures of the plans on the exported sites.
        val exportedPlans = if (!places) emptyMap()
            else exportedSites.flatMap { it.plans }
                .mapNotNull { plan -> plan.image?.let { image -> planImages[image]?.let { image to it } } }.toMap()
        // Account passwords ship only to the owner, and only when passwords are asked for.
        val wireAccounts = (if (passwords && person == null) this.accounts else this.accounts.map { it.copy(password = null) })
        // Account passwords were already stripped above when needed; this only scopes the accounts
        // to the shipped cameras.
        val exportedAccounts = ExportContent.accounts(wireAccounts, cameras, whole)
        val secrets = ExportContent.routeSecrets(
            exportedSites, audience, passwords, { routeTokens[it].orEmpty() }, { tunnelKeys[it].orEmpty() }, personal,
        )
        val exportedHubs = ExportContent.hubs(hubs, exportedSites, whole)
        return RegistryExport(
            origin = origin, sites = exportedSites,
            hubs = exportedHubs.ifEmpty { null },
            devices = cameras, routeTokens = secrets.first, tunnelKeys = secrets.second,
            accounts = exportedAccounts.ifEmpty { null },
            person = person, planImages = exportedPlans.ifEmpty { null },
            sets = if (layout) LiveSetRule.exported(liveSets, cameras.map { it.id }.toSet())
                else emptyList(),
        )
    }

    /** A device's snapshots as the scope picks them; the scope sees each snapshot's date and whether
     *  it has no backup folder. */
    private fun history(id: String, scope: ExchangeSnapshot.Scope): List<ExchangeSnapshot> {
        val all = snapshots[id].orEmpty()
        // The scope gets (date, has-no-backup-folder) pairs in stored order and returns indices
        // into that list. For example, with three stored snapshots, picking [0, 2] ships the first
        // and third.
        return scope.pick(all.map { it.date to (it.backupFolder == null) }).map(all::get)
    }

    /** Every device as a shippable card (no passwords). */
    val cards: List<ExchangeDevice> get() = devices.map { card(it) }

    /** Plan an import over this state — delegates to the engine. */
    fun plan(
        file: RegistryExport,
        actions: Map<String, ImportAction> = emptyMap(),
        options: ImportOptions = ImportOptions(),
    ): ImportResult = RegistryImport.plan(file, actions, options, cards, sites, hubs, accounts, liveSets)

    /** Conflict verdicts for a file against this state, by device id ([ImportMatch]). [keepSites] is
     *  handed to the matcher. Devices whose account cannot be placed are dropped first. */
    fun matches(file: RegistryExport, keepSites: Boolean = true): Map<String, ImportMatch> {
        val places = RegistryImport.places(file, sites, accounts)
        val own = cards
        // Devices with no account are always kept. A device whose account cannot be resolved gets
        // no verdict.
        val known = file.devices.filter { it.accountID == null || places.account(it.accountID) != null }
        return known.associate { it.id to RegistryImport.match(it, own, places, keepSites) }
    }

    /** This state with a confirmed import result applied. */
    fun applying(result: ImportResult): RegistryState {
        // New sites are appended; updated sites replace their stored twins by id
        var nextSites = sites + result.sites
        var routeTokens = routeTokens
        var tunnelKeys = tunnelKeys
        // An updated site whose id is not among the stored or newly appended sites is ignored.
        result.updatedSites.forEach { adopted ->
            val at = nextSites.indexOfFirst { it.id == adopted.id }.takeIf { it >= 0 } ?: return@forEach
            // Routes the updated site no longer has lose their token and tunnel key.
            nextSites[at].routes.forEach { stored ->
                if (adopted.routes.none { it.id == stored.id }) {
                    // Stale route secrets are removed before the result's tokens are merged below.
                    // A route the result ships again therefore keeps its new secret.
                    routeTokens = routeTokens - stored.id
                    tunnelKeys = tunnelKeys - stored.id
                }
            }
            nextSites = nextSites.toMutableList().also { it[at] = adopted }
        }
        // Incoming route tokens and tunnel keys overwrite stored ones with the same route id.
        routeTokens = routeTokens + result.routeTokens
        tunnelKeys = tunnelKeys + result.tunnelKeys
        var devices = devices
        var passwords = passwords
        var snapshots = snapshots
        result.items.forEach { planned ->
            val inc = planned.device
            when (planned.action) {
                ImportAction.Add, ImportAction.AddCopy -> {
                    // Add and AddCopy both create the record under the planned target id, which
                    // can differ from the incoming card's id.
                    var fresh = DeviceRecord(
                        id = planned.target, name = inc.name, vendor = inc.vendor,
                        host = inc.host, port = inc.port, rtspPort = inc.rtspPort,
                        user = inc.user, info = inc.info, channels = inc.channels,
                        // Generic devices never start live
                        inLive = planned.inLive && inc.vendor != Vendor.Generic,
                        siteID = inc.siteID, notes = inc.notes, cloud = inc.cloud ?: false,
                        accountID = inc.accountID, httpCamera = inc.httpCamera, kind = inc.kind,
                        interfaces = inc.interfaces ?: emptyList(),
                        place = inc.place, channelPlaces = inc.channelPlaces ?: emptyMap(),
                    )
                    inc.layout?.let { fresh = fresh.withLayout(it) }
                    // Every added device gets a password entry, with an empty string when none is
                    // planned, replacing any entry under that id.
                    passwords = passwords + (fresh.id to (planned.password ?: ""))
                    devices = devices + fresh
                    // No layout shipped and the device came in live: hide its duplicates
                    if (inc.layout == null && fresh.inLive) {
                        // This only runs for a device without a shipped layout that ends up live.
                        devices = DeviceRegistry.hidingDuplicates(devices, fresh.id)
                    }
                }
                ImportAction.Replace -> {
                    // A Replace whose target is no longer stored is skipped entirely, including
                    // the snapshot merge below.
                    val at = devices.indexOfFirst { it.id == planned.target }.takeIf { it >= 0 } ?: return@forEach
                    var updated = devices[at].copy(
                        name = inc.name, host = inc.host, port = inc.port, rtspPort = inc.rtspPort,
                        user = inc.user, siteID = inc.siteID, notes = inc.notes,
                        cloud = inc.cloud ?: false,
                        httpCamera = inc.httpCamera, kind = inc.kind,
                        interfaces = inc.interfaces ?: emptyList(),
                        // A place the file does not carry keeps the stored one
                        place = inc.place ?: devices[at].place,
                        channelPlaces = inc.channelPlaces ?: devices[at].channelPlaces,
                    )
                    // With a shipped layout, equipment never goes live
                    inc.layout?.let {
                        // Without a shipped layout, the stored layout fields and live flag stay as
                        // they were.
                        updated = updated.withLayout(it).copy(inLive = planned.inLive && !updated.isEquipment)
                    }
                    // Account devices carry no password of their own
                    planned.password?.takeIf { updated.accountID == null }?.let { passwords = passwords + (planned.target to it) }
                    devices = devices.toMutableList().also { it[at] = updated }
                }
                // Merge and Skip leave the record untouched, but their snapshots are still merged
                // below.
                ImportAction.Merge, ImportAction.Skip -> {}
            }
            if (planned.snapshots.isNotEmpty()) {
                val existing = snapshots[planned.target].orEmpty()
                // Snapshots already stored, compared by equality, are not added twice. The stored
                // order is kept and new ones follow: stored [a, b] plus planned [b, c] gives [a,
                // b, c].
                val adopted = planned.snapshots.filter { it !in existing }
                snapshots = snapshots + (planned.target to (existing + adopted))
            }
        }
        // Updated live sets replace their stored twins by id; new sets are appended
        val adopted = liveSets.toMutableList()
        // An updated set with no stored twin is dropped. New sets come from result.sets.
        result.updatedSets.forEach { set ->
            val at = adopted.indexOfFirst { it.id == set.id }.takeIf { it >= 0 } ?: return@forEach
            adopted[at] = set
        }
        // Hubs and accounts are appended as given; plan images with an existing key replace the
        // stored picture.
        return copy(
            devices = devices, sites = nextSites,
            hubs = hubs + result.hubs, accounts = accounts + result.accounts,
            liveSets = adopted + result.sets,
            passwords = passwords, routeTokens = routeTokens, tunnelKeys = tunnelKeys, planImages = planImages + result.planImages,
            snapshots = snapshots,
        )
    }

    /** A shipped layout section applied to a record; an unknown transport falls back to Auto. */
    private fun DeviceRecord.withLayout(l: ExchangeDevice.Layout) = copy(
        gridQuality = l.gridQuality,
        channelStreams = l.channelStreams ?: emptyMap(),
        hiddenInGrid = l.hiddenInGrid.toSet(),
        eventsWhenHidden = l.eventsWhenHidden ?: false,
        liveTransport = LiveTransport.entries.firstOrNull { it.rawValue == l.liveTransport } ?: LiveTransport.Auto,
    )
}
