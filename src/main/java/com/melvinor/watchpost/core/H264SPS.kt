package com.melvinor.watchpost.core

import kotlin.math.max

object H264SPS {

    // ── public API ────────────────────────────────────────────────────────

    /** `max_num_reorder_frames` from VUI bitstream restrictions if present, else null. */
    fun reorderFrames(sps: ByteArray): Int? = try {
        val reader = BitReader(unescaped(sps, 1))
        read(reader)?.let { fields ->
            if (reader.flag()) {                 // vui_parameters_present_flag
                skipVUI(reader)
                if (reader.flag()) restriction(reader).reorder else null
            } else null
        }
    } catch (_: IndexOutOfBoundsException) {
        null
    }

    /**
     * [sps] (SPS NAL unit) rewritten so that its VUI bitstream restriction declares
     * max_num_reorder_frames=0. Returns [sps] unchanged on malformed data or when
     * no rewrite is needed.
     */
    fun lowDelay(sps: ByteArray): ByteArray = try {
        rewritten(sps) ?: sps
    } catch (_: IndexOutOfBoundsException) {
        sps
    }

    // ── SPS fields ────────────────────────────────────────────────────────

    class Fields internal constructor(
        /** Cropped picture size. */
        val size: PictureSize,
        /** max_num_ref_frames. */
        val referenceFrames: Int,
    )

    private class Restriction(
        // [motion_vectors_over_pic_boundaries_flag, max_bytes_per_pic_denom,
        //  max_bits_per_mb_denom, log2_max_mv_length_horizontal, log2_max_mv_length_vertical]
        val fields: List<Int>,
        val reorder: Int,        // max_num_reorder_frames
        val buffering: Int,      // max_dec_frame_buffering
    )

    private val highProfiles = setOf(
        100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135,
    )

    /** Parses the SPS up to the VUI presence flag. Null on malformed data. */
    internal fun read(r: BitReader): Fields? {
        val profile = r.bits(8)
        r.skip(16)   // constraint flags + level_idc
        r.ue()       // seq_parameter_set_id

        var chromaFormatIDC = 1
        if (profile in highProfiles) {
            chromaFormatIDC = r.ue()
            if (chromaFormatIDC == 3) r.skip(1)  // separate_colour_plane_flag
            r.ue(); r.ue()  // luma/chroma bit depth minus 8
            r.skip(1)       // qpprime_y_zero_transform_bypass_flag
            if (r.flag()) { // seq_scaling_matrix_present_flag
                val lists = if (chromaFormatIDC != 3) 8 else 12
                for (i in 0 until lists) {
                    if (r.flag()) {
                        val count = if (i < 6) 16 else 64
                        var last = 8
                        var next = 8
                        for (j in 0 until count) {
                            if (next != 0) next = (last + r.se() + 256) % 256
                            last = if (next == 0) last else next
                        }
                    }
                }
            }
        }

        r.ue()  // log2_max_frame_num_minus4
        var poc = r.ue()  // pic_order_cnt_type
        when (poc) {
            0 -> r.ue()  // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                r.skip(1); r.se(); r.se()
                // guard against runaway skip on malformed streams.
                val cycleCount = r.ue()
                if (cycleCount > 255) return null
                repeat(cycleCount) { r.se() }
            }
        }

        val referenceFrames = r.ue()  // max_num_ref_frames
        r.skip(1)  // gaps_in_frame_num_value_allowed_flag
        val mbWidth = r.ue() + 1
        val mbHeight = r.ue() + 1
        val frameOnly = r.flag()
        if (!frameOnly) r.skip(1)  // mb_adaptive_frame_field_flag
        r.skip(1)  // direct_8x8_inference_flag

        var width = mbWidth * 16
        var height = mbHeight * 16 * (if (frameOnly) 1 else 2)
        if (r.flag()) {  // frame_cropping_flag
            val left = r.ue()
            val right = r.ue()
            val top = r.ue()
            val bottom = r.ue()
            val factorX = if (chromaFormatIDC == 1 || chromaFormatIDC == 2) 2 else 1
            val factorY = (if (chromaFormatIDC == 1) 2 else 1) * (if (frameOnly) 1 else 2)
            width -= (left + right) * factorX
            height -= (top + bottom) * factorY
        }

        return Fields(PictureSize(width, height), referenceFrames)
    }

    private fun skipVUI(r: BitReader) {
        if (r.flag() && r.bits(8) == 255) r.skip(32)       // aspect ratio
        if (r.flag()) r.skip(1)                            // overscan
        if (r.flag()) {                                    // video signal type
            r.skip(4)
            if (r.flag()) r.skip(24)                       // colour description
        }
        if (r.flag()) { r.ue(); r.ue() }                   // chroma loc
        if (r.flag()) r.skip(65)                           // timing
        val hasHrd = r.flag()
        if (hasHrd) hrd(r)
        val hasHrdNal = r.flag()
        if (hasHrdNal) hrd(r)
        if (hasHrd || hasHrdNal) r.skip(1)                 // low_delay_hrd_flag
        r.skip(1)                                          // pic_struct_present_flag
    }

    private fun hrd(r: BitReader) {
        val cpb = r.ue() + 1
        if (cpb > 32) throw IndexOutOfBoundsException()
        r.skip(8)    // bit_rate_scale(4), cpb_size_scale(4)
        repeat(cpb) { r.ue(); r.ue(); r.skip(1) }
        r.skip(20)   // initial_cpb_removal_delay_length, cpb_removal_delay_length, dpb_output_delay_length, time_offset_length (5 each)
    }

    private fun restriction(r: BitReader) = Restriction(
        fields = listOf(r.bits(1), r.ue(), r.ue(), r.ue(), r.ue()),
        reorder = r.ue(), // max_num_reorder_frames
        buffering = r.ue(), // max_dec_frame_buffering
    )

    // ── rewrite ───────────────────────────────────────────────────────────

    /**
     * [sps] with a VUI whose bitstream restriction declares no reorder delay.
     * Null on malformed data or when max_num_reorder_frames is already 0.
     */
    private fun rewritten(sps: ByteArray): ByteArray? {
        if (sps.isEmpty() || (sps[0].toInt() and 0x1F) != 7) return null

        val writer = BitWriter()
        val reader = BitReader(unescaped(sps, from = 1), echo = writer)
        val fields = read(reader) ?: return null
        reader.echo = null

        // ── VUI ───────────────────────────────────────────────────────────
        var restriction: Restriction? = null
        val hasVUI = reader.flag()                 // vui_parameters_present_flag
        writer.flag(true)
        if (hasVUI) {
            reader.echo = writer
            skipVUI(reader)
            reader.echo = null

            if (reader.flag()) {
                val parsed = restriction(reader)
                if (parsed.reorder == 0) return null   // already without reorder delay
                restriction = parsed
            }
        } else {
            repeat(8) { writer.flag(false) }  // all other VUI sections absent
        }

        writer.flag(true)  // bitstream_restriction_flag
        (restriction?.fields ?: listOf(1, 2, 1, 16, 16)).forEachIndexed { i, v ->
            if (i == 0) writer.flag(v == 1) else writer.ue(v)
        }
        writer.ue(0)  // max_num_reorder_frames
        writer.ue(max(1, max(fields.referenceFrames, restriction?.buffering ?: 0)))

        return byteArrayOf(sps[0]) + escaped(writer.finished())
    }

    // ── SPS RBSP escaping ────────────────────────────────────────────────

    /** RBSP from NAL body bytes: strips 0x03 emulation-prevention after 0x00 0x00. */
    internal fun unescaped(nal: ByteArray, from: Int): ByteArray {
        val out = ByteArray(nal.size)
        var index = 0
        var zeroes = 0
        for (i in from until nal.size) {
            val byte = nal[i]
            if (zeroes >= 2 && byte == 0x03.toByte()) {
                zeroes = 0
                continue
            }
            zeroes = if (byte == 0.toByte()) zeroes + 1 else 0
            out[index++] = byte
        }
        return out.copyOf(index)
    }

    /** Inserts 0x03 after `0x00 0x00` before any byte ∈ 0x00–0x03. */
    private fun escaped(rbsp: ByteArray): ByteArray {
        val out = ByteArray(rbsp.size + rbsp.size / 2 + 1)  // at most one escape per two input bytes
        var index = 0
        var zeroes = 0
        for (byte in rbsp) {
            if (zeroes >= 2 && byte in 0..3) {
                out[index++] = 3
                zeroes = 0
            }
            zeroes = if (byte == 0.toByte()) zeroes + 1 else 0
            out[index++] = byte
        }
        return out.copyOf(index)
    }
}
