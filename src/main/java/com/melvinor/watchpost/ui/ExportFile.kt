package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ExchangeFile
import com.melvinor.watchpost.core.RegistryExport

/**
 * Seals `export` with `password` into the bytes of an export file.
 */
internal class ExportFile(
    private val export: RegistryExport,
    private val password: String,
) {
    /**
     * Seals again on each call, and failures from seal reach the caller.
     */
    suspend operator fun invoke(): ByteArray = ExchangeFile.seal(export, password)
}
