/*
 * Launches a separate close for each open session's client in the given scope, without waiting for
 * any of them to finish.
 */
package com.melvinor.watchpost.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun closeAllClients(scope: CoroutineScope) {
    val allClients = OpenSessions.all
    allClients.forEach { scope.launch { closeClient(it) } }
}
