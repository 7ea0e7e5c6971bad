package com.melvinor.watchpost.core

/** Column choices shown for each detected field, in picker order. */
enum class BatchColumn(val rawValue: String) {
    Skip("skip"), Name("name"), Address("address"), Type("type"),
    Port("port"), User("user"), Password("password");

    val id get() = rawValue
    val title get() = when (this) {
        Skip -> "Skip"; Name -> "Name"; Address -> "Address"; Type -> "Type"
        Port -> "Port"; User -> "User name"; Password -> "Password"
    }
}
