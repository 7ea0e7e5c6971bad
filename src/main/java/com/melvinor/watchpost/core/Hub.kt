package com.melvinor.watchpost.core

import java.util.Locale

/** A relay: where it is, which pin guards its certificate, and the name it
 *  shows in the list. The token and the networks are given with each use. */
data class Hub(
    val id: String = newUUID(),
    val name: String = "",
    val host: String,
    val port: Int = 443,
    val certificateSHA256: String = "",
) {
    /** The name for display, falling back to the host. */
    val title: String get() = name.trim().ifEmpty { host.trim() }

    /** host:port, for display. */
    val address: String get() = "${host.trim()}:$port"

    /** What is wrong with this relay, for the form. */
    val problem: Problem?
        get() = if (host.trim().isEmpty() || port == 0) {
            // A port of 0 counts as no address, the same as a blank host.
            Problem.Address
        } else if (certificateSHA256.isNotEmpty() && HubRelay.pin(certificateSHA256) == null) {
            // An empty certificate is allowed and means no pin; a non-empty one must parse.
            Problem.Certificate
        } else {
            null
        }

    enum class Problem { Address, Certificate }

    /** Two relays are the same relay when pin and address agree; names and
        ids may differ. */
    fun sameRelay(other: Hub): Boolean {
        // The pin when it parses, the raw certificate text otherwise.
        fun key(hub: Hub): String {
            // The host is compared without case, the port exactly, so "Relay.example:443" matches
            // "relay.example:443".
            val pin = HubRelay.pin(hub.certificateSHA256) ?: hub.certificateSHA256.trim().lowercase(Locale.ROOT)
            return "${hub.host.trim().lowercase(Locale.ROOT)}:${hub.port}:$pin"
        }
        return key(this) == key(other)
    }

    /** The runnable relay for a given token and one network, or null if the
     *  network does not parse. */
    fun relay(token: String, network: String): HubRelay? {
        return relay(token, listOf(network))
    }

    /** The multi-network case: null unless every network and the certificate parse. */
    fun relay(token: String, networks: List<String>): HubRelay? {
        // Networks that don't parse are dropped here, so the size check below catches them.
        val parsed = networks.mapNotNull { IPv4Network(it) }
        if (parsed.isEmpty() || parsed.size != networks.size) {
            return null
        }
        val pin = HubRelay.pin(certificateSHA256)
        if (certificateSHA256.isNotEmpty() && pin == null) {
            return null
        }
        // The pin is null when the certificate is empty, so the relay then runs unpinned.
        return HubRelay(host.trim(), port, token, pin, parsed)
    }

    val json: JSONValue
        get() = JSONValue.obj(
            "id" to id,
            "name" to name,
            "host" to host,
            "port" to port,
            "certificateSHA256" to certificateSHA256,
        )

    companion object {
        fun of(json: JSONValue): Hub? {
            // Any missing or mistyped field, or an id that is not a UUID, rejects the whole relay.
            val id = json.get("id")?.uuid ?: return null
            val name = json.get("name")?.string ?: return null
            val host = json.get("host")?.string ?: return null
            val port = json.get("port")?.int ?: return null
            val certificateSHA256 = json.get("certificateSHA256")?.string ?: return null
            return Hub(id, name, host, port, certificateSHA256)
        }
    }
}
