/*
 * Sets up app-wide logging and the push service at startup, then builds and caches one DeviceStore
 * per data origin. A null origin uses the default encrypted files, "memory" uses in-memory
 * storages, and any other origin gets its own tagged files and keystore entries. Each store
 * combines a registry, an events journal, backups, account, license and update storage with
 * license settings. Whether the build is debuggable decides if the caller's license server,
 * license plan, update feed and test roots are used.
 */
package com.melvinor.watchpost

import android.app.Application
import com.melvinor.watchpost.core.DeviceJournal
import com.melvinor.watchpost.core.DistributionChannel
import com.melvinor.watchpost.core.FileJournal
import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.core.PlanState
import com.melvinor.watchpost.core.VaultStorage
import com.melvinor.watchpost.ui.AccountStorage
import com.melvinor.watchpost.ui.ConfigBackups
import com.melvinor.watchpost.ui.DeviceStore
import com.melvinor.watchpost.ui.MemoryAccount
import com.melvinor.watchpost.ui.MemoryBackups
import com.melvinor.watchpost.ui.MemoryLicense
import com.melvinor.watchpost.ui.MemoryStorage
import com.melvinor.watchpost.ui.MemoryUpdates
import com.melvinor.watchpost.ui.RegistryStorage
import com.melvinor.watchpost.ui.SealedStorage

class WatchpostApplication : Application() {
    // One store per data origin, created on first use and reused afterwards.
    private val stores = mutableMapOf<String, DeviceStore>()

    override fun onCreate() {
        super.onCreate()
        // Log files go to a "Logs" folder under the app's external files directory. The journal is
        // started before the push service.
        DeviceJournal.shared.start(
            FileJournal(java.io.File(getExternalFilesDir(null), "Logs")),
            "Watchpost Android"
        )
        PushService.start(this)
    }

    fun store(
        data: String?,
        lostKey: Boolean = false,
        licenseServer: String? = null,
        licensePlan: PlanState? = null,
        updateFeed: String? = null,
    ): DeviceStore {
        // A null origin is cached under the empty-string key, so store(null) and store("") return
        // the same store.
        val key = data ?: ""
        // Only the first call for an origin builds the store. Later calls return the cached one
        // and ignore their lostKey, licenseServer, licensePlan and updateFeed arguments.
        return stores.getOrPut(key) {
            val storages: Triple<RegistryStorage, RegistryStorage, ConfigBackups> = if (data == null) {
                // The registry, the events journal and the backups share one key file.
                val registry = KeystoreVault.storage(
                    java.io.File(filesDir, "devices.bin"),
                    java.io.File(filesDir, "vault.key")
                )
                Triple(
                    SealedStorage(registry),
                    SealedStorage(
                        eventsVault(
                            registry, java.io.File(filesDir, "events.bin"),
                            java.io.File(filesDir, "vault.key")
                        )
                    ),
                    FileBackups(
                        java.io.File(filesDir, "Backups"), java.io.File(filesDir, "vault.key")
                    )
                )
            } else if (data == "memory") {
                Triple(MemoryStorage(), MemoryStorage(), MemoryBackups())
            } else {
                // Every other origin gets its own files, named by its alphanumeric tag.
                val tag = data.filter { it.isLetterOrDigit() }
                val registry = KeystoreVault.storage(
                    java.io.File(filesDir, "devices-$tag.bin"),
                    java.io.File(filesDir, "vault-$tag.key"), lostKey
                )
                Triple(
                    SealedStorage(registry),
                    SealedStorage(
                        eventsVault(
                            registry, java.io.File(filesDir, "events-$tag.bin"),
                            java.io.File(filesDir, "vault-$tag.key"), lostKey
                        )
                    ),
                    FileBackups(
                        java.io.File(filesDir, "Backups-$tag"), java.io.File(filesDir, "vault-$tag.key")
                    )
                )
            }
            // Account, license and update storages use the same filtered tag. A null origin passes
            // null.
            val account: AccountStorage = if (data == "memory") MemoryAccount("Android test")
                else KeystoreAccount(this, data?.filter { it.isLetterOrDigit() })
            // A debuggable build may relocate the license server and run without pins;
            // a release build always uses the fixed center.
            val debug = (applicationInfo.flags and
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val channel = DistributionChannel.of("direct")
            // Release mode is simply the inverse of the debuggable flag. A release build gets no
            // debug server and an empty root map.
            val setup = PlanAccess.setup(
                channel,
                "https://license.center.example",
                release = !debug,
                debugServer = if (debug) licenseServer else null,
                debugRoots = if (debug) PlanAccess.testRoots else mapOf()
            )
            DeviceStore(
                storages.first, { LocalNetwork.allowed(this) },
                storages.second, storages.third,
                account = account,
                centerServer = setup.server,
                licenseSetup = setup,
                licenseStorage = if (data == "memory") MemoryLicense()
                    else KeystoreLicense(this, data?.filter { it.isLetterOrDigit() }),
                licensePlan = if (debug && channel == DistributionChannel.Direct) licensePlan else null,
                installed = installedRelease(),
                systemMajor = androidMajor(),
                updateStorage = if (data == "memory") MemoryUpdates()
                    else PrefsUpdates(this, data?.filter { it.isLetterOrDigit() }),
                // Only a debuggable build may relocate the update feed.
                updateFeed = if (debug) updateFeed else null,
            )
        }
    }

    // An events journal that stays locked while the registry opened is discarded
    // and reopened empty.
    private fun eventsVault(
        registry: VaultStorage, file: java.io.File, keyFile: java.io.File, lostKey: Boolean = false
    ): VaultStorage {
        val events = KeystoreVault.storage(file, keyFile, lostKey)
        // The journal is reset only when it is locked and the registry is not. If both are locked,
        // the locked journal is returned unchanged, so an unreadable registry never causes event
        // history to be deleted.
        if (events.state == VaultStorage.State.Locked &&
            registry.state != VaultStorage.State.Locked
        ) {
            file.delete()
            // Opening again after the delete yields a new empty journal under the same key file.
            return KeystoreVault.storage(file, keyFile, lostKey)
        }
        return events
    }

    companion object {
        const val CENTER = "https://license.center.example"
    }
}
