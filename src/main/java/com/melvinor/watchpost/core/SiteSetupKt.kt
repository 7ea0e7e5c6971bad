@file:JvmName("SiteSetupKt")

package com.melvinor.watchpost.core

/** Lowercase hex of the bytes. */
fun ByteArray.toHex(): String = joinToString("") {
    (it.toInt() and 0xFF).toString(16).padStart(2, '0')
}
