package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * A Hik-Connect account: signs in with [login] and [password], keeps the session fresh and runs
 * cloud calls with it ([call]). ISAPI requests to the account's devices go through the cloud.
 *
 * A sign-in refused for the password or for a picture code is kept in [refusal] and thrown again
 * without asking the cloud, until the password changes, so a wrong password is not retried.
 */
class HikConnectAccount(
    val login: String,
    password: String,
    session: HikConnectSession? = null,
) : Isolated() {
    val api = HikConnectAPI()

    internal var password: String = password

    /** The refused sign-in, thrown by every call until the password changes. */
    internal var refusal: HikConnectError? = null

    /** The client version the P2P servers last accepted; tried first by the next stream. */
    internal var clientVersion: Int? = null

    private var session: HikConnectSession? = session

    /**
     * Runs [block] with a fresh session. When the cloud reports the session expired, the block
     * runs once more with a new one.
     */
    suspend fun <T> call(block: suspend (HikConnectSession) -> T): T {
        val first = session(null)
        return try {
            block(first)
        } catch (_: HikConnectError.SessionExpired) {
            block(session(first))
        }
    }

    /**
     * The current session while it is fresh and not [expired]; otherwise a refreshed one, or a
     * new sign-in when refreshing fails.
     */
    private suspend fun session(expired: HikConnectSession?): HikConnectSession = isolated {
        refusal?.let { throw it }
        val current = session
        if (current != null && current != expired && current.isFresh()) return@isolated current
        val refreshed = current?.takeIf { it.refreshID.isNotEmpty() }?.let {
            try {
                api.refresh(it)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HikConnectError) {
                if (e == HikConnectError.NoAnswer) throw e
                null
            }
        }
        val renewed = refreshed ?: try {
            api.login(login, password)
        } catch (e: HikConnectError) {
            if (e == HikConnectError.BadCredentials || e == HikConnectError.Captcha) refusal = e
            throw e
        }
        session = renewed
        renewed
    }

    /** A new password; a changed one clears the stored refusal. */
    suspend fun updatePassword(newPassword: String) = isolated { PasswordUpdate(newPassword, this@HikConnectAccount)() }

    suspend fun devices(): List<HikConnectDevice> = DevicesTask(this)()

    /** One ISAPI request to the device [serial], carried by the cloud. */
    suspend fun isapi(serial: String, method: String, path: String, body: String = ""): ByteArray =
        call { session -> api.isapi(session, serial, method, path, body) }

    /** The device's verification code, the key of its encrypted stream. */
    suspend fun verificationCode(serial: String): String {
        val tree = XMLTree.parse(VerificationDataFetch(this, serial)())
        return tree?.text("verificationCode")?.takeIf { it.isNotEmpty() }
            ?: throw HikConnectError.NoVerificationCode
    }

    /** What a stream of the device needs from the account. */
    internal class Access(
        val device: HikConnectDevice,
        val key: HikConnectServerKey,
        val userID: String,
        /** Null when the stream is not encrypted or the device gave no code. */
        val code: String?,
        val version: Int?,
    )

    internal suspend fun _access(serial: String): Access {
        val device = devices().firstOrNull { it.serial == serial } ?: throw HikConnectError.NotInAccount
        val (key, userID) = call { session -> api.serverKey(session) to session.userID }
        val code = if (device.encrypted) optional { verificationCode(serial) } else null
        return Access(device, key, userID, code, isolated { clientVersion })
    }

    /** Stores the client version a stream reports as accepted. */
    fun versionKeeper(): (Int) -> Unit = { version ->
        scope.launch { ClientVersionUpdate(this@HikConnectAccount, version)() }
    }
}
