package com.melvinor.watchpost.core

/**
 * The places an import refers to, mapped from the archive's own id to the id
 * they have here.
 */
data class ImportPlaces(
    val sites: Map<String, String> = emptyMap(),
    val accounts: Map<String, String> = emptyMap(),
    val newSites: Set<String> = emptySet(),
    val newAccounts: Set<String> = emptySet(),
) {
    /**
     * A null id and an id missing from the map both give null.
     */
    fun site(id: String?): String? = id?.let { sites[it] }
    fun account(id: String?): String? = id?.let { accounts[it] }
}
