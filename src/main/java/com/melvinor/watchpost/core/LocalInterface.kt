package com.melvinor.watchpost.core

/** One IPv4 interface of this machine. */
data class LocalInterface internal constructor(
    val name: String,
    val address: UInt,
    val netmask: UInt,
) {
    val addressString: String get() = IPv4Network.text(address)
    val broadcast: String get() = IPv4Network.text(address or netmask.inv())

    /** True when the host shares this interface's IPv4 subnet. */
    fun contains(host: String): Boolean {
        // A host that does not parse as IPv4 is never on the subnet.
        val target = IPv4Network.number(host) ?: return false
        return (target and netmask) == (address and netmask)
    }

    companion object {
        fun all() = PlatformNetwork.interfaces()
    }
}
