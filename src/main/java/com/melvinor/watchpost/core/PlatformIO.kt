package com.melvinor.watchpost.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher for blocking I/O: sockets, files and other calls that park a thread. */
val platformIO: CoroutineDispatcher = Dispatchers.IO
