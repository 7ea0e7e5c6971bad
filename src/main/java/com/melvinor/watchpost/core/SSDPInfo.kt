/*
 * Optional descriptive strings, each null when not supplied.
 */
package com.melvinor.watchpost.core

data class SSDPInfo(
    val manufacturer: String? = null,
    val model: String? = null,
    val name: String? = null,
    val server: String? = null,
)
