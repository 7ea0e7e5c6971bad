/*
 * VaultFile.open throws WrongKey, Damaged or Locked; VaultKey.recovery throws BadRecoveryKey on
 * unreadable input.
 */
package com.melvinor.watchpost.core

/** Vault storage faults. */
sealed class VaultError(message: String) : Exception(message) {
    class WrongKey : VaultError("sealed with another key")
    class Damaged : VaultError("damaged file")
    class Locked : VaultError("storage locked")
    class BadRecoveryKey : VaultError("not a recovery key")
}
