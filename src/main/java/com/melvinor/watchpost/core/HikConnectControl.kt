/*
 * Queues playback commands so that other code can drain them in the order they were added. The
 * pause, resume, rate and send methods each append a command while holding the lock. take removes
 * the oldest command, so commands come out first in, first out.
 */
package com.melvinor.watchpost.core

class HikConnectControl internal constructor() {
    private val lock = PlatformLock()
    private val pending = ArrayDeque<Command>()

    fun pause() = add(Command(op = HikConnectMessage.Op.pause))

    fun resume() = add(Command(op = HikConnectMessage.Op.resume))

    fun rate(rate: Int) = add(Command.rate(rate))

    fun send(op: Int, attributes: List<HikConnectMessage.Attribute>) = add(Command(op, attributes))

    private fun add(command: Command) = lock.withLock { pending.addLast(command) }

    /**
     * Returns null when nothing is pending, so a consumer can poll without blocking.
     */
    internal fun take() = lock.withLock { pending.removeFirstOrNull() }

    internal class Command(
        val op: Int,
        val attributes: List<HikConnectMessage.Attribute> = emptyList(),
    ) {
        companion object {
            // Negative rates are clamped to zero before encoding
            fun rate(rate: Int) = Command(
                op = HikConnectMessage.Op.rate,
                attributes = listOf(
                    HikConnectMessage.Attribute(
                        tag = 133,
                        value = rate.coerceAtLeast(0).toUInt().bigEndianBytes()
                    )
                )
            )
        }
    }
}
