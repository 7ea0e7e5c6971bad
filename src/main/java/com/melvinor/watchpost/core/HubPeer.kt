package com.melvinor.watchpost.core

/** One WireGuard peer as the hub holds it. */
public data class HubPeer(
    val publicKey: String,
    val allowedIPs: List<String>,
    val comment: String? = null,
    /** Handshake time as epoch seconds; 0 = never completed a handshake. */
    val handshake: Int = 0
) {
    /** The label to show: the comment when set, else a shortened key. */
    public val title: String
        get() {
            val c = comment
            return if (c.isNullOrEmpty()) {
                // Keys of 12 characters or fewer show whole; a 44-character key shows its first 8
                // plus an ellipsis.
                if (publicKey.length > 12) publicKey.take(8) + "\u2026" else publicKey
            } else {
                c
            }
        }

    /** `true` when this peer's last handshake is less than 190 seconds before [now]. */
    public fun connected(now: Double = nowSeconds()): Boolean =
        handshake > 0 && now - handshake.toDouble() < 190.0

    companion object {
        fun of(json: JSONValue): HubPeer? {
            val publicKey = json["publicKey"]?.string ?: return null
            // One non-string address rejects the whole peer, since the return leaves of(), not
            // just the lambda.
            val ips = json["allowedIPs"]?.array?.map { it.string ?: return null } ?: return null
            return HubPeer(
                publicKey = publicKey,
                allowedIPs = ips,
                comment = json.present("comment")?.let { it.string ?: return null },
                handshake = json["handshake"]?.int ?: return null
            )
        }
    }
}
