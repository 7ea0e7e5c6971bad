/*
 * Maps a MAC address to a camera brand label by its first six hex digits, which form the
 * manufacturer prefix. The private brand-to-prefix list is inverted into a prefix-to-brand map the
 * first time it is accessed. The brand function normalises the input before looking it up in that
 * map, and brandNames derives lowercase labels from the same list. Both derived values are
 * initialised on first access, so callers need no setup call and can use them in any order.
 */
package com.melvinor.watchpost.core

/**
 * MAC OUI → camera brand.
 *
 * An OUI identifies the manufacturer of the chip/NIC, not the firmware, so a hit is an
 * informational hint rather than an assertion about the device.
 */
object CameraOUI {

    /** (brand label, OUIs). */
    private val lists: List<Pair<String, List<String>>> = listOf(
        "Hikvision" to listOf(
            "00BC99","040312","04EECD","083BC1","085411","08A189","08CC81","0C75D2","1012FB","1868CB","188025","240F9B",
            "2428FD","2432AE","244845","24B105","2857BE","2CA59C","340962","3C1BF8","40ACBF","40B570","4419B6","4447CC",
            "44A642","48785B","4C1F86","4C62DF","4CBD8F","4CF5DC","50E538","548C81","54C415","5803FB","5850ED","5C345B",
            "64DB8B","686DBC","743FC2","80489F","807C62","80BEAF","80F5AE","849459","849A40","88DE39","8C22D2","8CE748",
            "94E1AC","988B0A","989DE5","98DF82","98F112","A0FF0C","A41437","A42902","A44BD9","A4A459","A4D5C2","ACB92F",
            "ACCB51","B0FF0D","B4A382","BC2978","BC5E33","BC9B5E","BCAD28","BCBAC2","C0517E","C056E3","C06DED","C42F90",
            "C8A702","CC13F3","D4E853","DC07F8","DCD26A","E0BAAD","E0CA3C","E0DF13","E4D58B","E8A0ED","ECA971","ECC89C",
            "F84DFC","FC9FFD"),
        "Dahua" to listOf(
            "08EDED","14A78B","202C05","24526A","30DDAA","38AF29","3CE36B","3CEF8C","407AA4","4C11BF","4C99E8","5CF51A",
            "64FD29","6C1C71","74C929","8CE9B4","9002A9","98F9CC","9C1463","A0BD1D","A8CA87","B44C3B","BC325F","C0395A",
            "C4AAC4","D4430E","E02EFE","E0508B","E4246C","F4B1C2","F8CE07","FC5F49","FCB69D"),
        "Uniview" to listOf("14BA88","48EA63","6CF17E","88263F","C47905"),
        "Axis" to listOf("00408C","ACCC8E","B8A44F","E82725"),
        "D-Link" to listOf(
            "00055D","000D88","000F3D","001195","001346","0015E9","00179A","00195B","001B11","001CF0","001E58","002191",
            "0022B0","002401","00265A","0050BA","0080C8","00AD24","04BAD6","085A11","0C0E76","0CB6D2","1062EB","10BEF5",
            "14D64D","180F76","1C5F2B","1C7EE5","1CAFF7","1CBDB9","28107B","283B82","34029C","340804","340A33","3C1E04",
            "3C3332","4086CB","409BCD","48EE0C","54B80A","58D56E","5CD998","60634C","642943","6C198F","6C7220","7062B8",
            "74DADA","78321B","78542E","7898E8","802689","84C9B2","8876B9","908D78","9094E4","9CD643","A09F7A","A0A3F0",
            "A0AB1B","A42A95","A8637D","ACF1DF","B0C554","B437D8","B8A386","BC0F9A","BC2228","BCF685","C0A0BB","C412F5",
            "C4A81D","C4E90A","C8787D","C8BE19","C8D3A3","CCB255","D032C3","D8FEE3","DCEAE7","E01CFC","E46F13","E8CC18",
            "EC2280","ECADE0","F07D68","F0B4D2","F48CEB","F8E903","FC7516"),
        "Hanwha" to listOf("000918","44B423","8C1D55","E43022"),
        "Vivotek" to listOf("0002D1"),
        "Reolink" to listOf("EC71DB"),
        "EZVIZ" to listOf(
            "0CA64C","20BBBC","34C6DD","38F25D","54D60D","588FCF","64244D","64F2FB","78A6A0","78C1AE","94EC13","AC1C26",
            "EC97E0","F47018","FC2422"),
        "Tiandy" to listOf("3CDA6D","BC516C","E4E66C"),
        "Mobotix" to listOf("0003C5"),
        "Amcrest" to listOf("00651E","9C8ECD","A06032"),
    )

    /**
     * The map is built on the first lookup, not when the object loads. If the same prefix were
     * listed under two brands, toMap would keep the later pair, so that prefix would resolve to
     * the brand that comes later in the list.
     */
    private val table: Map<String, String> by lazy {
        lists.flatMap { (brand, macs) -> macs.map { it to brand } }.toMap()
    }

    /** Accepts any case and separators, e.g. `b8-a4-4f-xx` as well as `B8A44F`. */
    fun brand(mac: String): String? {
        // Uppercasing first lets lowercase input match the uppercase keys. The filter drops every
        // character that is not 0-9 or A-F, not just separators. For example, "b8-a4-4f-xx"
        // becomes "B8A44F" and resolves to Axis.
        val hex = mac.uppercase().filter { it.isDigit() || it in 'A'..'F' }
        // Fewer than six hex digits cannot form a prefix, so "AC:CC" (reduced to "ACCC") returns
        // null rather than a partial match.
        if (hex.length < 6) return null
        // Only the first six digits are compared and the rest of the address is ignored. A prefix
        // that is not in the table yields null from the map lookup.
        return table[hex.take(6)]
    }

    /** Lower-cased brand labels. */
    val brandNames: List<String> by lazy { lists.map { it.first.lowercase() } }
}
