/*
 * Fills a new array of the requested length from one shared SecureRandom.
 */
package com.melvinor.watchpost.core

import java.security.SecureRandom

object PlatformRandom {
    private val random = SecureRandom()

    fun bytes(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }
}
