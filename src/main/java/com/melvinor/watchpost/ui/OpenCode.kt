package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.RegistryExport

/**
 * Opens a scanned exchange code with `password` into a registry export.
 */
internal class OpenCode(
    private val code: String,
    private val password: String,
) {
    /**
     * Any exception from open propagates, and no fallback export is returned.
     */
    suspend operator fun invoke(): RegistryExport = ExchangeQR.open(code, password)
}
