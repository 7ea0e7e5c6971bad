package com.melvinor.watchpost.core

/** One received datagram. */
class UDPDatagram(val bytes: ByteArray, val host: String, val port: Int)
