package com.melvinor.watchpost.core

/**
 * One check of a site's paths: whether it is `running`, the `answers` per path, and its `date`.
 */
data class SitePathCheck(
    val running: Boolean = false,
    val answers: Map<SitePath, PathAnswer> = emptyMap(),
    val date: Double = 0.0
)
