/*
 * Tags whether a resolved place came from its own geo or from its site's location.
 */
package com.melvinor.watchpost.core

enum class PlaceSource(val rawValue: String) { Own("own"), Site("site") }
