package com.melvinor.watchpost.core

import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException

/**
 * UDP over a blocking [java.net.MulticastSocket]: unicast, broadcast and multicast sends, and
 * receives bounded by a timeout. Binds to [bind] (any address when null) and [port] (any free
 * port when 0); a socket that cannot be opened throws [TCPError.Failed].
 */
class PlatformUDP(bind: String?, port: Int) {
    private val socket: MulticastSocket = try {
        MulticastSocket(null).apply {
            try {
                // Several sockets may listen on the same discovery port at once.
                reuseAddress = true
                broadcast = true
                bind(if (bind == null) InetSocketAddress(port) else InetSocketAddress(InetAddress.getByName(bind), port))
            } catch (error: IOException) {
                close()
                throw error
            }
        }
    } catch (error: IOException) {
        throw TCPError.Failed(error.message ?: error.javaClass.simpleName)
    }

    val localPort: Int get() = socket.localPort

    /** False when the datagram could not be sent. */
    fun send(data: ByteArray, to: String, port: Int): Boolean = try {
        socket.send(DatagramPacket(data, data.size, InetAddress.getByName(to), port))
        true
    } catch (_: IOException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /** The next datagram and its sender's address, or null when none arrived in time. */
    fun receive(timeoutMillis: Int): Pair<ByteArray, String>? =
        receiveFrom(timeoutMillis)?.let { it.bytes to it.host }

    /** The next datagram with its sender's address and port, or null on timeout or a closed socket. */
    fun receiveFrom(timeoutMillis: Int): UDPDatagram? {
        val buffer = ByteArray(65_536)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            // A timeout of 0 would wait forever, so at least 1 ms.
            socket.soTimeout = maxOf(1, timeoutMillis)
            socket.receive(packet)
            val host = packet.address?.hostAddress ?: return null
            UDPDatagram(buffer.copyOf(packet.length), host, packet.port)
        } catch (_: SocketTimeoutException) {
            null
        } catch (_: IOException) {
            null
        }
    }

    /** Sends multicast out of the interface that holds [address]. Best-effort. */
    fun useInterface(address: String) {
        runCatching {
            NetworkInterface.getByInetAddress(InetAddress.getByName(address))?.let { socket.networkInterface = it }
        }
    }

    /** Joins [group] on the interface that holds [interfaceAddress]. Best-effort. */
    fun joinGroup(group: String, interfaceAddress: String) {
        runCatching {
            val nic = NetworkInterface.getByInetAddress(InetAddress.getByName(interfaceAddress))
            socket.joinGroup(InetSocketAddress(InetAddress.getByName(group), 0), nic)
        }
    }

    fun close() {
        runCatching { socket.close() }
    }
}
