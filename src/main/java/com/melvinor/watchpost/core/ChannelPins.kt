package com.melvinor.watchpost.core

/**
 * Channel pin helpers — a pure model.
 *
 * A channel may carry a map pin (`.geo`) and a plan pin (`.plan`) at the
 * same time; these helpers pick the channels for each, leaving out the
 * channels in `covered`.
 */
object ChannelPins {

    /**
     * The channels of [listed] that have a map pin (`.geo`) in [placed] and
     * are not in [covered], sorted.
     */
    fun separate(
        listed: List<Int>,
        placed: Map<Int, DevicePlace>,
        covered: Set<Int> = emptySet(),
    ): List<Int> =
        listed.filter { placed[it]?.geo != null && it !in covered }.sorted()

    /**
     * The channels of [listed] that have a plan pin (`.plan`) in [placed]
     * and are not in [covered], sorted.
     */
    fun onPlans(
        listed: List<Int>,
        placed: Map<Int, DevicePlace>,
        covered: Set<Int> = emptySet(),
    ): List<Int> =
        listed.filter { placed[it]?.plan != null && it !in covered }.sorted()

    /**
     * May the device keep its own pin? Yes when nothing is [pinned], or when
     * at least one channel of [listed] is not pinned.
     */
    fun keepsDevicePin(listed: List<Int>, pinned: List<Int>): Boolean =
        pinned.isEmpty() || (listed.toSet() - pinned.toSet()).isNotEmpty()
}
