package com.melvinor.watchpost.core

/** Device storage: disks, free/total, recording span. */
data class StorageState(val disks: List<Disk>, val overwrite: Boolean?) {

    /** A physical disk; capacities assembled from its partitions and hex parsing. */
    data class Disk(val number: Int, val totalBytes: Long, val freeBytes: Long, val status: Int,
                    val role: Role?, val firstRecord: Double?, val lastRecord: Double?) {
        val id: Int get() = number

        enum class Role(val rawValue: Int) { ReadWrite(0), ReadOnly(1), Event(2), Redundant(3), Snapshot(4);
            /**
             * Unknown or missing raw values map to null.
             */
            companion object { fun of(rawValue: Int?): Role? = entries.firstOrNull { it.rawValue == rawValue } }
        }
    }

    val hasStorage: Boolean get() = disks.isNotEmpty()
    val totalBytes: Long get() = disks.sumOf { it.totalBytes }
    val freeBytes: Long get() = disks.sumOf { it.freeBytes }
    /** Earliest recording start across disks, in epoch seconds. */
    val firstRecord: Double? get() = disks.mapNotNull { it.firstRecord }.minOrNull()
    /**
     * Latest end across disks; null when no disk has a parsed time.
     */
    val lastRecord: Double? get() = disks.mapNotNull { it.lastRecord }.maxOrNull()

    companion object {
        /** Parse the Xiongmai storage blob; each time string is converted to epoch seconds
         *  using [timeMin], the device offset in minutes. */
        fun parse(storage: JSONValue?, general: JSONValue?, timeMin: Int): StorageState {
            val itemArray = storage?.array ?: emptyList()
            val disks = mutableListOf<Disk>()
            itemArray.forEachIndexed { i, item ->
                val partitions = (item["Partition"]?.array ?: emptyList())
                    .filter { hex(it["TotalSpace"]) > 0 }   // skip partitions reporting no space
                // A disk whose partitions all report zero space is dropped. Otherwise status and
                // role come from its first nonzero partition, and sizes shift left by 20 bits, so
                // 500 MB gives 524,288,000 bytes.
                val first = partitions.firstOrNull() ?: return@forEachIndexed
                disks += Disk(
                    number = item["PlysicalNo"]?.int ?: (i + 1),
                    totalBytes = partitions.sumOf { hex(it["TotalSpace"]) } shl 20,  // MB → bytes
                    freeBytes = partitions.sumOf { hex(it["RemainSpace"]) } shl 20,
                    status = first["Status"]?.int ?: 0,
                    role = Disk.Role.of(first["DirverType"]?.int),
                    firstRecord = partitions.parseTimes(timeMin, "NewStartTime", "OldStartTime").minOrNull(),
                    lastRecord = partitions.parseTimes(timeMin, "NewEndTime", "OldEndTime").maxOrNull(),
                )
            }
            // Any other value, or a missing General config, leaves overwrite unknown (null).
            val overwrite = when (general?.get("OverWrite")?.string) {
                "OverWrite" -> true; "StopRecord" -> false; else -> null
            }
            return StorageState(disks, overwrite)
        }

        /** Reported times are device-local; converted with the offset.
         *  Drops the "0000-00-00 00:00:00" sentinel. */
        private fun List<JSONValue>.parseTimes(timeMin: Int, vararg keys: String): List<Double> =
            flatMap { p -> keys.mapNotNull { p[it]?.string } }
                .filterNot { it.startsWith("0000") }
                .mapNotNull { DeviceTimeZone.epochSeconds(it, timeMin)?.toDouble() }

        /** Reads a value given either as an integer or as a hex string. */
        internal fun hex(v: JSONValue?): Long {
            // A JSON integer is taken as already decimal, not reread as hex.
            v?.int?.let { return it.toLong() }
            // Strips any "0x" and parses base 16, so "0x1F4" and "1F4" both give 500; unparseable
            // or missing values count as 0.
            return v?.string?.replace("0x", "")?.toLongOrNull(16) ?: 0L
        }
    }
}
