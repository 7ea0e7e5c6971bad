package com.melvinor.watchpost.core

import kotlin.math.abs
import kotlin.math.round

/**
 * What a PTZ camera can do.
 *
 * @property panTilt whether it can pan and tilt.
 * @property zoom    whether it can zoom.
 * @property maxPresets how many presets the camera will remember.
 * @property home    whether it can return to a home position.
 */
data class ONVIFPTZ(
    val panTilt: Boolean,
    val zoom: Boolean,
    val maxPresets: Int,
    val home: Boolean,
)

// MARK: - camera control
/** The namespace of the ONVIF PTZ service. */
val ONVIFDevice.Companion.ptzNS: String get() = "http://www.onvif.org/ver20/ptz/wsdl"

/** The PTZ abilities of a channel, or null when it has no PTZ profile or service. */
suspend fun ONVIFDevice.ptz(channel: Int): ONVIFPTZ? = isolated {
    channels()
    if (ptzTokens[channel] == null) return@isolated null
    val ptz = ptzAddress() ?: return@isolated null
    val onvif = onvif()
        val tree = onvif.call(ptz, ONVIFDevice.ptzNS, "GetNodes",
                "<GetNodes xmlns=\"${ONVIFDevice.ptzNS}\"/>")
    tree.child("PTZNode")?.let { ONVIFDevice.node(it) }
}

/**
 * Starts continuous motion on a channel. Each speed runs from -1 through 1 and is
 * clamped to that range; the device keeps moving until stopped.
 */
suspend fun ONVIFDevice.move(channel: Int, pan: Double, tilt: Double, zoom: Double) {
    ptzCall(channel, "ContinuousMove") {
        ONVIFDevice.moveRequest(it, pan, tilt, zoom)
    }
}

/** Stops every continuous motion a channel is undergoing. */
suspend fun ONVIFDevice.stop(channel: Int) {
    ptzCall(channel, "Stop") {
        ONVIFDevice.ptzRequest("Stop", it,
                "<PanTilt>true</PanTilt><Zoom>true</Zoom>")
    }
}

/** The presets saved on a channel. */
suspend fun ONVIFDevice.presets(channel: Int): List<PTZPreset> =
        ONVIFDevice.presets(ptzCall(channel, "GetPresets") {
            ONVIFDevice.ptzRequest("GetPresets", it)
        })

/** Recalls a saved preset on a channel. */
suspend fun ONVIFDevice.goTo(preset: String, channel: Int) {
    // ptzRequest inserts rest verbatim, so the token has to be escaped here.
    ptzCall(channel, "GotoPreset") {
        ONVIFDevice.ptzRequest("GotoPreset", it,
                "<PresetToken>${ONVIFClient.escaped(preset)}</PresetToken>")
    }
}

/**
 * Stores the current position of a channel as a preset under a name, replacing the
 * preset with the given token if there is one, and answers the token the device
 * reports, or the given token when the device reports none.
 */
suspend fun ONVIFDevice.savePreset(name: String, token: String? = null, channel: Int): String? {
    val tree = ptzCall(channel, "SetPreset") {
        ONVIFDevice.presetRequest(it, name, token)
    }
    return tree.text("PresetToken") ?: token
}

/** Forgets a saved preset of a channel. */
suspend fun ONVIFDevice.removePreset(token: String, channel: Int) {
    ptzCall(channel, "RemovePreset") {
        ONVIFDevice.ptzRequest("RemovePreset", it,
                "<PresetToken>${ONVIFClient.escaped(token)}</PresetToken>")
    }
}

/** Returns the channel to its home position. */
suspend fun ONVIFDevice.goHome(channel: Int) {
    ptzCall(channel, "GotoHomePosition") {
        ONVIFDevice.ptzRequest("GotoHomePosition", it)
    }
}

// MARK: - calls
private suspend fun ONVIFDevice.ptzCall(channel: Int, action: String, body: (String) -> String): XMLTree =
    isolated {
        channels()
        // Unlike ptz(), a channel without a PTZ token or service throws here instead of answering
        // null.
        val token = ptzTokens[channel] ?: throw ONVIFError.Fault("PTZ")
        val ptz = ptzAddress() ?: throw ONVIFError.Fault("PTZ")
        val onvif = onvif()
            return@isolated onvif.call(ptz, ONVIFDevice.ptzNS, action, body(token))
    }

private suspend fun ONVIFDevice.ptzAddress(): String? = isolated {
    // Only a found address is cached. A null result is stored but not returned here, so the next
    // call asks the device again.
    ptzService?.let { return@isolated it }
    val onvif = onvif()
    val body = "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\">" +
            "<Category>PTZ</Category></GetCapabilities>"
        // A failed GetCapabilities call or a missing XAddr falls through as an empty address
        // passed to reachable.
        val reply = optional {
        onvif.call(onvif.deviceService, "http://www.onvif.org/ver10/device/wsdl", "GetCapabilities",
                body)
    }
    val address = reply?.descendant("PTZ")?.text("XAddr") ?: ""
        ptzService = ONVIFDevice.reachable(address, credentials.host, credentials.port)
    ptzService
}

// MARK: - parsing
internal fun ONVIFDevice.Companion.node(x: XMLTree): ONVIFPTZ {
    val spaces = x.child("SupportedPTZSpaces")
    return ONVIFPTZ(
            panTilt = spaces?.child("ContinuousPanTiltVelocitySpace") != null,
            zoom = spaces?.child("ContinuousZoomVelocitySpace") != null,
        maxPresets = x.text("MaximumNumberOfPresets")?.toIntOrNull() ?: 0,
        home = x.text("HomeSupported") == "true",
    )
}

internal fun ONVIFDevice.Companion.presets(x: XMLTree): List<PTZPreset> =
    x.children("Preset").mapNotNull { preset ->
        val token = preset.attributes["token"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        PTZPreset(token, preset.text("Name") ?: "")
    }

// MARK: - requests
internal fun ONVIFDevice.Companion.ptzRequest(
    action: String, profile: String, rest: String = ""): String =
    "<$action xmlns=\"$ptzNS\"><ProfileToken>${ONVIFClient.escaped(profile)}" +
            "</ProfileToken>$rest</$action>"

// MARK: - the primitives
/** A speed clamped to -1 through 1 in the layout ONVIF expects, signed fixed-point with two places. */
internal fun onvifSpeed(v: Double): String {
    // The sign is kept apart from the digits because a value such as -0.5 rounds to -50
    // hundredths, whose whole part is 0 and would otherwise lose its minus. For example, 0.456
    // becomes 46 hundredths, written as 0.46, and 2.0 is clamped to 1.00.
    val hundredths = round(v.coerceIn(-1.0, 1.0) * 100).toInt()
    val sign = if (hundredths < 0) "-" else ""
    val total = abs(hundredths)
    val whole = total / 100
    val fraction = (total % 100).padded(2)
    return "$sign$whole.${fraction}"
}

internal fun ONVIFDevice.Companion.moveRequest(
    profile: String, pan: Double, tilt: Double, zoom: Double): String {
    var velocity = ""
    // An axis pair that is zero in both directions is left out of Velocity, and a zero zoom is
    // left out too, so with all three at zero the Velocity element is empty.
    if (pan != 0.0 || tilt != 0.0) {
        velocity += "<tt:PanTilt x=\"${onvifSpeed(pan)}\" y=\"${onvifSpeed(tilt)}\"/>"
    }
        if (zoom != 0.0) velocity += "<tt:Zoom x=\"${onvifSpeed(zoom)}\"/>"
    return ptzRequest("ContinuousMove", profile,
            "<Velocity xmlns:tt=\"http://www.onvif.org/ver10/schema\">$velocity</Velocity>")
}

/**
 * A null token leaves PresetToken out, so the request asks for a new preset instead of replacing
 * an existing one.
 */
internal fun ONVIFDevice.Companion.presetRequest(profile: String, name: String, token: String?): String =
    ptzRequest("SetPreset", profile,
            "<PresetName>${ONVIFClient.escaped(name)}</PresetName>" +
                    (token?.let { "<PresetToken>${ONVIFClient.escaped(it)}</PresetToken>" } ?: ""))
