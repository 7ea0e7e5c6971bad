/*
 * Answers which streams, audio, codecs, resolutions and keyframe intervals a device's encoder
 * supports, from a JSON capability object. The two factories choose the source: `of` wraps an
 * object that has an "EncodeInfo" array, and `ofDigital` wraps a block's "ability" object and
 * keeps the block for the digital-only fields. The queries read hex bit masks, turn them into bit
 * indices with `bitIndices`, then into names with `names` or `compressionNames`. Resolution
 * queries prefer per-channel masks and fall back to the per-stream "EncodeInfo" masks.
 */
package com.melvinor.watchpost.core

/// Encoding capabilities, read either from a plain ability object or from a
/// digital-channel block. Both expose the same resolution/compression masks.
class EncodeAbility private constructor(
    private val value: JSONValue,
    private val digital: JSONValue?
) {
    /**
     * Only digital blocks carry "IFrameRange", so non-digital instances always get 1..12. For
     * example, main_min=2 and main_max=50 give 2..50, but main_min=0 falls back to 1..12.
     */
    fun keyframeRange(stream: Stream): IntRange {
        val scope = digital?.get("IFrameRange")
        // The Extra stream reads the "sub" fields.
        val prefix = if (stream == Stream.Main) "main" else "sub"
        fun limit(field: String): Int? = scope?.get(prefix + field)?.int
        val minimum = limit("_min")
        val maximum = limit("_max")
        if (minimum != null && maximum != null && minimum >= 1 && maximum >= minimum) {
            return minimum..maximum
        }
        return 1..12
    }

    enum class Stream(val rawValue: String) { Main("MainStream"), Extra("ExtraStream2") }

    data class Size(val width: Int, val height: Int)

    private data class Info(
        val isEnable: Boolean,
        val haveAudio: Boolean?,
        val compressionMask: String?,
        val resolutionMask: String?
    )

    /**
     * Picks the first "EncodeInfo" entry whose "StreamType" matches; a missing array or no match
     * gives null.
     */
    private fun info(of: Stream): Info? {
        val item = value["EncodeInfo"]?.array?.firstOrNull {
            it["StreamType"]?.string == of.rawValue
        } ?: return null
        return Info(
            item["Enable"]?.bool ?: false,
            item["HaveAudio"]?.bool,
            item["CompressionMask"]?.string,
            item["ResolutionMask"]?.string
        )
    }

    fun isAvailable(stream: Stream): Boolean = info(stream)?.isEnable ?: false

    fun hasAudio(stream: Stream): Boolean {
        // In digital mode only the main stream can report audio, and only when "nAudio" is above
        // zero. Extra always returns false here.
        digital?.let { return stream == Stream.Main && (it["nAudio"]?.int ?: 0) > 0 }
        return info(stream)?.haveAudio ?: false
    }

    fun compressions(stream: Stream): List<String> {
        // Digital abilities keep one top-level "Compression" mask, so the stream argument is
        // ignored there. For example, bits 7 and 8 give ["H.264", "H.265"]; bits with no entry in
        // the map are dropped.
        val mask = if (digital != null) value["Compression"]?.string else info(stream)?.compressionMask
        return bitIndices(mask).mapNotNull { compressionNames[it] }
    }

    fun mainResolutions(channel: Int): List<String> {
        val perChannel = value["ImageSizePerChannel"]?.array?.getOrNull(channel)?.string
        // A per-channel mask with no set bits counts as absent, so the "EncodeInfo" mask is used
        // instead.
        val mask = if (bitIndices(perChannel).isEmpty()) info(Stream.Main)?.resolutionMask else perChannel
        return names(bitIndices(mask))
    }

    fun extraResolutions(channel: Int, main: String): List<String> {
        // Gives -1 for an unknown main name, which skips the per-main lookup.
        val mainIndex = resolutionNames.indexOf(main)
        if (mainIndex >= 0) {
            // Per-main-resolution extra mask takes precedence over the generic per-channel one.
            val exById = value["ExImageSizePerChannelEx"]?.array?.getOrNull(channel)?.array?.getOrNull(mainIndex)?.string
            if (exById != null && bitIndices(exById).isNotEmpty()) return names(bitIndices(exById))
        }
        val exGeneric = value["ExImageSizePerChannel"]?.array?.getOrNull(channel)?.string
        val mask = if (bitIndices(exGeneric).isEmpty()) info(Stream.Extra)?.resolutionMask else exGeneric
        return names(bitIndices(mask))
    }

    val maxBitrate: Int? get() = value["MaxBitrate"]?.int

    companion object {
        val resolutionNames = listOf(
            "D1", "HD1", "BCIF", "CIF", "QCIF", "VGA", "QVGA", "SVCD", "QQVGA", "ND1", "960H",
            "720P", "960P", "UXGA", "1080P", "WUXGA", null, "3M", "5M", "1080N", "4M", "6M",
            "8M", "12M", "4K", "720N", "WSVGA", "NHD", "3M_N", "4M_N", "5M_N", "4K_N"
        )

        val compressionNames = mapOf(7 to "H.264", 8 to "H.265")

        fun size(name: String): Size? = when (name) {
            "D1" -> Size(704, 576)
            "HD1" -> Size(352, 576)
            "BCIF" -> Size(704, 288)
            "CIF" -> Size(352, 288)
            "QCIF" -> Size(176, 144)
            "VGA" -> Size(640, 480)
            "QVGA" -> Size(320, 240)
            "SVCD" -> Size(480, 480)
            "QQVGA" -> Size(160, 128)
            "ND1" -> Size(240, 192)
            "960H" -> Size(928, 576)
            "720P" -> Size(1280, 720)
            "960P" -> Size(1280, 960)
            "UXGA" -> Size(1600, 1200)
            "1080P" -> Size(1920, 1080)
            "WUXGA" -> Size(1920, 1200)
            "3M" -> Size(2048, 1536)
            "5M" -> Size(2592, 1944)
            "1080N" -> Size(960, 1080)
            "4M" -> Size(2560, 1440)
            "6M" -> Size(3072, 2048)
            "8M" -> Size(3264, 2448)
            "12M" -> Size(4000, 3000)
            "4K" -> Size(3840, 2160)
            "720N" -> Size(640, 720)
            "WSVGA" -> Size(1024, 576)
            "NHD" -> Size(640, 360)
            else -> null
        }

        /// Indices of the set bits in a hex mask, lowest first.
        internal fun bitIndices(hex: String?): List<Int> {
            // A null or unparsable mask yields an empty list; both cases trigger the callers'
            // fallbacks.
            val bits = XiongmaiField.hexNumber(hex ?: return emptyList()) ?: return emptyList()
            return (0..63).filter { (bits shr it) and 1uL == 1uL }
        }

        /// Resolution names for the given bit indices, largest area first.
        internal fun names(bits: List<Int>): List<String> =
            bits.mapNotNull { resolutionNames.getOrNull(it) }
                .sortedByDescending { size(it)?.let { s -> s.width * s.height } ?: 0 }

        fun of(value: JSONValue?): EncodeAbility? =
            if (value?.get("EncodeInfo")?.array != null) EncodeAbility(value, null) else null

        fun ofDigital(block: JSONValue?): EncodeAbility? {
            // A missing "enable" flag is accepted; only an explicit false rejects the block.
            if (block == null || block["enable"]?.bool == false) return null
            val ability = block["ability"] ?: return null
            // Requires "ability" to be an object, not just present.
            ability.obj ?: return null
            return EncodeAbility(ability, block)
        }
    }
}
