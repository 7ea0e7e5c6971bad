/*
 * Suspends until the given client's shutDown call returns, passing its result back.
 */
package com.melvinor.watchpost.core

private suspend fun shutDownClient(client: DVRIPClient) = client.shutDown()
