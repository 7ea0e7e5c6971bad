package com.melvinor.watchpost.core

// Host and port of a cloud endpoint
data class CloudAddress(val host: String, val port: Int) {
    override fun toString(): String = "$host:$port"
}
