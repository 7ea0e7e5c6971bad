package com.melvinor.watchpost.core

/**
 * Classification of a found device: list it, probe it further and decide
 * after, or hide it.
 */
enum class SweepVerdict { List, Probe, Hide }
