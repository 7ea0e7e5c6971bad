/*
 * Exposes the player's pump as an internal suspend extension, passing the units and transport
 * through unchanged.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.RTSPMedia

import kotlinx.coroutines.flow.Flow

internal suspend fun LivePlayer.playPump(units: Flow<RTSPMedia>, transport: LiveTransport) =
    pump(units, transport)
