package com.melvinor.watchpost.ui

/** A file the user picked: its name and its whole contents. */
class PickedFile(val name: String, val data: ByteArray)
