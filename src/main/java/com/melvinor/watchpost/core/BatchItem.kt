package com.melvinor.watchpost.core

/// A single resolved entry to be added to the live list.
data class BatchItem(
    val type: BatchType,
    val name: String,
    val host: String,
    val access: BatchAccess,
    val user: String,
    val password: String,
    val site: String?,
    val inLive: Boolean,
)
