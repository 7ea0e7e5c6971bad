/*
 * Passes the link to the client's read loop and suspends while that loop runs.
 */
package com.melvinor.watchpost.core

private suspend fun readClient(client: DVRIPClient, link: DVRIPLink) {
    client.readLoop(link)
}
