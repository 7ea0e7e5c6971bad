/*
 * Controls camera focus through the ONVIF imaging service for one channel of a device. A private
 * helper resolves the channel's video source token and the imaging endpoint, and each public call
 * sends one SOAP request to that endpoint. The endpoint comes from GetCapabilities and is stored
 * in imagingService on the device, so later calls reuse it. Companion helpers build the request
 * bodies and read the focus state from the replies.
 */
package com.melvinor.watchpost.core

private suspend fun ONVIFDevice.imagingTarget(channel: Int): Pair<String, String>? =
    isolated {
        // channels() runs before sourceTokens is read; a channel with no token gives null, which
        // focus turns into null and the setters turn into an Imaging fault.
        channels()
        val source = sourceTokens[channel] ?: return@isolated null
        imagingAddress()?.to(source)
    }

// Discover the imaging endpoint through GetCapabilities and cache it on the device.
private suspend fun ONVIFDevice.imagingAddress(): String? =
    isolated {
        // A stored endpoint is returned at once, so GetCapabilities is sent only while
        // imagingService is still null.
        imagingService?.let { return@isolated it }
        val client = onvif()
        val body = "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>Imaging</Category></GetCapabilities>"
        // If the call fails, optional gives null, and the XAddr lookup below becomes an empty
        // string.
        val response = optional {
            client.call(client.deviceService, "http://www.onvif.org/ver10/device/wsdl", "GetCapabilities", body)
        }
        val advertised = response?.descendant("Imaging")?.text("XAddr").orEmpty()
        imagingService = ONVIFDevice.reachable(advertised, credentials.host, credentials.port)
        imagingService
    }

suspend fun ONVIFDevice.focus(channel: Int): ONVIFFocus? {
    val (service, source) = imagingTarget(channel) ?: return null
    val client = onvif()
    val settings = client.call(service, ONVIFDevice.imagingNS, "GetImagingSettings",
        ONVIFDevice.imagingRequest("GetImagingSettings", source))
    // Move options are optional, so a device that rejects GetMoveOptions still reports its focus
    // mode, with canMove false.
    val move = optional {
        client.call(service, ONVIFDevice.imagingNS, "GetMoveOptions",
            ONVIFDevice.imagingRequest("GetMoveOptions", source))
    }
    return ONVIFDevice.focus(settings, move)
}

suspend fun ONVIFDevice.setFocus(auto: Boolean, channel: Int) {
    val (service, source) = imagingTarget(channel) ?: throw ONVIFError.Fault("Imaging")
    val client = onvif()
    client.call(service, ONVIFDevice.imagingNS, "SetImagingSettings",
        ONVIFDevice.focusModeRequest(source, auto))
}

suspend fun ONVIFDevice.moveFocus(speed: Double, channel: Int) {
    val (service, source) = imagingTarget(channel) ?: throw ONVIFError.Fault("Imaging")
    val client = onvif()
    client.call(service, ONVIFDevice.imagingNS, "Move",
        ONVIFDevice.focusMoveRequest(source, speed))
}

suspend fun ONVIFDevice.stopFocus(channel: Int) {
    val (service, source) = imagingTarget(channel) ?: throw ONVIFError.Fault("Imaging")
    val client = onvif()
    client.call(service, ONVIFDevice.imagingNS, "Stop",
        ONVIFDevice.imagingRequest("Stop", source))
}

val ONVIFDevice.Companion.imagingNS: String
    get() = "http://www.onvif.org/ver20/imaging/wsdl"

internal fun ONVIFDevice.Companion.focus(settings: XMLTree, move: XMLTree?): ONVIFFocus? {
    val focus = settings.descendant("Focus") ?: return null
    // Only the text MANUAL, in any case, means manual focus, so "manual" gives false, while "Auto"
    // or a missing AutoFocusMode gives true.
    val autoFocus = focus.text("AutoFocusMode")?.uppercase() != "MANUAL"
    // Continuous focus moves count as supported only when the move options contain a Continuous
    // element.
    val canMove = move?.descendant("Continuous") != null
    return ONVIFFocus(autoFocus, canMove)
}

/**
 * Only the source token is escaped; rest is inserted as it is, so callers must pass well-formed
 * XML.
 */
fun ONVIFDevice.Companion.imagingRequest(action: String, source: String, rest: String = ""): String =
    "<$action xmlns=\"$imagingNS\"><VideoSourceToken>${ONVIFClient.escaped(source)}</VideoSourceToken>$rest</$action>"

fun ONVIFDevice.Companion.focusModeRequest(source: String, auto: Boolean): String =
    imagingRequest("SetImagingSettings", source,
        "<ImagingSettings xmlns:tt=\"http://www.onvif.org/ver10/schema\"><tt:Focus>" +
            "<tt:AutoFocusMode>${if (auto) "AUTO" else "MANUAL"}</tt:AutoFocusMode>" +
            "</tt:Focus></ImagingSettings>")

fun ONVIFDevice.Companion.focusMoveRequest(source: String, speed: Double): String =
    imagingRequest("Move", source,
        "<Focus xmlns:tt=\"http://www.onvif.org/ver10/schema\"><tt:Continuous><tt:Speed>" +
            "${onvifSpeed(speed)}</tt:Speed></tt:Continuous></Focus>")
