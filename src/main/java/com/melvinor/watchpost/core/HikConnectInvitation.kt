/*
 * Immutable record of one invitation: id, serial, owner, optional name.
 */
package com.melvinor.watchpost.core

data class HikConnectInvitation(
    val id: Int,
    val serial: String,
    val owner: String,
    val name: String = "",
)
