/*
 * Names the map being shown: either the world view or a plan within a site. It converts to and
 * from a storage string, either "world" or "site/plan".
 */
package com.melvinor.watchpost.core

sealed class MapLevel {
    data class Plan(val site: String, val plan: String) : MapLevel()
    data object World : MapLevel()

    val siteID: String? get() = (this as? Plan)?.site
    val planID: String? get() = (this as? Plan)?.plan

    val storageValue: String get() = when (this) {
        is World -> "world"
        is Plan -> "$site/$plan"
    }

    companion object {
        fun of(storageValue: String): MapLevel? {
            if (storageValue == "world") return World
            // Empty segments are removed first, so "a//b" and "/a/b/" both give two parts, and
            // each part must be accepted by uuidOf.
            val parts = storageValue.split('/').filter { it.isNotEmpty() }
            if (parts.size != 2) return null
            val site = uuidOf(parts[0]) ?: return null
            val plan = uuidOf(parts[1]) ?: return null
            return Plan(site, plan)
        }
    }
}
