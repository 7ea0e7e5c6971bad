package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64

/**
 * SOAP 1.2 over [HTTPClient] to one ONVIF device. Every request carries a WS-Security
 * `UsernameToken` with a `PasswordDigest` (Base64(SHA-1(nonce + created + password))), its
 * `Created` stamp set on the device's clock, which is read once with `GetSystemDateAndTime`
 * before the first authenticated call. A host that asks for HTTP digest on top gets it from
 * [HTTPClient].
 *
 * [call] answers the operation's response element, the first child of the SOAP `Body`; a SOAP
 * fault becomes [ONVIFError.Fault] (or [ONVIFError.Unauthorized] for `NotAuthorized`).
 */
internal class ONVIFClient(
    val host: String,
    val port: Int,
    private val user: String,
    private val password: String,
) {
    private val http = HTTPClient(host, port, user, password)

    /** The device service every ONVIF device answers at. */
    val deviceService: String = HTTPAddress(host, port, "/onvif/device_service").toString()

    /** Device clock minus ours, in seconds; null until read. */
    private var clockOffset: Long? = null

    /**
     * Sends [body] (the operation element) to the service at [address], tagged with the SOAP
     * action `namespace/action`.
     */
    suspend fun call(address: String, namespace: String, action: String, body: String): XMLTree {
        val offset = clockOffset ?: learnClock().also { clockOffset = it }
        return exchange(address, namespace, action, envelope(security(offset), body))
            // A device clock just set no longer runs at the offset learned; the next call reads it again.
            .also { if (action == "SetSystemDateAndTime") clockOffset = null }
    }

    /**
     * The device clock's offset from ours, from an unauthenticated `GetSystemDateAndTime`. A
     * device that refuses it or answers no readable time gives 0; a transport failure propagates.
     */
    private suspend fun learnClock(): Long {
        val asked = System.currentTimeMillis() / 1000
        val answer = try {
            exchange(
                deviceService, "http://www.onvif.org/ver10/device/wsdl", "GetSystemDateAndTime",
                envelope("", "<GetSystemDateAndTime xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>"),
            )
        } catch (e: ONVIFError) {
            return 0
        }
        val time = deviceTime(answer.child("SystemDateAndTime") ?: answer) ?: return 0
        return time - asked
    }

    private suspend fun exchange(address: String, namespace: String, action: String, envelope: String): XMLTree {
        val path = HTTPAddress.of(address)?.path?.ifEmpty { "/" } ?: address
        val budget = ConnectionBudget.shared
        budget.admit(host)
        // Cancellation is rethrown before the generic catch, so it is never recorded as a host
        // failure.
        val response = try {
            http.request(
                "POST",
                path,
                headers = listOf("Content-Type" to "application/soap+xml; charset=utf-8; action=\"$namespace/$action\""),
                body = envelope.encodeToByteArray(),
            )
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            budget.failed(host, e); throw e
        }
        DeviceJournal.shared.log(host, "onvif $action → ${response.status}, ${response.body.size} B")
        if (CoreDebug.enabled) println("[onvif] $action → ${response.status}, ${response.body.size} B")

        val tree = XMLTree.parse(response.body)
        val soapBody = tree?.child("Body")
        val fault = soapBody?.child("Fault")
        if (response.status == 401 || (fault != null && isNotAuthorized(fault))) {
            budget.failed(host, ONVIFError.Unauthorized()); throw ONVIFError.Unauthorized()
        }
        // Any other answer means the device is there.
        budget.succeeded(host)
        if (fault != null) throw ONVIFError.Fault(reason(fault))
        if (response.status != 200) throw ONVIFError.Http(response.status, action)
        if (soapBody == null) throw ONVIFError.BadResponse(action)
        return soapBody.children.firstOrNull() ?: soapBody
    }

    fun close() = http.close()

    /** The `wsse:Security` header for the current time on the device's clock; empty without a user. */
    private fun security(offset: Long): String {
        if (user.isEmpty()) return ""
        val nonce = PlatformRandom.bytes(16)
        val created = created(System.currentTimeMillis() / 1000 + offset)
        val digest = PlatformDigest.sha1(nonce + created.encodeToByteArray() + password.encodeToByteArray())
        return "<wsse:Security s:mustUnderstand=\"1\"" +
            " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"" +
            " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
            "<wsse:UsernameToken>" +
            "<wsse:Username>${escaped(user)}</wsse:Username>" +
            "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" +
            Base64.Default.encode(digest) + "</wsse:Password>" +
            "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" +
            Base64.Default.encode(nonce) + "</wsse:Nonce>" +
            "<wsu:Created>$created</wsu:Created>" +
            "</wsse:UsernameToken></wsse:Security>"
    }

    companion object {
        /** [text] with the five XML special characters escaped, for element text and attributes. */
        fun escaped(text: String): String {
            val out = StringBuilder(text.length)
            for (c in text) {
                when (c) {
                    '&' -> out.append("&amp;")
                    '<' -> out.append("&lt;")
                    '>' -> out.append("&gt;")
                    '"' -> out.append("&quot;")
                    '\'' -> out.append("&apos;")
                    else -> out.append(c)
                }
            }
            return out.toString()
        }

        /**
         * Epoch seconds of the `UTCDateTime` in a `SystemDateAndTime` node; null when a field is
         * missing or out of range.
         */
        fun deviceTime(node: XMLTree): Long? {
            val utc = node.child("UTCDateTime") ?: return null
            val date = utc.child("Date") ?: return null
            val time = utc.child("Time") ?: return null
            val year = date.text("Year")?.trim()?.toIntOrNull() ?: return null
            val month = date.text("Month")?.trim()?.toIntOrNull() ?: return null
            val day = date.text("Day")?.trim()?.toIntOrNull() ?: return null
            val hour = time.text("Hour")?.trim()?.toIntOrNull() ?: return null
            val minute = time.text("Minute")?.trim()?.toIntOrNull() ?: return null
            val second = time.text("Second")?.trim()?.toIntOrNull() ?: return null
            if (month !in 1..12 || day !in 1..31 || hour !in 0..24 || minute !in 0..59 || second !in 0..60) return null
            return DeviceTimeZone.days(year, month, day) * 86400L + hour * 3600 + minute * 60 + second
        }

        /** The UTC ISO-8601 stamp (`2024-01-31T12:00:00Z`) of [epochSeconds]. */
        internal fun created(epochSeconds: Long): String {
            val (y, m, d) = DeviceTimeZone.civil(Math.floorDiv(epochSeconds, 86400L))
            val secs = Math.floorMod(epochSeconds, 86400L).toInt()
            return "${y.padded(4)}-${m.padded(2)}-${d.padded(2)}T" +
                "${(secs / 3600).padded(2)}:${(secs / 60 % 60).padded(2)}:${(secs % 60).padded(2)}Z"
        }

        /** A SOAP 1.2 envelope around [body], with [header] in its `Header` when non-empty. */
        internal fun envelope(header: String, body: String): String =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" +
                (if (header.isEmpty()) "" else "<s:Header>$header</s:Header>") +
                "<s:Body>$body</s:Body></s:Envelope>"

        /** Subcode values and reason text of a SOAP 1.2 fault, e.g. `ter:ActionNotSupported: …`. */
        internal fun reason(fault: XMLTree): String {
            val codes = mutableListOf<String>()
            var code = fault.child("Code")?.child("Subcode")
            while (code != null) {
                code.text("Value")?.takeIf { it.isNotEmpty() }?.let { codes += it }
                code = code.child("Subcode")
            }
            val text = fault.child("Reason")?.text("Text").orEmpty()
            return (codes + listOfNotNull(text.takeIf { it.isNotEmpty() })).joinToString(": ")
        }

        /** Whether the fault is the `NotAuthorized` subcode ONVIF answers a refused login with. */
        internal fun isNotAuthorized(fault: XMLTree): Boolean =
            fault.descendants("Value").any { it.text.substringAfterLast(':') == "NotAuthorized" }
    }
}
