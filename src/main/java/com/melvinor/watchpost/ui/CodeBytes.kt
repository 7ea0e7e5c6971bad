package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.RegistryExport

/**
 * Size in bytes of `export` once sealed for a QR code.
 */
internal class CodeBytes(
    private val export: RegistryExport,
) {
    /**
     * Sealed anew on every call, since nothing is cached between calls.
     */
    operator fun invoke(): Int = ExchangeQR.sealedBytes(export)
}
