package com.melvinor.watchpost.core

/** A camera the network offers for sign-in. */
data class SignInCandidate(
    val name: String,
    val host: String,
    val site: String?,
    val user: String,
    val password: String
)
