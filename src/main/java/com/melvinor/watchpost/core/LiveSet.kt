/*
 * Holds one manual camera group and converts it to and from JSON. The constructor passes the given
 * channels through LiveSetRule.unique, so every instance keeps only the first of each duplicate,
 * including instances built by copy or of. Equality, hashing and toString all read the same
 * six-field list, so two sets with equal fields compare equal.
 */
package com.melvinor.watchpost.core

/** A manual camera group: hand-picked (camera, channel) pairs, in display order. */
class LiveSet(
    val id: String = newUUID(),
    val name: String,
    val symbol: String = symbols[0],
    val tint: SetTint = SetTint.Blue,
    channels: List<ChannelRef> = emptyList(),
    val layout: TileLayout = TileLayout.Auto,
) {
    /** Display order, duplicates dropped. */
    val channels: List<ChannelRef> = LiveSetRule.unique(channels)

    /**
     * The copy goes through the constructor, so the channels are de-duplicated again.
     */
    fun copy(
        id: String = this.id,
        name: String = this.name,
        symbol: String = this.symbol,
        tint: SetTint = this.tint,
        channels: List<ChannelRef> = this.channels,
        layout: TileLayout = this.layout,
    ): LiveSet = LiveSet(id, name, symbol, tint, channels, layout)

    /**
     * The "kind" key is always written as "manual", the only kind that of accepts.
     */
    val json: JSONValue
        get() = JSONValue.obj(
            "id" to id,
            "name" to name,
            "symbol" to symbol,
            "tint" to tint.rawValue,
            "layout" to layout.rawValue,
            "kind" to "manual",
            "channels" to channels.map { it.json })

    private val fields: List<Any>
        get() = listOf(id, name, symbol, tint, channels, layout)

    override fun equals(other: Any?): Boolean = other is LiveSet && other.fields == fields

    override fun hashCode(): Int = fields.hashCode()

    override fun toString(): String = "LiveSet($fields)"

    companion object {
        val symbols = listOf("shield", "house", "moon", "building.2", "car", "door.left.hand.closed", "star", "square.grid.2x2")

        /** `null` for a malformed entry or an unknown kind. */
        fun of(json: JSONValue): LiveSet? {
            // When "kind" is absent, the entry is read as manual.
            val kind = json.present("kind")?.string ?: "manual"
            if (kind != "manual") return null
            val id = json["id"]?.uuid ?: return null
            val name = json["name"]?.string ?: return null
            val symbol = json.present("symbol")?.string ?: symbols[0]
            // An unknown or missing tint or layout falls back to Blue or Auto instead of rejecting
            // the entry.
            val tint = SetTint.entries.find { it.rawValue == json["tint"]?.string } ?: SetTint.Blue
            // If any channel entry fails ChannelRef.of, the return inside map makes the whole set
            // null.
            val channels = json.present("channels")?.array
                ?.let { jsonChannels -> jsonChannels.map { ChannelRef.of(it) ?: return null } }
                ?: emptyList()
            val layout = TileLayout.entries.find { it.rawValue == json["layout"]?.int } ?: TileLayout.Auto
            return LiveSet(id = id, name = name, symbol = symbol, tint = tint,
                channels = channels, layout = layout)
        }
    }
}
