/*
 * Pairs a required seen value with an optional lan value that defaults to null.
 */
package com.melvinor.watchpost.core

data class RouteNetwork(
    val seen: String,
    val lan: String? = null,
)
