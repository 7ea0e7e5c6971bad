/*
 * Defines the export-reading failures as one sealed exception family, each subclass carrying a
 * fixed message, so callers can branch on the subclass exhaustively.
 */
package com.melvinor.watchpost.core

/**
 * Problems reading an export.
 */
sealed class ExchangeError(message: String) : Exception(message) {
    class NotAnExport : ExchangeError("not an export file")
    class Damaged : ExchangeError("damaged file")
    class NewerVersion : ExchangeError("made by a newer version")
    /**
     * ExchangeFile.open and ExchangeQR.open throw this whenever authenticated decryption returns
     * null.
     */
    class WrongPassword : ExchangeError("wrong password")
}
