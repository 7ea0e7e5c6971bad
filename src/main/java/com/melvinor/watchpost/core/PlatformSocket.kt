/*
 * Wraps one blocking socket and turns IO failures into TCPError values. Callers connect first and
 * may then call startTLS, which layers a TLS socket over the connected one. Only after a
 * successful handshake does it point stream there, so later read and write calls go through TLS;
 * close shuts both.
 */
package com.melvinor.watchpost.core

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/** TCP over a blocking [java.net.Socket], optionally upgraded to TLS. */
class PlatformSocket {
    private val socket = Socket()
    /**
     * Volatile so the swap to the TLS socket in startTLS is visible to read, write and close on
     * other threads.
     */
    @Volatile
    private var stream: Socket = socket

    fun connect(host: String, port: Int, timeoutMillis: Int) {
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(host, port), timeoutMillis)
        } catch (error: ConnectException) {
            if (error.message?.contains("refused", ignoreCase = true) == true) {
                throw TCPError.Refused(describe(error))
            }
            throw TCPError.Failed(describe(error))
        } catch (error: IOException) {
            throw TCPError.Failed(describe(error))
        }
    }

    private fun describe(error: Exception): String = error.message ?: error.javaClass.simpleName

    private inline fun <T> io(block: () -> T): T = try {
        block()
    } catch (error: IOException) {
        throw TCPError.Failed(describe(error))
    }

    fun write(bytes: ByteArray) = io {
        val out = stream.getOutputStream()
        out.write(bytes)
        out.flush()
    }

    /** Up to [max] bytes; empty at end-of-stream. */
    fun read(max: Int): ByteArray = io {
        val buffer = ByteArray(max)
        val read = stream.getInputStream().read(buffer)
        // Both -1 at end-of-stream and 0 when max is 0 give an empty array.
        if (read <= 0) ByteArray(0) else buffer.copyOf(read)
    }

    fun close() {
        runCatching { stream.close() }
        runCatching { socket.close() }
    }

    /** Upgrades this connection to TLS, pinned to [pin] when one is given. */
    fun startTLS(host: String, pin: String?) {
        val context = SSLContext.getInstance("TLS")
        // Without a pin the trust managers are null, so the platform's default trust decides; with
        // one, only PinnedTrust checks the server.
        context.init(null, pin?.let { arrayOf<TrustManager>(PinnedTrust(it)) }, null)
        val tls = context.socketFactory
            .createSocket(socket, host, socket.port, true) as SSLSocket
        // Hostname checking is turned on only when there is no pin; with a pin, only the
        // certificate hash is compared.
        if (pin == null) {
            tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }
        try {
            tls.startHandshake()
        } catch (error: IOException) {
            // The TLS socket was created with autoClose true, so closing it also closes the
            // underlying connection.
            runCatching { tls.close() }
            // A CertificateException anywhere in the cause chain, including one from PinnedTrust,
            // becomes TCPError.Certificate.
            val certificate = generateSequence<Throwable>(error) { it.cause }
                .any { it is CertificateException }
            if (certificate) throw TCPError.Certificate(describe(error))
            throw TCPError.Failed(describe(error))
        }
        stream = tls
    }

    private class PinnedTrust(private val pin: String) : X509TrustManager {
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            throw CertificateException("no client certificates here")
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {
            val certificate = chain?.firstOrNull()
                ?: throw CertificateException("no certificate")
            // To match, the pin must be the lowercase hex SHA-256 of the leaf certificate's DER
            // encoding.
            val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            val hex = digest.joinToString("") { "%02x".format(it) }
            if (hex != pin) throw CertificateException("the hub's certificate is not the one expected")
        }
    }
}
