package com.melvinor.watchpost.core

/**
 * Ordered, reliable, windowed delivery over lossy datagrams: per-message framing, a
 * fixed-count pacing window with cumulative ACK, resend-on-timer, duplicate suppression
 * and a bounded reorder buffer. Caller owns sockets and timers.
 */
internal class XMIPStream {
  /** Next in-order sequence we expect from the peer. */
  val expected: UInt get() = nextIn

  class Received(val bytes: ByteArray, val send: List<ByteArray>)

  val isIdle: Boolean get() = queue.isEmpty() && sent.isEmpty()

  /** `now` = one monotonic clock in seconds, shared with [resend]. */
  fun write(message: ByteArray, now: Double): List<ByteArray> {
    val size = XMIPPacket.pieceSize
    /**
     * An empty message still yields one fragment with first and last both set; 2600 bytes gives
     * three fragments of 1268, 1268 and 64.
     */
    val n = maxOf(1, (message.size + size - 1) / size)
    for (i in 0 until n) {
      val from = i * size
      val body = message.copyOfRange(from, minOf(message.size, from + size))
      queue.addLast(
        XMIPPacket(
          XMIPPacket.Kind.Data(nextOut, first = i == 0, last = i == n - 1, body = body),
        ).encoded(),
      )
      nextOut += 1u
    }
    return flush(now)
  }

  private fun flush(now: Double): List<ByteArray> {
    val out = ArrayList<ByteArray>()
    // Datagrams beyond the window stay queued until an ACK frees slots.
    while (queue.isNotEmpty() && sent.size < Companion.window) {
      val datagram = queue.removeFirst()
      // The key must be the Data sequence so that cumulative ACKs can remove the entry.
      sent[datagram.u32le(16)] = Sent(datagram, now, 1)
      out += datagram
    }
    return out
  }

  fun receive(datagram: ByteArray, now: Double): Received {
    val packet = XMIPPacket.of(datagram) ?: return Received(ByteArray(0), emptyList())
    return when (val kind = packet.kind) {
      is XMIPPacket.Kind.Ack ->
        if (kind.next <= acked || kind.next > nextOut) {
          Received(ByteArray(0), emptyList())
        } else {
          // The ACK carries the peer's next expected sequence, so everything below it is
          // delivered.
          var s = acked
          while (s < kind.next) {
            sent.remove(s)
            s += 1u
          }
          acked = kind.next
          Received(ByteArray(0), flush(now))
        }
      is XMIPPacket.Kind.Data -> {
        val bytes = ByteArrayBuilder()
        if (kind.sequence == nextIn) {
          bytes.append(kind.body)
          nextIn += 1u
          while (true) {
            val body = early.remove(nextIn) ?: break
            bytes.append(body)
            nextIn += 1u
          }
        } else if (kind.sequence > nextIn && early.size < 256) {
          // Duplicates of already-delivered messages fall through and are re-ACKed.
          early[kind.sequence] = kind.body
        }
        // Every data datagram gets a cumulative ACK, even when it was buffered or dropped.
        Received(bytes.toByteArray(), listOf(XMIPPacket(XMIPPacket.Kind.Ack(nextIn)).encoded()))
      }
    }
  }

  /** Resends overdue packets. Null means retry-exhausted (dead link). */
  fun resend(now: Double): List<ByteArray>? {
    val out = ArrayList<ByteArray>()
    // Sorted so resends go out in sequence order.
    for (key in sent.keys.sorted()) {
      val s = sent[key] ?: continue
      if (now - s.at < Companion.resendAfter) continue
      // Tries start at 1, so the link fails after 15 transmissions, at least 6 seconds, and
      // pending output is discarded.
      if (s.tries >= Companion.resendLimit) return null
      s.tries += 1
      s.at = now
      out += s.packet
    }
    return out
  }

  private class Sent(val packet: ByteArray, var at: Double, var tries: Int)

  private var nextOut: UInt = 0u
  private var acked: UInt = 0u
  private var nextIn: UInt = 0u
  private val queue = ArrayDeque<ByteArray>()
  private val sent = HashMap<UInt, Sent>()
  private val early = HashMap<UInt, ByteArray>()

  companion object {
    /**
     * WHAT: Max unacknowledged datagrams in flight
     */
    const val window = 16
    /**
     * WHAT: Seconds before an unacked datagram is resent
     */
    const val resendAfter = 0.4
    /**
     * WHAT: Retries before the link is declared dead
     */
    const val resendLimit = 15
  }
}
