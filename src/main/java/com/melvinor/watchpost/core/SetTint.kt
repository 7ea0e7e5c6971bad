/*
 * Lists the six workspace tints, each paired with its lowercase name as a string.
 */
package com.melvinor.watchpost.core

/** A workspace's tint. */
enum class SetTint(val rawValue: String) {
    Blue("blue"),
    Indigo("indigo"),
    Green("green"),
    Orange("orange"),
    Red("red"),
    Gray("gray"),
}
