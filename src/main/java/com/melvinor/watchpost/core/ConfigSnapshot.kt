package com.melvinor.watchpost.core

/** A camera's configuration at one point in time: device info plus the
 *  settings blocks read from it, keyed by block name.
 *
 *  `vendor` is the camera's [Vendor]; block names are resolved against it. */
data class ConfigSnapshot(
    val date: Double,
    val title: String = "",
    val vendor: Vendor,
    val model: String = "",
    val firmware: String = "",
    val serial: String = "",
    /** Settings blocks by name; [getSettingsBlocks] holds their definitions. */
    val blocks: Map<String, JSONValue>,
    /** Blocks that couldn't be read. */
    val unread: List<String> = emptyList(),
) {
    /**
     * Sorting the blocks makes their order in the output independent of the map's iteration order.
     */
    fun getEncoded(): ByteArray {
        val full = JSONValue.obj(
            "version" to VERSION,
            "date" to date,
            "title" to title,
            "vendor" to vendor.rawValue,
            "model" to model,
            "firmware" to firmware,
            "serial" to serial,
            // Blocks are written in sorted key order.
            "blocks" to JSONValue.Object(blocks.toSortedMap()),
            "unread" to unread,
        )
        return full.jsonString.encodeToByteArray()
    }

    companion object {
        /**
         * Written into every encoding; [of] doesn't read it back.
         */
        private const val VERSION = 1

        /** Decodes [getEncoded] output; null if the data doesn't parse or lacks
         *  a known vendor, the date or the blocks. */
        fun of(data: ByteArray): ConfigSnapshot? {
            val json = JSONValue.parse(data) ?: return null
            // The vendor is matched by its raw value, so a missing or unknown vendor fails the
            // whole decode.
            val vendor = Vendor.entries.firstOrNull { it.rawValue == json["vendor"]?.string } ?: return null
            val date = json["date"]?.double ?: return null
            // Only the vendor, date and blocks are required; the other fields fall back to empty
            // values.
            val blocks = json["blocks"]?.obj ?: return null
            return ConfigSnapshot(
                date = date,
                title = json["title"]?.string ?: "",
                vendor = vendor,
                model = json["model"]?.string ?: "",
                firmware = json["firmware"]?.string ?: "",
                serial = json["serial"]?.string ?: "",
                blocks = blocks,
                unread = json["unread"]?.stringArray ?: emptyList(),
            )
        }

        /** The blocks WatchPost backs up and restores: the writable settings
         *  blocks except `NetWork.ChnStatus`.
         *
         *  For Hikvision, `channels` adds the per-channel blocks (motion,
         *  tampering, overlays, privacy mask, image) for each channel listed. */
        fun blockNames(vendor: Vendor, channels: List<Int> = emptyList()): List<String> {
            val base = vendor.settingsBlocks.filter { it.isWritable && it.name != "NetWork.ChnStatus" }.map { it.name }
            // `channels` is ignored for every other dialect.
            if (vendor.settingsDialect != SettingsDialect.Hikvision) return base
            // Channels [1, 2] add ten names after the base list: the five blocks for channel 1,
            // then the five for channel 2. A repeated channel repeats its names.
            val perChannel = channels.flatMap {
                listOf(
                    HikvisionBlocks.motion(it), HikvisionBlocks.tampering(it),
                    HikvisionBlocks.overlays(it), HikvisionBlocks.privacyMask(it), HikvisionBlocks.image(it),
                ).map { it.name }
            }
            return base + perChannel
        }

        /** The settings block named [name], or a plain system config block if the vendor has none by that name. */
        fun block(name: String, vendor: Vendor): XiongmaiBlock =
            vendor.settingsBlocks.firstOrNull { it.name == name }
                ?: XiongmaiBlock(name, XiongmaiBlock.Kind.Config, name, XiongmaiBlock.Group.System)

        /** Block name → folder name inside the backup bundle: '/' becomes '.',
         *  since '/' can't name a folder. [blockName] inverts it. */
        fun backupFolder(block: String): String = block.replace("/", ".")

        /** The inverse of [backupFolder]. For Hikvision and ONVIF a known block
         *  whose folder matches is taken as is, because block names can contain
         *  '.' too; otherwise '.' is turned back into '/'. Other dialects keep
         *  the folder name unchanged. */
        fun blockName(backupFolder: String, vendor: Vendor): String {
            if (vendor.settingsDialect != SettingsDialect.Hikvision &&
                vendor.settingsDialect != SettingsDialect.Onvif) return backupFolder
            // For example, "a/b.c" is stored as folder "a.b.c". A known block with that folder
            // gives "a/b.c"; otherwise the result is "a/b/c".
            return vendor.settingsBlocks.firstOrNull { ConfigSnapshot.backupFolder(it.name) == backupFolder }?.name
                ?: backupFolder.replace(".", "/")
        }
    }
}
