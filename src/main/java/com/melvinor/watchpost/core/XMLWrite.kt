package com.melvinor.watchpost.core

/** An element to write, together with its suffix. */
data class XMLWrite(val suffix: String, val element: XMLTree)
