package com.melvinor.watchpost.core

/** Async byte link used by the client. */
interface DVRIPLink {
    suspend fun open()
    fun close()
    suspend fun write(data: ByteArray)
    suspend fun readExactly(n: Int): ByteArray
    fun journal(text: String)
}
