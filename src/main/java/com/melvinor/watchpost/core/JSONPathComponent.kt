/*
 * One step of a JSON path, either an object key or an array index, printed as the name or as
 * "[n]".
 */
package com.melvinor.watchpost.core

sealed class JSONPathComponent {
    data class Key(val name: String) : JSONPathComponent()

    data class Index(val index: Int) : JSONPathComponent()

    override fun toString(): String = when (this) {
        is Key -> name
        is Index -> "[$index]"
    }
}
