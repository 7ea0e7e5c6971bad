package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.ConfigSnapshot
import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.DVRIPError
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.accounts
import com.melvinor.watchpost.core.nowSeconds
import java.util.concurrent.CancellationException

/**
 * Device user-account management: load the accounts; `perform` runs a
 * command then reloads, backing up the current users first (best-effort —
 * a backup failure never blocks).
 */
class UsersModel(
    private val settings: SettingsModel,
    private val store: DeviceStore,
) {
    sealed interface Load {
        data object Loading : Load
        data object NoPermission : Load
        data class Failed(val message: String) : Load
        data class Ready(val accounts: XiongmaiAccounts) : Load
    }

    var load: Load by mutableStateOf(Load.Loading)
        private set

    var busy by mutableStateOf(false)
        private set

    var error: String? by mutableStateOf(null)

    val accounts: XiongmaiAccounts? get() = (load as? Load.Ready)?.accounts

    private suspend fun session(): DVRIPClient {
        val xm = settings.xiongmai ?: throw IllegalStateException("no device")
        return xm.session() ?: throw IllegalStateException("no device")
    }

    suspend fun reload() {
        load = try {
            Load.Ready(session().accounts())
        } catch (e: CancellationException) {
            throw e
        } catch (e: DVRIPError.Failure) {
            // A device failure with code 107 is shown as NoPermission rather than an error; any
            // other code becomes Failed.
            if (e.code == 107) Load.NoPermission else Load.Failed(S.failure(e))
        } catch (e: Exception) {
            Load.Failed(S.failure(e))
        }
    }

    /**
     * Runs [command] on a device session after backing up the current users
     * (best-effort), then reloads the list. Returns false when already busy
     * or when the command failed.
     */
    suspend fun perform(command: suspend DVRIPClient.() -> Unit): Boolean {
        // A call made while another is running returns false and leaves error untouched.
        if (busy) return false
        busy = true
        error = null
        try {
            // A missing device throws here, before any backup or command, and lands in the catch
            // below.
            val client = session()
            // Back up the current users before the command. Best-effort —
            // a failed backup never blocks the command.
            accounts?.let { current ->
                val arr = JSONValue.Array(current.users.map { it.json })
                // The backup is only taken when the list is Ready; otherwise the command runs
                // without one.
                val doc = JSONValue.Object(mapOf("Users" to arr))
                try {
                    store.backups.save(
                        settings.deviceID,
                        ConfigSnapshot.backupFolder("Users"),
                        doc,
                        nowSeconds().toLong(),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // best-effort — never block the command
                }
            }
            client.command()
            load = Load.Ready(client.accounts())
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = S.failure(e)
            // Re-read so the list stays current. Best-effort.
            try {
                // This asks for a new session instead of reusing the client; if that fails too,
                // the previous load stays.
                load = Load.Ready(session().accounts())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // ignore — leave the previous load
            }
            return false
        } finally {
            // This runs on every exit, including cancellation, so busy never stays true.
            busy = false
        }
    }
}
