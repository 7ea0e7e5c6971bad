package com.melvinor.watchpost.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Builds [QRMatrix] values with the ZXing encoder. No graphics here. */
object QRCoder {
    /** Encode [text] into a matrix, or null if it cannot be encoded. */
    fun matrix(text: String): QRMatrix? {
        // Margin 0 drops the quiet zone; whoever draws the matrix must add it.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
            EncodeHintType.QR_COMPACT to true,
        )
        return try {
            // Width and height 0 give the smallest matrix, one bit per module.
            val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
            val size = bits.width
            // Row-major, as QRMatrix.dark reads: at size 21, (3, 2) is index 45.
            val modules = BooleanArray(size * size) { index ->
                val x = index % size
                val y = index / size
                bits.get(x, y)
            }
            QRMatrix(size, modules)
        } catch (_: WriterException) {
            // Text ZXing cannot encode yields null.
            null
        }
    }
}
