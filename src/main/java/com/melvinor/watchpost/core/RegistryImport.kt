package com.melvinor.watchpost.core

/** Uuid-led import of a shared tree: match each device to the registry, offer a per-device verdict,
 *  and apply the chosen actions. Pure over lists. */
object RegistryImport {

    /** The verdict on one incoming device. `places` is the import's place correspondence — a
     *  tree's account and site ids are its own, not this registry's — so an import into a grown
     *  registry still sees through to the right account. Site drift is only meaningful when sites
     *  are being compared, so it is left out otherwise. */
    fun match(
        d: ExchangeDevice,
        registry: List<ExchangeDevice>,
        places: ImportPlaces? = null,
        comparingSites: Boolean = true,
    ): ImportMatch {
        val existing = if (d.accountID != null) {
            // Cloud devices are matched by account and host rather than by serial.
            val accountID = places?.account(d.accountID) ?: d.accountID
            // The account id is translated into the registry's terms first. An account without a
            // correspondence is compared as it stands.
            registry.find { it.accountID == accountID && it.host.equals(d.host, ignoreCase = true) }
        } else {
            // Only registry devices without an account are candidates, so a local device never
            // matches a cloud one.
            val adopted = registry.filter { it.accountID == null }
            // A serial match needs both ends to carry one: two serial-less NVRs on different ports
            // must not collapse into one device.
            adopted.find { d.serial.isNotEmpty() && it.vendor == d.vendor && it.serial == d.serial }
                ?: adopted.find {
                    (d.serial.isEmpty() || it.serial.isEmpty()) && it.port == d.port &&
                        it.host.equals(d.host, ignoreCase = true)
                }
        } ?: return ImportMatch.New

        val differences = mutableListOf<ImportDifference>()
        // Host (case-blind), ports, HTTP camera and interfaces together make up the address.
        val addressDiffers = !existing.host.equals(d.host, ignoreCase = true) || existing.port != d.port ||
            existing.rtspPort != d.rtspPort || existing.httpCamera != d.httpCamera
        // A missing interface list counts as empty, so null versus [] is no difference.
        if (addressDiffers || (existing.interfaces ?: emptyList()) != (d.interfaces ?: emptyList<DeviceInterface>()))
            differences += ImportDifference.Address
        if (existing.name != d.name) differences += ImportDifference.Name
        if (existing.user != d.user) differences += ImportDifference.User
        if (existing.notes != d.notes) differences += ImportDifference.Notes
        if (existing.kind != d.kind) differences += ImportDifference.Kind
        if (comparingSites && places != null && d.siteID != null &&
            places.site(d.siteID) != existing.siteID
        ) differences += ImportDifference.Site
        // Same only when nothing differs at all. Any single field makes it Differs.
        return if (differences.isEmpty()) ImportMatch.Same(existing.id)
        else ImportMatch.Differs(existing.id, differences)
    }

    /** The actions sensible for an outcome; the first is the default. */
    fun actions(match: ImportMatch): List<ImportAction> = when (match) {
        // The default is Add for a new device, Skip for an identical one and Replace for a changed
        // one.
        ImportMatch.New -> listOf(ImportAction.Add, ImportAction.Skip)
        is ImportMatch.Same -> listOf(ImportAction.Skip, ImportAction.Merge)
        is ImportMatch.Differs -> listOf(
            ImportAction.Replace, ImportAction.Merge, ImportAction.AddCopy, ImportAction.Skip,
        )
    }

    /** The first sensible action for an outcome. */
    fun defaultAction(match: ImportMatch): ImportAction = actions(match)[0]

    /** Correspond a file's sites and accounts with this registry's: id matches line up, then
     *  by identity (name, case-blind; account sameness), so an import into a grown registry finds
     *  existing places instead of forking duplicates. */
    fun places(
        file: RegistryExport,
        sites: List<DeviceSite>,
        accounts: List<ExchangeAccount> = emptyList(),
    ): ImportPlaces {
        val s = mutableMapOf<String, String>()
        val newSites = mutableSetOf<String>()
        file.sites.forEach { site ->
            val local = sites.find { it.id == site.id }
                ?: sites.find { it.name.equals(site.name, ignoreCase = true) }
            // An unmatched site keeps its file id and is marked new. For example, file site "s1"
            // with no local counterpart maps s1→s1 and lands in newSites.
            s[site.id] = local?.id ?: site.id
            if (local == null) newSites += site.id
        }
        val a = mutableMapOf<String, String>()
        val newAccounts = mutableSetOf<String>()
        file.accounts.orEmpty().forEach { account ->
            val local = accounts.find { it.id == account.id } ?: accounts.find { it.isSame(account) }
            // An unmatched account likewise keeps its own id and is marked new.
            a[account.id] = local?.id ?: account.id
            if (local == null) newAccounts += account.id
        }
        return ImportPlaces(s, a, newSites, newAccounts)
    }

    /** Plan an import of a shared tree under the chosen actions: which sites, hubs and accounts
     *  arrive or merge, and what happens to each device. The file's route tokens and tunnel keys
     *  come only under [ImportOptions.passwords], plan images only under [ImportOptions.places]. */
    fun plan(
        file: RegistryExport,
        actions: Map<String, ImportAction> = emptyMap(),
        options: ImportOptions = ImportOptions(),
        registry: List<ExchangeDevice>,
        sites: List<DeviceSite>,
        hubs: List<Hub> = emptyList(),
        accounts: List<ExchangeAccount> = emptyList(),
        liveSets: List<LiveSet> = emptyList(),
    ): ImportResult {
        val taken = registry.map { it.id }.toMutableSet()
        val places = places(file, sites, accounts)
        // The file's hubs fold in beside the local ones; matched ones map to the local hub.
        val (landed, remapped) = HubDirectory.merge(file.hubs.orEmpty(), hubs)
        val share = file.sites.map { site ->
            site.copy(routes = site.routes.map { r ->
                val hub = r.hubID
                // Only routes crossing a remapped hub change.
                val moved = if (hub == null) null else remapped[hub]
                if (moved == null) r else r.copy(hubID = moved)
            })
        }
        // When adoption yields nothing, the remapped sites and merged hubs are used unchanged.
        val adopted = HubDirectory.adopt(share, landed)
        val allSites = adopted?.sites ?: share
        val allHubs = adopted?.hubs ?: landed
        val newSites = mutableListOf<DeviceSite>()
        val sitesMerged = mutableListOf<DeviceSite>()
        if (options.keepSites) {
            allSites.forEach { shared ->
                val local = places.site(shared.id) ?: return@forEach
                // Without places, a site arrives as a bare directory entry.
                val desired = if (options.places) shared else shared.copy(address = "", location = null, plans = emptyList())
                // New sites map to their own file id, so the id test against newSites is enough.
                if (shared.id in places.newSites) {
                    newSites += desired
                } else {
                    // A local id that the given sites do not hold is skipped.
                    val have = sites.find { it.id == local } ?: return@forEach
                    val merged = desired.copy(
                        id = have.id,
                        address = desired.address.ifEmpty { have.address },
                        // Keep what the registry already knows where the file is blank.
                        location = desired.location ?: have.location,
                        plans = desired.plans.ifEmpty { have.plans },
                    )
                    // Only sites that actually change are reported as merged.
                    if (merged != have) sitesMerged += merged
                }
            }
        }
        // Only the hubs the registry does not have yet.
        val newHubs = if (options.keepSites) {
            allHubs.filter { h -> hubs.none { it.id == h.id } }
        } else {
            emptyList()
        }
        // Accounts the registry lacks, without passwords unless those travel.
        val newAccounts = file.accounts.orEmpty()
            .filter { it.id in places.newAccounts }
            .map { account -> if (options.passwords) account else account.copy(password = null) }
        val items = mutableListOf<ImportResult.Item>()
        val fileToNew = mutableMapOf<String, String>()
        // A file site id in the registry's terms, or none when sites are not kept.
        fun site(fileSite: String?): String? = if (options.keepSites) places.site(fileSite) else null
        file.devices.forEach { device ->
            // Cloud devices whose account has no place here are left out.
            if (device.accountID != null && places.account(device.accountID) == null) return@forEach
            val match = match(device, registry, places, options.keepSites)
            val sane = actions(match)
            val action = actions[device.id] ?: sane[0]
            // Recorded before the skip check, so a skipped but matched device still maps to its
            // registry id when live sets are rebuilt.
            match.existing?.let { fileToNew[device.id] = it }
            // An action not offered for this outcome, such as Replace on a new device, is dropped
            // rather than applied, the same as Skip.
            if (action == ImportAction.Skip || action !in sane) return@forEach
            // Imported devices carry no password or snapshots; the account is in the registry's terms.
            val account = places.account(device.accountID)
            var incoming = device.copy(
                password = null, snapshots = emptyList(),
                accountID = account,
            )
            // Without places, the placement is dropped too.
            if (!options.places) incoming = incoming.copy(place = null, channelPlaces = null)
            // The password travels only when passwords do.
            val secret = if (options.passwords) device.password else null
            when (action) {
                ImportAction.Skip -> Unit
                ImportAction.Add, ImportAction.AddCopy -> {
                    // Devices arrive under their own id; a collision gets a fresh one.
                    val fresh = if (incoming.id in taken) incoming.copy(id = newUUID()) else incoming
                    // Two file devices sharing an id: the second one also gets a fresh id.
                    taken += fresh.id
                    // This overwrites the mapping made above, so live sets point at the new copy
                    // rather than the matched device.
                    fileToNew[device.id] = fresh.id
                    val landing = fresh.copy(siteID = site(device.siteID))
                    // Shown in live unless the file's layout says otherwise.
                    val inLive = options.showInLive && (device.layout?.inLive ?: true)
                    // An added device gets an empty secret when passwords do not travel.
                    items += ImportResult.Item(landing.id, action, landing, secret.orEmpty(), inLive, device.snapshots)
                }
                ImportAction.Replace, ImportAction.Merge -> {
                    val existing = match.existing ?: return@forEach
                    val base = registry.find { it.id == existing } ?: return@forEach
                    val whole = action == ImportAction.Replace
                    // Replace takes the file's site when sites are kept; merge keeps the local one.
                    val landing = incoming.copy(
                        id = existing,
                        siteID = if (whole && options.keepSites && device.siteID != null)
                            site(device.siteID) else base.siteID,
                    )
                    // Replace prefers the file's layout; merge keeps the local one.
                    val inLive = (if (whole) device.layout ?: base.layout else base.layout)?.inLive ?: false
                    // Only Replace carries the file's password; merge passes none.
                    items += ImportResult.Item(existing, action, landing, if (whole) secret else null, inLive, device.snapshots)
                }
            }
        }
        // Live sets come along only when asked for and present in the file.
        val (newSets, setsMerged) = if (options.sets && file.sets != null)
            // Live sets are remapped through fileToNew, which holds both added and matched
            // devices.
            LiveSetRule.imported(file.sets, fileToNew, liveSets)
        else
            emptyList<LiveSet>() to emptyList<LiveSet>()
        val tokens = mutableMapOf<String, String>()
        val keys = mutableMapOf<String, String>()
        // Route tokens and tunnel keys travel with the arriving sites' routes, only under passwords.
        if (options.passwords) {
            (newSites + sitesMerged).flatMap(DeviceSite::routes).forEach { route ->
                file.routeTokens?.get(route.id)?.let { tokens[route.id] = it }
                file.tunnelKeys?.get(route.id)?.let { keys[route.id] = it }
            }
        }
        // Plan images travel only with the places.
        val images = if (options.places) file.planImages else null
        return ImportResult(
            sites = newSites,
            updatedSites = sitesMerged,
            hubs = newHubs,
            routeTokens = tokens,
            tunnelKeys = keys,
            accounts = newAccounts,
            items = items,
            planImages = images.orEmpty(),
            sets = newSets,
            updatedSets = setsMerged,
        )
    }
}
