/*
 * Gives the name of the last key component in a path, skipping non-key components.
 */
package com.melvinor.watchpost.core

val List<JSONPathComponent>.lastKey: String?
    get() = (lastOrNull { it is JSONPathComponent.Key } as? JSONPathComponent.Key)?.name
