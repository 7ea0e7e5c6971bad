package com.melvinor.watchpost.core

/// A user and password that logged in, with the names they apply to; identified by the
/// pair itself.
data class SignInChoice(val user: String, val password: String, val names: List<String>) {
    /**
     * The NUL separator keeps ("ab","c") and ("a","bc") from sharing an id.
     */
    val id: String get() = "$user\u0000$password"
}
