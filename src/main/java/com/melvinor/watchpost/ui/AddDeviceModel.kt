package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.AddressCheck
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.DeviceCredentials
import com.melvinor.watchpost.core.DeviceFingerprint
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DiscoveredDevice
import com.melvinor.watchpost.core.HTTPCameraSetup
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.Vendor
import java.util.concurrent.CancellationException
import kotlin.reflect.KProperty
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

// The note shown for the selected brand: the control protocol it uses and its default
// port, plus the related brands, or that the brand is unsupported.
val Vendor.hint: String
    get() {
        // Unsupported brands get only the notice, with no protocol or port.
        if (!isSupported) {
            return S.unsupportedProtocol
        }
        // A null name or note is dropped, so a lone part shows without a trailing separator.
        val protocol = listOf(protocolName, protocolNote).filterNotNull().joinToString(" · ")
        val port = S.protocolHint(protocol, defaultPort)
        if (family.isEmpty()) {
            return port
        }
        return S.alsoLine(port, family.joinToString(", "))
    }

// The secondary line under a device's name: the model string the device reported, if any;
// otherwise what kind of device it is.
val DeviceRecord.modelLine: String
    get() {
        // An empty model string counts as none and falls through to the kind.
        info?.model?.takeIf { it.isNotEmpty() }?.let { return it }
        // Equipment leaves out the brand prefix.
        if (isEquipment) {
            return S.kindTitle(resolvedKind)
        }
        return vendor.brand + " · " + S.kindTitle(resolvedKind)
    }

/**
 * State of the "Add a device" form: the chosen vendor, the typed fields and the result of the
 * connection check.
 */
class AddDeviceModel {
    private var vendorState by mutableStateOf(Vendor.Xiongmai)

    /** Which vendor the form is speaking to - and [port]'s default along with it. */
    var vendor: Vendor
        get() = vendorState
        set(value) {
            if (value == vendorState) return
            // An empty port, or one still holding the old vendor's default, follows the new vendor.
            // A port changed by hand is left alone.
            if (port.isEmpty() || port.toIntOrNull() == vendorState.defaultPort) {
                port = value.defaultPort.toString()
            }
            vendorState = value
            // What was checked was a question about the other vendor.
            check = Check.Idle
        }

    var host by Checked("")

    var port by mutableStateOf(Vendor.Xiongmai.defaultPort.toString())

    var user by Checked("")

    var password by Checked("")

    var name by mutableStateOf("")

    var gridQuality by mutableStateOf(StreamQuality.Sub)

    var showInLive by mutableStateOf(false)

    var check by mutableStateOf<Check>(Check.Idle)
        private set

    /** Fills the form from a device found by a scan. */
    fun use(found: DiscoveredDevice, chosen: Vendor) {
        vendor = chosen
        host = found.host
        // The port is set after the vendor, whose setter may already have replaced it with the
        // vendor's default.
        port = found.port(chosen).toString()
        check = Check.Idle
    }

    val canCheck: Boolean
        get() = vendor.isSupported && host.isNotBlank() &&
            (port.toIntOrNull() ?: 0) in 1..65535 && check != Check.Running

    /** Name offered when the user leaves the name empty. */
    val suggestedName: String
        get() = (check as? Check.Ok)?.let {
            (if (it.info.kind == DeviceInfo.Kind.Recorder) "NVR" else S.camera) + " \u00b7 " + host.trim()
        } ?: S.nameExample

    private val credentials: DeviceCredentials
        get() = DeviceCredentials(
            host.trim(),
            port.toIntOrNull() ?: vendor.defaultPort,
            user = user,
            password = password,
        )

    /** Probes the device with the form's values; returns whether the check passed. */
    suspend fun runCheck(): Boolean {
        check = Check.Running
        // The vendor and credentials are read once, so the probe and any hint both use the values
        // the check started with.
        val vendor = vendor
        val credentials = credentials
        check = try {
            val (info, channels, streamKey, httpCamera) = withTimeout(checkTimeout) {
                DeviceStore.probe(vendor, credentials)
            }
            Check.Ok(info, channels, streamKey, httpCamera)
        } catch (e: TimeoutCancellationException) {
            Check.Failed(S.noAnswer)
        } catch (e: CancellationException) {
            // A cancelled check goes back to Idle rather than staying Running, which would keep
            // canCheck false for good.
            check = Check.Idle
            throw e
        } catch (e: Exception) {
            val message = S.failure(e)
            // A refused connection needs no further look at what answers at that address.
            val hint = if (AddressCheck.isRefusal(e)) null else hintFor(vendor, credentials)
            Check.Failed(message, hint)
        }
        return check is Check.Ok
    }

    /** Looks at what answers at the host to explain a failed check; `null` when nothing helps. */
    private suspend fun hintFor(vendor: Vendor, credentials: DeviceCredentials): String? = try {
        val look = withTimeout(lookTimeout) {
            // The typed port is added to the usual ones, and distinct drops it when it is already
            // among them.
            DeviceFingerprint.probe(credentials.host, (DeviceFingerprint.usualPorts + credentials.port).distinct())
        }
        AddressCheck.hint(look, vendor, credentials.port)?.let { hintText(it) }
    } catch (e: TimeoutCancellationException) {
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    private fun hintText(hint: AddressCheck.Hint): String = when (hint) {
        is AddressCheck.Hint.OtherPort ->
            S.hintOtherPort(hint.chosen.protocolName, hint.own, hint.port)
        is AddressCheck.Hint.OtherProtocol ->
            S.hintOtherProtocol(hint.chosen.protocolName, hint.other.protocolName)
        is AddressCheck.Hint.NotSupported -> {
            val looks = hint.brand?.let { S.hintUnsupportedLooks(it, hasWords(hint.has)) }
                ?: S.hintUnsupportedHas(hasWords(hint.has))
            S.hintNotSupported(hint.chosen.protocolName, looks)
        }
    }

    /** Saves the device, running the check first if it has not passed yet. */
    suspend fun add(store: DeviceStore): Boolean {
        // runCheck is skipped when the last result still stands, and check is read again after it.
        if (check !is Check.Ok && !runCheck()) return false
        val ok = check as? Check.Ok ?: return false
        val credentials = credentials
        store.add(
            DeviceRecord(
                name = name.trim().ifEmpty { suggestedName },
                vendor = vendor,
                host = credentials.host,
                port = credentials.port,
                user = credentials.user,
                info = ok.info,
                channels = ok.channels,
                httpCamera = ok.httpCamera,
                gridQuality = gridQuality,
                inLive = showInLive,
            ),
            password,
            streamKey = ok.streamKey,
        )
        return true
    }

    sealed interface Check {
        data object Idle : Check

        data object Running : Check

        data class Ok(
            val info: DeviceInfo,
            val channels: List<ChannelInfo>,
            val streamKey: String? = null,
            val httpCamera: HTTPCameraSetup? = null,
        ) : Check

        data class Failed(val message: String, val hint: String? = null) : Check
    }

    /** A form field whose change throws away the last check result. */
    private inner class Checked<T>(initial: T) {
        private var state by mutableStateOf(initial)

        operator fun getValue(owner: Any?, property: KProperty<*>): T = state

        operator fun setValue(owner: Any?, property: KProperty<*>, value: T) {
            // Writing the same value keeps the last check result.
            if (value == state) return
            state = value
            check = Check.Idle
        }
    }

    companion object {
        /**
         * A failed check can add the hint look, so one check may take up to 20 + 12 = 32 seconds.
         */
        private val checkTimeout = 20.seconds
        private val lookTimeout = 12.seconds
    }
}
