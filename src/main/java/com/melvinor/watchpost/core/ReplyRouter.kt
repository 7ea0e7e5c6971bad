package com.melvinor.watchpost.core

/**
 * Pairs inbound replies of the binary protocol with the requests waiting for them, by sequence
 * number and expected message ID.
 *
 * Some MsgIds (1411 and 1421 to begin with) draw their reply under the previous request's
 * sequence. Those sit in [shifted] and are looked up under sequence - 1 first; the set is updated
 * whenever only one of the two sequences fits the arriving message ID.
 *
 * Abandoned requests leave a bounded record, so a reply addressed to them is consumed as late
 * rather than surfaced as an event.
 */
class ReplyRouter<W> {

    class Pending<W>(val expectedID: Int, val waiter: W)

    sealed class Route<out W> {
        class Waiter<W>(val waiter: W) : Route<W>()

        /** Addressed to a request nobody waits on anymore: consume, never surface. */
        data object Late : Route<Nothing>()

        /** Unsolicited: no waiter, no record. */
        data object Event : Route<Nothing>()
    }

    private val waiting = mutableMapOf<UInt, Pending<W>>()
    private val abandoned = mutableMapOf<UInt, Int>()
    private val abandonedOrder = ArrayDeque<UInt>()
    private val shifted = mutableSetOf(1411, 1421)

    fun sent(sequence: UInt, expecting: Int, waiter: W) {
        waiting[sequence] = Pending(expecting, waiter)
    }

    fun abandon(sequence: UInt): Pending<W>? {
        val pending = waiting.remove(sequence) ?: return null

        abandoned[sequence] = pending.expectedID
        abandonedOrder.addLast(sequence)
        if (abandonedOrder.size > abandonedLimit) abandoned.remove(abandonedOrder.removeFirst())

        return pending
    }

    /**
     * [abandon] for a request that was never [sent]: records the message ID its reply will carry,
     * so that reply is consumed as late.
     */
    fun ignore(sequence: UInt, expecting: Int) {
        abandoned[sequence] = expecting

        abandonedOrder.addLast(sequence)
        if (abandonedOrder.size > abandonedLimit) abandoned.remove(abandonedOrder.removeFirst())
    }

    fun route(sequence: UInt, messageID: Int): Route<W> {
        // Learn the shift when exactly one of the two candidate sequences fits.
        if (fits(messageID, sequence) != fits(messageID, sequence - 1u)) {
            if (fits(messageID, sequence - 1u)) shifted.add(messageID) else shifted.remove(messageID)
        }

        val order = if (messageID in shifted) listOf(sequence - 1u, sequence) else listOf(sequence, sequence - 1u)

        for (candidate in order) {
            val pending = waiting[candidate]

            if (pending?.expectedID == messageID) return Route.Waiter(waiting.remove(candidate)!!.waiter)

            if (abandoned[candidate] == messageID) {
                abandoned.remove(candidate)
                abandonedOrder.remove(candidate)

                return Route.Late
            }
        }

        // No sequence match: fall back to the oldest waiter expecting this message ID.
        val synced = waiting.filterValues { it.expectedID == messageID }.keys.minOrNull()
        if (synced != null) return Route.Waiter(waiting.remove(synced)!!.waiter)

        return Route.Event
    }

    private fun fits(messageID: Int, sequence: UInt): Boolean {
        val pending = waiting[sequence]

        return pending?.expectedID == messageID || abandoned[sequence] == messageID
    }

    fun drain(): List<W> = waiting.values.map(Pending<W>::waiter).also { waiting.clear() }

    private companion object {
        const val abandonedLimit = 64
    }
}
