package com.melvinor.watchpost.core

import java.io.IOException

/** Where the sealed snapshot lives. */
interface VaultDisk {
    @Throws(IOException::class) fun write(bytes: ByteArray)
    /** Null when nothing has been saved. */
    fun read(): ByteArray?
    /** Move a file out of the way without reading it. */
    fun putAside(label: String)
}
