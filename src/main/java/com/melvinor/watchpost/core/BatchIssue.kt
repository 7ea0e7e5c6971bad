package com.melvinor.watchpost.core

/** What is wrong with a row. */
sealed class BatchIssue {
    /** Whether the issue keeps the row out; only OutsideNetwork does not. */
    val blocks: Boolean get() = this !is OutsideNetwork

    /**
     * The host is empty after resolving and trimming.
     */
    data object NoAddress : BatchIssue()
    data object BadAddress : BatchIssue()

    /** Same device as the earlier included row with this 1-based number. */
    data class SameAs(val row: Int) : BatchIssue()

    /**
     * Holds the name of the matching registry entry.
     */
    data class InRegistry(val name: String) : BatchIssue()

    /** Not a blocker: the host lies outside the given network. */
    data class OutsideNetwork(val network: String) : BatchIssue()
}
