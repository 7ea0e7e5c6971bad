package com.melvinor.watchpost.core

import com.melvinor.watchpost.core.DeviceFingerprint.Kind
import com.melvinor.watchpost.core.DeviceFingerprint.Support
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Works out why an address the user entered cannot be used for the chosen vendor.
 * Pure: it takes only probe results.
 *
 * When there is no clear explanation, it returns null and the caller shows its own error
 * instead of guessing.
 */
object AddressCheck {

    /** Why the address could not be used. */
    sealed class Hint {
        /**
         * The chosen vendor answers on [own], not on the typed [port].
         */
        data class OtherPort(
            val chosen: Vendor,
            val own: Int,
            val port: Int,
        ) : Hint()

        /**
         * The chosen vendor is not reachable here, but the device can be connected as [other].
         */
        data class OtherProtocol(val chosen: Vendor, val other: Vendor) : Hint()

        /** The device answers and may report a brand, but is not supported; [has] says what it offers. */
        data class NotSupported(
            val chosen: Vendor,
            val brand: String?,
            val has: FingerprintHas,
        ) : Hint()
    }

    /**
     * Whether an add-time [error] is the device refusing the account, rather than it being unreachable.
     */
    fun isRefusal(error: Throwable): Boolean =
        when (error) {
            is DVRIPError.LoginFailed -> error.code == 203 || error.code == 205 || error.code == 206
            is ISAPIError.Unauthorized, is ONVIFError.Unauthorized -> true
            else -> false
        }

    /**
     * Whether anything answers at [host]:[port] within [timeout].
     */
    suspend fun answers(host: String, port: Int, timeout: Duration = 2.seconds): Boolean =
        PortScan.scan(listOf(host), listOf(port), timeout)[host].orEmpty().isNotEmpty()

    /**
     * Turn the probe results into the hint to show, or null when there is none.
     *
     * Order matters where results can overlap: another port beats another protocol, and either beats
     * "not supported".
     *
     * @param f     the probe for the address
     * @param chosen vendor the user was adding
     * @param port  port as typed
     */
    fun hint(f: DeviceFingerprint, chosen: Vendor, port: Int): Hint? {
        // Checks run in the documented order, so each return below also excludes every later hint.
        if (f.openPorts.isEmpty()) return null               // nothing answered: nothing to explain
        // The chosen vendor's port among those that answered, or null when none of them belongs to
        // it.
        val own = f.port(chosen)
        if (own != null) {
            // Only a different port is news.
            if (own == port) return null
            // For example, typing 80 when the vendor answers on 8000 gives OtherPort(own = 8000,
            // port = 80).
            return Hint.OtherPort(chosen, own = own, port = port)
        }
        val other = f.getConnectAs()
        // A suggestion identical to the chosen vendor would tell the user nothing, so it falls
        // through.
        if (other != null && other != chosen) return Hint.OtherProtocol(chosen, other)
        // An unsupported device with no interfaces found has nothing to describe, so no hint is
        // given.
        if (f.support == Support.Unsupported && f.interfaces.isNotEmpty()) {
            return Hint.NotSupported(chosen, f.brand, has = f.has)
        }
        return null
    }
}

/**
 * What the device offers, and whether ONVIF and RTSP are missing: the only material a hint needs from a fingerprint.
 *
 * The offer is picked in order of preference: MJPEG, then snapshots, then Dahua, then RTSP.
 */
val DeviceFingerprint.has: FingerprintHas
    get() = FingerprintHas(
        when {
            interfaceOf(Kind.HttpMJPEG) != null -> FingerprintHas.Offers.Mjpeg
            interfaceOf(Kind.HttpSnapshot) != null -> FingerprintHas.Offers.Snapshot
            // Dahua is chosen by brand rather than by a found interface, so it ranks above RTSP. A
            // Dahua device that offers only RTSP reports Dahua.
            brandVendor == Vendor.Dahua -> FingerprintHas.Offers.Dahua
            interfaceOf(Kind.Rtsp) != null -> FingerprintHas.Offers.Rtsp
            else -> FingerprintHas.Offers.Nothing
        },
        // true when no ONVIF interface was found
        interfaceOf(Kind.Onvif) == null,
        // true when no RTSP interface was found
        interfaceOf(Kind.Rtsp) == null,
    )
