/*
 * Holds a server key with its salt index, salt version and server list, and compares keys by array
 * contents rather than by identity.
 */
package com.melvinor.watchpost.core

class HikConnectServerKey(
    val key: ByteArray,
    val saltIndex: Int,
    val saltVersion: Int,
    val servers: List<CloudAddress>,
) {
    override fun equals(other: Any?): Boolean = other is HikConnectServerKey
            && other.key.contentEquals(key) && other.saltIndex == saltIndex && other.saltVersion == saltVersion && other.servers == servers

    /**
     * Only key and saltIndex feed the hash, which still agrees with equals.
     */
    override fun hashCode(): Int = key.contentHashCode() * 31 + saltIndex
}
