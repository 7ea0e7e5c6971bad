package com.melvinor.watchpost.core

/**
 * A Media service `GetVideoEncoderConfigurationOptions` answer, parsed
 * — the ranges the device reports valid for its video encoders.
 */
data class ONVIFEncoderOptions(
    val quality: IntRange?,
    val codecs: List<Codec>,
) {
    data class Codec(
        /** `"H264"`, `"H265"`, `"JPEG"`, `"MPEG4"`. */
        val name: String,
        val resolutions: List<ONVIFResolution>,
        val frameRates: IntRange?,
        /** GOP (P-frame interval) range — null when neither the codec node nor its
         *  `Extension` counterpart reports one. */
        val gov: IntRange?,
        val bitrate: IntRange?,
        /** Profile capability strings from the firmware — H.264/H.265 *Supported lists. */
        val profiles: List<String>,
    )

    /** Case-insensitive lookup by codec name. */
    fun codec(name: String): Codec? = codecs.firstOrNull { it.name.equals(name, ignoreCase = true) }

    companion object {
        /** Parses [answer], either the `Options` node itself or a node that wraps it. */
        internal fun of(answer: XMLTree?): ONVIFEncoderOptions {
            // A null or Options-less answer gives a null quality range and an empty codec list.
            val root = if (answer?.name == "Options") answer else answer?.child("Options")
            val quality = ONVIFOptions.range(root?.child("QualityRange"))
            // Codec blocks may also sit under an Extension node.
            val extension = root?.child("Extension")
            // The fixed list sets the order of codecs regardless of document order. Codecs missing
            // from both places are left out.
            val codecs = listOf("H264", "H265", "JPEG", "MPEG4").mapNotNull { name ->
                val marker = root?.child(name) ?: extension?.child(name) ?: return@mapNotNull null
                // The block under Extension is read with the same extractors whenever the
                // primary location comes up empty.
                val vendor = extension?.child(name)
                // When the codec only appears under Extension, marker and vendor are the same
                // node, so each fallback rereads it. Profiles are read from marker only, with no
                // Extension fallback. Resolutions are ordered by ONVIFResolution's descending
                // order.
                Codec(
                    name = name,
                    resolutions = marker.children("ResolutionsAvailable").mapNotNull { res ->
                        val width = res.text("Width")?.toIntOrNull() ?: return@mapNotNull null
                        // An entry with a missing or non-integer Width or Height is dropped and
                        // does not fail the parse.
                        val height = res.text("Height")?.toIntOrNull() ?: return@mapNotNull null
                        ONVIFResolution(width, height)
                    }.sortedDescending(),
                    frameRates =
                        ONVIFOptions.range(marker.child("FrameRateRange"))
                            ?: ONVIFOptions.range(vendor?.child("FrameRateRange")),
                    gov =
                        ONVIFOptions.range(marker.child("GovLengthRange"))
                            ?: ONVIFOptions.range(vendor?.child("GovLengthRange")),
                    bitrate =
                        ONVIFOptions.range(marker.child("BitrateRange"))
                            ?: ONVIFOptions.range(vendor?.child("BitrateRange")),
                    profiles =
                        marker.children("H264ProfilesSupported").map { it.text } +
                            marker.children("H265ProfilesSupported").map { it.text },
                )
            }
            // Quality is read only from the Options node, never from Extension.
            return ONVIFEncoderOptions(quality, codecs)
        }
    }
}
