/*
 * Holds a list of known client version numbers and a refusal code constant.
 */
package com.melvinor.watchpost.core

internal object HikConnectClientVersion {
    val known = listOf(14436, 24931)

    const val refusal = 1052690
}
