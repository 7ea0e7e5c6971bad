/*
 * Queries the host's network: resolve returns the IPv4 addresses for a name, interfaces lists
 * usable IPv4 interfaces with the address and mask packed into UInt, and arpTable captures the
 * output of the system arp tool. resolve and arpTable report failure as an empty list or null
 * rather than throwing.
 */
package com.melvinor.watchpost.core

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

internal object PlatformNetwork {
  fun resolve(name: String): List<String> {
    return try {
      InetAddress.getAllByName(name).filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }
    } catch (_: IOException) {
      emptyList()
    }
  }

  // getNetworkInterfaces may return null or throw; either yields an empty list.
  fun interfaces(): List<LocalInterface> {
    val found =
      runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList()
      }.getOrNull() ?: return emptyList()

    val result = mutableListOf<LocalInterface>()
    for (nic in found) {
      val usable = runCatching { nic.isUp && !nic.isLoopback && !nic.isPointToPoint }.getOrDefault(false)
      if (!usable) continue
      for (entry in nic.interfaceAddresses) {
        val address = entry.address as? Inet4Address ?: continue
        if (entry.broadcast == null) continue
        val prefix = entry.networkPrefixLength.toInt()
        if (prefix !in 1..32) continue

        val ip = address.address.fold(0u) { acc, byte -> (acc shl 8) or (byte.toUInt() and 0xFFu) }
        // For prefix 24 the shift is 8, which gives 0xFFFFFF00.
        val mask = if (prefix == 32) UInt.MAX_VALUE else UInt.MAX_VALUE shl (32 - prefix)
        val iface = LocalInterface(name = nic.name, address = ip, netmask = mask)
        // 169.254/16 is link-local and is skipped.
        if (((ip shr 16) and 0xFFFFu) == 0xA9FEu) continue
        result += iface
      }
    }
    return result
  }

  fun arpTable(): String? {
    val arp = File("/usr/sbin/arp").takeIf { it.canExecute() } ?: return null
    return runCatching {
      val process = ProcessBuilder(arp.path, "-an").redirectErrorStream(true).start()
      // Reading all of the output before waitFor keeps the child process from blocking on a full
      // pipe.
      val text = process.inputStream.bufferedReader().readText()
      process.waitFor()
      text
    }.getOrNull()
  }
}
