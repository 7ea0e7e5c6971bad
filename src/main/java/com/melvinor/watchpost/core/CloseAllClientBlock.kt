/*
 * Suspends until the given client's close call returns.
 */
package com.melvinor.watchpost.core

internal suspend fun closeClient(client: DVRIPClient) { client.close() }
