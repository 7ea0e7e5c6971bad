package com.melvinor.watchpost.core

/** Channel ids free for a new camera — what the device offers beyond what is configured. */
internal object HikvisionChannels {
    fun free(channels: JSONValue?, capabilities: XMLTree?): List<Int> {
        val limit = HikvisionOptions.range(capabilities,"InputProxyChannel","id")
            ?.last ?: return emptyList()
        val taken = channels?.get("InputProxyChannel")?.array
            ?.mapNotNull { it.get("id")?.int }?.toSet() ?: emptySet()
        return (1..limit).filter { it !in taken }
    }
}
