/*
 * Turns launch extras, read through the given lookup, into an optional live-player request. The
 * constructor parses once into player, checking the stream spec before the device spec, and value
 * exposes any other extra by key.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DeviceCredentials
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.XiongmaiDevice

/**
 * Injection points fed by launch extras. No extra means no hook.
 *
 * A stream spec opens the live player for a URL with credentials; a device
 * spec (host, port, user, password, optional channel, quality and transport)
 * opens that device live.
 */
class DevHooks(private val extra: (String) -> String?) {
    class Player(
        val source: LiveSource,
        val title: String,
        val tiles: Int,
        val sound: Boolean,
    )

    /**
     * Computed once at construction, so later changes to what the lookup returns do not update it.
     */
    val player: Player? = parse(extra)

    companion object {
        private fun parse(extra: (String) -> String?): Player? {
            // The stream spec takes precedence: when its extra is present, the device spec is
            // never read, and a stream spec with fewer than three parts returns null instead of
            // falling through.
            extra("")?.let { spec ->
                val parts = spec.split(*charArrayOf())
                if (parts.size < 3) return null
                val source = LiveSource(
                    rtspURL = parts[0].replaceFirst("", "${parts[1]}:${parts[2]}@"),
                    streamKey = parts.getOrNull(3)?.takeIf(String::isNotEmpty),
                )
                // An out-of-range tile count is clamped (50 becomes 36, 0 becomes 1), and a
                // missing or non-numeric one gives 1; sound is on only for the exact text 1.
                return Player(source, "", extra("")?.toIntOrNull()?.coerceIn(1, 36) ?: 1, extra("") == "1")
            }
            extra("")?.let { spec ->
                val parts = spec.split(*charArrayOf())
                if (parts.size < 4) return null
                // An unparsable port falls back to 34567; fields after the password are optional.
                val credentials = DeviceCredentials(parts[0], parts[1].toIntOrNull() ?: 34567, user = parts[2], password = parts[3])
                val device = XiongmaiDevice(credentials)
                // Channel defaults to 1, and quality is Sub only for the exact text sub, otherwise
                // Main.
                val channel = parts.getOrNull(4)?.toIntOrNull() ?: 1
                val quality = if (parts.getOrNull(5) == "sub") StreamQuality.Sub else StreamQuality.Main
                // Unknown or missing transport text gives Auto.
                val transport = LiveTransport.entries.firstOrNull { it.rawValue == parts.getOrNull(6) } ?: LiveTransport.Auto
                // Rtsp leaves dvrip null, Dvrip leaves rtspURL null, and Auto fills both.
                return Player(
                    source = LiveSource(
                        rtspURL = if (transport != LiveTransport.Dvrip) device.streamURL(channel, quality) else null,
                        dvrip = if (transport != LiveTransport.Rtsp) LiveSource.DVRIP(device, channel, quality) else null,
                    ),
                    title = "${parts[0]} · channel $channel${quality.rawValue}",
                    tiles = extra("")?.toIntOrNull()?.coerceIn(1, 36) ?: 1,
                    sound = extra("") == "1",
                )
            }
            // Neither spec extra is present, so there is no player.
            return null
        }
    }

    /** Value of the extra named [key], or null. */
    fun value(key: String): String? = extra(key)
}
