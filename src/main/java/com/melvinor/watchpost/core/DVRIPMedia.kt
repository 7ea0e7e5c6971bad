package com.melvinor.watchpost.core

/**
 * Opens a media connection for the given [traffic] kind, using the link from the client's config
 * and the client's session ID. The connection is returned already opened.
 */
public suspend fun DVRIPClient.openMediaConnection(traffic: TrafficKind): DVRIPMediaConnection {
    val link = config.link(traffic)
    val connection = DVRIPMediaConnection(link, sessionID)
    // If open() throws, the exception propagates and no unopened connection is handed out.
    connection.open()
    return connection
}

public val DVRIPClient.session: Int get() = sessionID.toInt()
