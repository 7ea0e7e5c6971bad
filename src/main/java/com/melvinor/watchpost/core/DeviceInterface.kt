package com.melvinor.watchpost.core

/** One web or management interface of a device. */
data class DeviceInterface(val scheme: Scheme, val port: Int = scheme.defaultPort) {

    enum class Scheme(val rawValue: String) {
        Http("http"), Https("https"), Ssh("ssh"), Winbox("winbox");

        val isWeb: Boolean get() = this == Http || this == Https

        val defaultPort: Int
            get() = when (this) {
                Http -> 80
                Https -> 443
                Ssh -> 22
                Winbox -> 8291
            }

        val title: String
            get() = when (this) {
                Http -> "HTTP"
                Https -> "HTTPS"
                Ssh -> "SSH"
                Winbox -> "Winbox"
            }
    }

    // The scheme is part of identity: http:80 and https:80 are different entries.
    val id: String get() = "${scheme.rawValue}:$port"

    /**
     * The URL for `scheme://host:port`, or null for an empty host, a zero port
     * or a Winbox interface. An IPv6 host is put in brackets.
     */
    fun url(host: String): String? {
        if (host.isEmpty() || port == 0) return null
        // An IPv6 literal such as "fe80::1" has colons and must be wrapped as "[fe80::1]" to be
        // told apart from the port; a host already in brackets is left alone.
        val h = if (":" in host && !host.startsWith("[")) "[$host]" else host
        return when (scheme) {
            Scheme.Http -> "http://$h${if (port == 80) "" else ":$port"}/"
            Scheme.Https -> "https://$h${if (port == 443) "" else ":$port"}/"
            Scheme.Ssh -> "ssh://$h${if (port == 22) "" else ":$port"}"
            Scheme.Winbox -> null
        }
    }

    /** Whether this interface can be opened by the system (anything but Winbox). */
    val opensWithSystem: Boolean get() = scheme != Scheme.Winbox

    val json: JSONValue
        get() = JSONValue.obj("scheme" to scheme.rawValue, "port" to port)

    companion object {

        /**
         * The interface to open: for a relayed device the first one whose port
         * is one of the relayed device ports, otherwise the first one.
         */
        fun checked(list: List<DeviceInterface>, relayed: Boolean): DeviceInterface? =
            if (relayed) list.firstOrNull { it.port in SiteSetup.devicePorts }
            else list.firstOrNull()

        /** Drop zero ports and duplicate `scheme:port` ids, keeping order. */
        fun cleaned(list: List<DeviceInterface>): List<DeviceInterface> {
            val seen = HashSet<String>()
            // The zero-port test runs first, so zero ports never enter seen. seen.add returns
            // false for an id already met, so only the first of each duplicate survives.
            return list.filter { it.port != 0 && seen.add(it.id) }
        }

        fun of(json: JSONValue): DeviceInterface? {
            // A missing or unknown scheme string yields null, not a default scheme.
            val scheme = Scheme.entries.firstOrNull { it.rawValue == json["scheme"]?.string }
                ?: return null
            val port = json["port"]?.int ?: return null
            return DeviceInterface(scheme, port)
        }
    }
}
