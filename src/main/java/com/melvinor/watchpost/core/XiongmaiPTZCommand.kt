/*
 * Pairs a command name with an integer step value.
 */
package com.melvinor.watchpost.core

data class XiongmaiPTZCommand(
    val name: String,
    val step: Int
)
